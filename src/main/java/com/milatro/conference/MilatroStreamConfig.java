package com.milatro.conference;

/**
 * Holds audio, video and screen flags; each defaults to false.
 */
public class MilatroStreamConfig {
	public boolean audio;
	public boolean video;
	public boolean screen;
}

/*
 * Unchecked exception that carries only a message and no error code.
 */
package com.milatro.exception;

public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}

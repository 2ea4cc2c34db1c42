/*
 * Holds a numeric code and a message for error callbacks; with the message-only constructor the
 * code stays 0.
 */
package com.milatro.exception;

public class MilatroError {
    public int code;
    public String message;

    public MilatroError(String message) {
        this.message = message;
    }

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

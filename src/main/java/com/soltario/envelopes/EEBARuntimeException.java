package com.soltario.envelopes;

/** An error that should not happen once input has been validated. */
public class EEBARuntimeException extends RuntimeException {
    public EEBARuntimeException(String message) {
        super(message);
    }

    public EEBARuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception for a failed server post, built from a message or a wrapped cause.
 */
package com.soltario.envelopes.sync;

public class PostFailedException extends Exception {
    public PostFailedException(String s) {
        super(s);
    }

    public PostFailedException(Throwable t) {
        super(t);
    }
}

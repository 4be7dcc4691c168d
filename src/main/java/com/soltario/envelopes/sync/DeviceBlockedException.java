/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.soltario.envelopes.sync;

public class DeviceBlockedException extends Exception {
    public DeviceBlockedException() {
        super();
    }
}

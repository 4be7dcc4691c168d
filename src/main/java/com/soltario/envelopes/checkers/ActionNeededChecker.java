/*
 * Lets callers ask whether an action is ready, whether it is pending, and when it is next due.
 */
package com.soltario.envelopes.checkers;

public interface ActionNeededChecker {

    boolean isReady();
    boolean isPending();
    Long getNextActionTime();
}

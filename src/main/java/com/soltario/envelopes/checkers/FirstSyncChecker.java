/*
 * Reports a first sync as pending when the app is registered but its last sync attempt time is
 * still 0. The check is never ready, and getNextActionTime() returns null.
 */
package com.soltario.envelopes.checkers;

import com.soltario.envelopes.EEBAApplication;

public class FirstSyncChecker implements ActionNeededChecker {
    private EEBAApplication app;

    public FirstSyncChecker(EEBAApplication app) {
        this.app = app;
    }

    @Override
    public Long getNextActionTime() {
        return null;
    }

    @Override
    public boolean isPending() {
        long lastSync = app.appPreferences.getLong("last_attempt_sync", 0);
        boolean isRegistered = app.appPreferences.getBoolean("is_registered", false);

        return lastSync == 0 && isRegistered;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}

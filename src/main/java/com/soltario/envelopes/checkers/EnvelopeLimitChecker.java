/*
 * Decides whether envelopes exceed the envelope_limit preference, default 10, by checking two
 * counts from separate queries against the same limit.
 */
package com.soltario.envelopes.checkers;

import android.database.Cursor;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

public class EnvelopeLimitChecker {
    public final EEBAApplication app;
    public final EnvelopesDbAdapter dbAdapter;

    public EnvelopeLimitChecker(EEBAApplication app, EnvelopesDbAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
        this.app = app;
    }

    public final boolean isEnvelopeLimitExceeded() {
        Cursor cursor = dbAdapter.envelopes.getVisibleEnvelopes(true);
        int envelopeCount = 0;
        if (cursor != null) {
            envelopeCount = cursor.getCount();
            cursor.close();
        }

        cursor = dbAdapter.envelopes.getRegularEnvelopes(true);
        int limitedPullEnvelopeCount = 0;
        if (cursor != null) {
            limitedPullEnvelopeCount = cursor.getCount();
            cursor.close();
        }

        int envelopeLimit = app.appPreferences.getInt("envelope_limit", 10);

        // Either count alone trips the limit: 11 visible and 9 regular envelopes with limit 10
        // gives true, and exactly 10 of each gives false. A null cursor counts as zero.
        return envelopeCount > envelopeLimit || limitedPullEnvelopeCount > envelopeLimit;
    }
}

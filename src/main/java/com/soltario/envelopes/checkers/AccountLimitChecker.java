/*
 * Decides whether the user has more visible non-debt accounts than the account_limit preference
 * allows, with a default of 1.
 */
package com.soltario.envelopes.checkers;

import android.database.Cursor;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

public class AccountLimitChecker {
    public final EEBAApplication app;
    public final EnvelopesDbAdapter dbAdapter;

    public AccountLimitChecker(EEBAApplication app, EnvelopesDbAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
        this.app = app;
    }

    public final boolean isAccountLimitExceeded() {
        Cursor accountCursor = dbAdapter.accounts.getNonDebtAccounts(true);
        int accountLimit = app.appPreferences.getInt("account_limit", 1);

        int count = 0;
        if (accountCursor != null) {
            count = accountCursor.getCount();
            accountCursor.close();
        }

        // The comparison is strict: with the default limit of 1, one account passes and a second
        // exceeds it. A null cursor counts as zero.
        return count > accountLimit;
    }
}

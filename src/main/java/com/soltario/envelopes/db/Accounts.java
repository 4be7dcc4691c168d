/*
 * Wraps the accounts table: inserts, upserts, settings and visibility changes, balance adjustments
 * and ordered cursor queries by account type. It also ties accounts to envelopes: activation
 * reconciles the envelope total with the account total through the income envelope and an
 * adjustment transaction, and hiding an account removes its balance from that envelope. Writes set
 * need_to_sync to flag rows for syncing, and markAccountSynced clears the flag. Cursors returned
 * by the query methods belong to the caller, who must close them.
 */
package com.soltario.envelopes.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class Accounts extends AbstractObject {
    // SQLlite database table columns names
    public static final String[] columns = {
            "_id",
            "uuid",
            "name",
            "type",
            "balance",
            "visible",
            "local_visible",
            "local_weight"
    };

    public static final String[] syncColumns = {
            "_id",
            "uuid",
            "name",
            "type",
            "balance",
            "nonce",
            "visible",
            "local_visible",
            "local_weight",
            "need_to_sync",
    };

    @Override
    public final boolean hasRows() {
        // Counts every row, including accounts hidden with visible = 0.
        return DatabaseUtils.queryNumEntries(db, "accounts") > 0;
    }

    @Override
    public final int deleteAll() {
        // Removes every account row and returns how many were deleted.
        return db.delete("accounts", null, null);
    }

    public Accounts(EnvelopesDbAdapter adapter) {
        super(adapter);
    }

    /**
     * Turns accounts on, reconciles the totals and then forces a sync. commit() writes the flags
     * synchronously, so they are stored before the sync service is started at the end.
     */
    public final void activateAccounts(SharedPreferences.Editor editor, Activity activity) {
        editor.putBoolean("use_accounts", true);
        editor.putBoolean("household_need_to_sync", true);
        editor.commit();

        // Get the total amount in envelopes, and the total in accounts
        // They should be the same.
        // If they are not, move the difference out of the "Unallocated Money" envelope
        // and record it as an adjustment transaction.
        Cursor envelopeTotalCursor = adapter.envelopes.db.query("envelopes", new String[]{"SUM(current_amount) as total"},
                "visible = 1", null, "'x'", null, null);
        double envelopesTotal = 0;
        if (envelopeTotalCursor != null && envelopeTotalCursor.getCount() > 0) {
            envelopeTotalCursor.moveToFirst();
            envelopesTotal = envelopeTotalCursor.getDouble(envelopeTotalCursor.getColumnIndex("total"));
        }
        if (envelopeTotalCursor != null) {
            envelopeTotalCursor.close();
        }
        double accountsTotal = adapter.accounts.getTotalBalance();
        // Example: envelopes totalling 500 and accounts totalling 450 give an adjustment of 50.
        // The income envelope is reduced by 50, and a transaction of amount 50 is recorded against
        // it.
        double adjustment = envelopesTotal - accountsTotal;
        if (adjustment != 0) {
            AbstractObject transactions = adapter.transactions;
            EnvelopesDbAdapter transactionsAdapter = transactions.adapter;
            int id = transactionsAdapter.envelopes.getIncomeEnvelopeId();
            // When the id is -1, no envelope is changed and no transaction is written, so the two
            // totals stay apart.
            if (id != -1) {
                // Reduce the adjustment from the "Unallocated Money" envelope
                // to keep the total envelope and total account amounts in sync.
                transactionsAdapter.envelopes.addToCurrentAmount(id, -adjustment);
                ContentValues values = new ContentValues();
                values.put("uuid", UUID.randomUUID().toString());
                values.put("type", "ENV");
                values.put("amount", Double.valueOf(adjustment));
                values.put("receiver", "Activate Accounts - Adjust Unallocated Money");
                values.put("description", "");
                values.put("envelope_id", Integer.valueOf(id));
                values.put("created", Util.dateTimeFormat.format(new Date()));
                values.put("status", "");
                // Flagged like the other writes here so the new transaction is sent on the forced
                // sync below.
                values.put("need_to_sync", Integer.valueOf(1));
                transactions.db.insert("transactions", null, values);
            }
        }

        Intent syncService = new Intent(activity, SyncService.class);
        // Asks SyncService for a forced sync after activation.
        syncService.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
        activity.startService(syncService);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. localVisible is stored by
     * SQLite as 1 or 0.
     */
    public final long insertAccount(String uuid, String name, String type, double amount, int visible,
                              boolean localVisible, int localWeight, String nonce, int needToSync) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("uuid", uuid);
        initialValues.put("name", name);
        initialValues.put("type", type);
        initialValues.put("balance", amount);
        initialValues.put("visible", visible);
        initialValues.put("local_visible", localVisible);
        initialValues.put("local_weight", localWeight);
        initialValues.put("nonce", nonce);
        initialValues.put("need_to_sync", needToSync);

        return db.insert("accounts", null, initialValues);
    }

    /**
     * Matches on uuid with hidden rows included, so a hidden account is updated in place rather
     * than inserted again. The uuid itself is never changed.
     */
    public final void upsertAccount(String uuid, String name, String type, double balance,
                              int visible, boolean localVisible, int localWeight, String nonce,
                              int needToSync) {
        Cursor existingAccount = getAccountByUuid(uuid, true);
        if (existingAccount != null && existingAccount.getCount() != 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("name", name);
            initialValues.put("type", type);
            initialValues.put("balance", balance);
            initialValues.put("visible", visible);
            initialValues.put("local_visible", localVisible);
            initialValues.put("local_weight", localWeight);
            initialValues.put("nonce", nonce);
            initialValues.put("need_to_sync", needToSync);
            db.update("accounts", initialValues,
                    "uuid= ?", new String[]{uuid});
        } else {
            insertAccount(uuid, name, type, balance, visible, localVisible, localWeight, nonce,
                    needToSync);
        }

        // The cursor is closed on both branches, and only if it is still open.
        if (existingAccount != null && !existingAccount.isClosed()) {
            existingAccount.close();
        }
    }

    /**
     * Change visible to false for accounts which are no longer in the list
     *
     * @param accountUuids all accounts which should be visible
     */
    public final void hideAccountsExcept(ArrayList<String> accountUuids) {
        ContentValues updatedValue = new ContentValues();
        updatedValue.put("visible", 0);
        StringBuffer strBuffer = new StringBuffer();
        for (String uuidElement : accountUuids) {
            if (strBuffer.length() > 0) {
                strBuffer.append(", ");
            }
            // quote and escape each uuid as an SQL string literal
            strBuffer.append(DatabaseUtils.sqlEscapeString(uuidElement.toString()));
        }
        String uuidList = strBuffer.toString();
        db.update("accounts", updatedValue, "uuid not in (" + uuidList + ")", null);
    }

    /**
     * Only name, type and the local settings change. Balance and visible stay as they are, and the
     * row is flagged for sync.
     */
    public final void updateAccountSettings(int id, String name, String type, boolean localVisible, int localWeight) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("type", type);
        cv.put("local_visible", localVisible);
        cv.put("local_weight", localWeight);
        cv.put("need_to_sync", 1);
        db.update("accounts", cv, "_id" + " = ?",
                new String[]{Integer.toString(id)});
    }

    /**
     * The cursor comes back already on its first row, so callers check getCount() and then read
     * directly. includeHidden here refers to visible, not local_visible.
     */
    public final Cursor getAccountByUuid(String accountUuid, boolean includeHidden) {
        Cursor cursor;
        if (includeHidden) {
            cursor = db.query(true, "accounts", columns,
                    "uuid = ?", new String[]{accountUuid}, null, null, null, null);
        } else {
            cursor = db.query(true, "accounts", columns,
                    "visible = 1 and uuid = ?",
                    new String[]{accountUuid}, null, null, null, null);
        }
        // moveToFirst() on an empty cursor just returns false, which is why callers test
        // getCount() before reading.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Same as getAccountByUuid but keyed on _id. With includeHidden false, an account whose
     * visible is 0 yields an empty cursor.
     */
    public final Cursor getAccountById(boolean includeHidden, long rowId) {
        Cursor cursor;

        if (includeHidden) {
            cursor = db.query(true, "accounts", columns,
                    "_id = ?", new String[]{Long.toString(rowId)}, null, null, null, null);
        } else {
            cursor = db.query(true, "accounts", columns,
                    "visible = 1 and _id = ?",
                    new String[]{Long.toString(rowId)}, null, null, null, null);
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Maps each account's Long _id to its name, with hidden rows included. Keys are Long, so
     * lookups must use Long rather than Integer.
     */
    public final HashMap getAccountIdNames() {
        // query the database
        String[] returnColumns = new String[]{"_id", "name"};
        Cursor cursor = db.query("accounts", returnColumns, null, null, null, null, null);
        HashMap accountIdNames = new HashMap();
        if (cursor != null) {
            int idColumn = cursor.getColumnIndex("_id");
            int nameColumn = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                accountIdNames.put(cursor.getLong(idColumn), cursor.getString(nameColumn));
            }
            cursor.close();
        }

        return accountIdNames;
    }

    /**
     * Maps each account's Long _id to its visible value as an Integer, 0 or 1, with hidden rows
     * included.
     */
    public final HashMap getAccountVisibility() {
        // query the database
        String[] returnColumns = new String[]{"_id", "visible"};
        Cursor cursor = db.query("accounts", returnColumns, null, null, null, null, null);
        HashMap accountVisibility = new HashMap();
        if (cursor != null) {
            int idColumn = cursor.getColumnIndex("_id");
            int visibleColumn = cursor.getColumnIndex("visible");
            while (cursor.moveToNext()) {
                accountVisibility.put(cursor.getLong(idColumn), cursor.getInt(visibleColumn));
            }
            cursor.close();
        }

        return accountVisibility;
    }

    /**
     * @param includeHidden include locally hidden accounts
     * @return cursor over all visible accounts except START accounts
     */
    public final Cursor getNonStartAccounts(boolean includeHidden) {
        Cursor cursor;
        if (includeHidden) {
            cursor = db.query("accounts", columns,
                    "visible = 1 and type != ?", new String[]{"START"},
                    null, null,
                    "CASE WHEN type = 'ASSET' THEN 0 " +
                            "WHEN type = 'LIAB' THEN 1 " +
                            "WHEN type = 'DEBT' THEN 2 END, local_visible DESC, local_weight, " +
                            "name COLLATE NOCASE");
        } else {
            cursor = db.query("accounts", columns,
                    "visible = 1 and type != ? AND local_visible = 1",
                    new String[]{"START"},
                    null, null,
                    "CASE WHEN type = 'ASSET' THEN 0 " +
                            "WHEN type = 'LIAB' THEN 1 " +
                            "WHEN type = 'DEBT' THEN 2 END, local_visible DESC, local_weight, " +
                            "name COLLATE NOCASE");
        }
        return cursor;
    }

    /**
     * @param includeHidden include locally hidden accounts
     * @return cursor over all visible accounts except START and DEBT accounts
     */
    public final Cursor getNonDebtAccounts(boolean includeHidden) {
        Cursor cursor;
        if (includeHidden) {
            cursor = db.query("accounts", columns,
                    "visible = 1 and type NOT IN (?, ?)",
                    new String[]{"START", "DEBT"},
                    null, null,
                    "type, local_visible DESC, local_weight, name COLLATE NOCASE");
        } else {
            cursor = db.query("accounts", columns,
                    "visible = 1 and type NOT IN (?, ?) AND local_visible = 1",
                    new String[]{"START", "DEBT"},
                    null, null,
                    "type, local_weight, name COLLATE NOCASE");
        }
        return cursor;
    }

    /**
     * @param includeHidden include locally hidden accounts
     * @return cursor over all visible ASSET accounts
     */
    public final Cursor getAssetAccounts(boolean includeHidden) {
        Cursor cursor;
        if (includeHidden) {
            cursor = db.query("accounts", columns,
                    "visible = 1 and type = ?",
                    new String[]{"ASSET"},
                    null, null,
                    "local_visible DESC, local_weight, name COLLATE NOCASE");
        } else {
            cursor = db.query("accounts", columns,
                    "visible = 1 and type = ? AND local_visible = 1",
                    new String[]{"ASSET"},
                    null, null,
                    "local_weight, name COLLATE NOCASE");
        }
        return cursor;
    }

    /*
     * Get all non-hidden debt accounts
     * */
    public final Cursor getDebtAccounts() {
        Cursor cursor = db.query("accounts", columns,
                "visible = 1 and type == ?", new String[]{"DEBT"},
                null, null, "local_visible DESC, local_weight, name COLLATE NOCASE");
        return cursor;
    }

    /**
     * @param includeHidden include locally hidden accounts
     * @return cursor over all visible LIAB accounts
     */
    public final Cursor getLiabilityAccounts(boolean includeHidden) {
        Cursor cursor;
        if (includeHidden) {
            cursor = db.query("accounts", columns,
                    "visible = 1 and type == ?",
                    new String[]{"LIAB"},
                    null, null,
                    "local_visible DESC, local_weight, name COLLATE NOCASE");
        } else {
            cursor = db.query("accounts", columns,
                    "visible = 1 and type == ? AND local_visible = 1",
                    new String[]{"LIAB"},
                    null, null,
                    "local_weight, name COLLATE NOCASE");
        }
        return cursor;
    }

    /**
     * Get an account's ID using its UUID.
     *
     * @param accountUuid account's UUID
     * @return The account id.
     * @throws AccountNotFoundException if the account is not found.
     */
    public final int getAccountIdByUuid(String accountUuid) throws AccountNotFoundException {
        Cursor accountCursor = getAccountByUuid(accountUuid, true);
        if (accountCursor != null && accountCursor.getCount() != 0) {
            int accountIdColumnIndex = accountCursor.getColumnIndex("_id");
            int accountId = accountCursor.getInt(accountIdColumnIndex);
            accountCursor.close();
            return accountId;
        }
        if (accountCursor != null) {
            accountCursor.close();
        }
        throw new AccountNotFoundException(accountUuid);
    }


    /**
     * Returns null when no row matches; hidden accounts are included.
     */
    public final String getAccountUuid(int accountId) {
        String uuid = null;
        Cursor accountCursor = getAccountById(true, accountId);
        if (accountCursor != null && accountCursor.getCount() != 0) {
            uuid = accountCursor.getString(accountCursor.getColumnIndex("uuid"));
        }
        if (accountCursor != null) {
            accountCursor.close();
        }
        return uuid;
    }

    /**
     * Returns the sum total of the balances of all visible accounts.
     *
     * @return sum total of all visible accounts
     */
    public final double getTotalBalance() {
        // Sums every account with visible = 1, whatever its type or local_visible value.
        double total = 0;

        // Grouping by a constant returns no row when there are no visible accounts, so 0 is
        // returned.
        Cursor cursor = db.query("accounts", new String[]{"SUM(balance) as total"}, "visible = 1",
                null, "'x'", null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int totalIndex = cursor.getColumnIndex("total");
            total = cursor.getDouble(totalIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        return total;
    }

    /**
     * Hide the given account, so it's not visible to users anymore.
     * The account's balance is subtracted from the envelope's current_amount.
     *
     * @param accountId of the account to hide
     */
    public final void hideAccount(long accountId) {
        ContentValues cv = new ContentValues();
        // SQLite stores false as 0.
        cv.put("visible", false);
        cv.put("need_to_sync", 1);

        // remove this account from the envelope total
        Cursor envelopeCursor = adapter.envelopes.getIncomeEnvelope();
        Cursor accountCursor = getAccountById(false, accountId);
        if (envelopeCursor != null && envelopeCursor.getCount() == 1 &&
                accountCursor != null && accountCursor.getCount() == 1) {
            double envelopeTotal = envelopeCursor.getDouble(envelopeCursor.getColumnIndex("current_amount"));
            double accountTotal = accountCursor.getDouble(accountCursor.getColumnIndex("balance"));

            ContentValues envelopeCv = new ContentValues();
            envelopeCv.put("current_amount", envelopeTotal - accountTotal);

            db.update("envelopes", envelopeCv, "_id = ? ",
                    new String[]{envelopeCursor.getString(envelopeCursor.getColumnIndex("_id"))});
        }

        if (envelopeCursor != null && !envelopeCursor.isClosed()) {
            envelopeCursor.close();
        }
        if (accountCursor != null && !accountCursor.isClosed()) {
            accountCursor.close();
        }

        // hide this account
        db.update("accounts", cv, "_id = ? ", new String[]{Long.toString(accountId)});
    }

    public final void markAccountSynced(String accountUuid) {
        ContentValues cv = new ContentValues();
        cv.put("need_to_sync", 0);
        // Clears the sync flag on every row with this uuid without touching any other column.
        db.update("accounts", cv, "uuid = ? ", new String[]{accountUuid});
    }

    /**
     * Adds transactionAmount to the stored balance inside SQLite, so a negative amount subtracts:
     * -25.5 gives balance + -25.5. need_to_sync is left as it is.
     */
    public final void adjustBalance(int accountId, double transactionAmount) {
        String sql = "UPDATE accounts set balance = balance + " + Double.toString(transactionAmount) +
                " WHERE _id = " + accountId;

        db.execSQL(sql);
    }
}

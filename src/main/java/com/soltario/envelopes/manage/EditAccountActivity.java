/*
 * Edits or creates one account on the shared bucket-editing screen, supplying the account-specific
 * queries, groups, labels and saving. Balances are shown with the sign flipped for liabilities:
 * readAmount negates a stored LIAB balance, and saveBucket negates the entered amount back before
 * writing. A new account is inserted with a computed weight and the screen closes at once. An
 * existing account whose balance changed is only adjusted after the user confirms a dialog, which
 * also adds the difference to the income envelope when one exists. onCreate sets the labels, the
 * amount watcher and the suggestion name arrays before the screen is used.
 */
package com.soltario.envelopes.manage;

import helpers.ContentValuesHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.helper.AccountsCursorAdapter;
import com.soltario.envelopes.sync.SyncService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class EditAccountActivity extends EditBucketActivity {
    public static final int DEFAULT_ID = 0;

    /**
     * doubleValue arrives as the on-screen amount, so for a liability it is negated here to get
     * the stored balance, e.g. 250 entered on a LIAB account is saved as -250.
     */
    @Override
    public final void saveBucket(final int bucketId, final String balance, final String name, double doubleValue, final String otherBucketType, final int weight, final int checkedItemPosition, final boolean hidden) {
        if ("LIAB".equals(this.selectedGroup)) {
            doubleValue = -doubleValue;
        }
        final EnvelopesDbAdapter dbAdapter = super.dbAdapter;
        // A non-positive id means a new account: it is inserted, sync is started and the screen
        // closes without any confirmation.
        if (bucketId <= 0) {
            final Accounts accounts = dbAdapter.accounts;
            final String type = this.selectedGroup;
            // Once accounts carry weights, a new one goes after the heaviest visible account of its type
            boolean hasWeights = false;
            // Sums local_weight over all visible accounts of every type; a sum that is not
            // positive means no account has been ordered yet, so the new account keeps weight 0.
            final Cursor weightSum = accounts.db.query("accounts", new String[] { "SUM(local_weight) as weights" }, "visible = 1", null, "'x'", null, null);
            if (weightSum != null) {
                if (weightSum.getCount() > 0) {
                    weightSum.moveToFirst();
                    hasWeights = weightSum.getInt(weightSum.getColumnIndex("weights")) > 0;
                }
                weightSum.close();
            }
            int newWeight = 0;
            if (hasWeights) {
                // Takes the single highest local_weight among visible accounts of the selected
                // type; with no such account the weight stays 0 and the increment below gives 1,
                // while a heaviest weight of 4 gives the new account 5.
                final Cursor heaviest = accounts.db.query("accounts", new String[] { "local_weight" }, ContentValuesHelper.concat("visible = 1 and type = '", type, "'"), null, null, null, "local_weight DESC", "1");
                if (heaviest != null && heaviest.getCount() > 0 && heaviest.moveToFirst()) {
                    newWeight = heaviest.getInt(heaviest.getColumnIndex("local_weight"));
                }
                if (heaviest != null) {
                    heaviest.close();
                }
                newWeight++;
            }
            // Visibility is passed as the inverse of the hidden checkbox.
            accounts.upsertAccount(balance, name, type, doubleValue, 1, !hidden, newWeight, "", 1);
            // A failure to start sync is swallowed so the account is still saved and the screen
            // still closes.
            try {
                this.startService(new Intent(this, SyncService.class));
            }
            catch (Exception ex) {}
            this.finish();
            return;
        }
        double value;
        // For an existing account the stored balance is compared with the new one; when no cursor
        // comes back the old balance is taken as 0.
        Cursor account = dbAdapter.accounts.getAccountById(false, bucketId);
        if (account != null) {
            value = account.getDouble(account.getColumnIndex("balance"));
            account.close();
        }
        else {
            value = 0.0;
        }
        final double difference = doubleValue - value;
        final double abs = Math.abs(difference);
        // With no balance change only the settings are updated, and the screen closes without a
        // dialog.
        if (!(abs > 0.0)) {
            dbAdapter.accounts.updateAccountSettings(bucketId, name, this.selectedGroup, !hidden, checkedItemPosition);
            this.finish();
            return;
        }
        int adjustmentMessageId;
        // Picks one of two message strings from the direction of the change within its group: for
        // ASSET a positive difference selects the first, for other groups a zero or negative one
        // does. An asset going from 100 to 150 (difference 50) and a liability going from stored
        // -200 to -250 (difference -50) both use the first.
        if (this.selectedGroup.equals("ASSET") ? difference > 0.0 : !(difference > 0.0)) {
            adjustmentMessageId = 2131820912;
        }
        else {
            adjustmentMessageId = 2131820686;
        }
        // Ask before booking the balance difference as an adjustment
        new AlertDialog.Builder(this).setTitle(2131820693).setMessage(String.format(this.getString(2131820692), new Object[] { this.getString(adjustmentMessageId), abs, !this.selectedGroup.equals("ASSET") ? -doubleValue : doubleValue })).setPositiveButton(2131821092, new DialogInterface.OnClickListener() {
            // On confirm, settings are saved, the stored balance is shifted by difference and, if
            // an income envelope exists (id not -1), the same difference is added to it, so
            // raising an asset by 50 also adds 50 to income.
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dbAdapter.accounts.updateAccountSettings(bucketId, name, EditAccountActivity.this.selectedGroup, !hidden, checkedItemPosition);
                EnvelopesDbAdapter envelopesDbAdapter = dbAdapter.transactions.adapter;
                envelopesDbAdapter.accounts.adjustBalance(bucketId, difference);
                Envelopes envelopes = envelopesDbAdapter.envelopes;
                final int incomeEnvelopeId = envelopes.getIncomeEnvelopeId();
                if (incomeEnvelopeId != -1) {
                    envelopes.addToCurrentAmount(incomeEnvelopeId, difference);
                }
                try {
                    EditAccountActivity.this.startService(new Intent(EditAccountActivity.this, SyncService.class));
                }
                catch (Exception ex) {}
                dialogInterface.cancel();
                EditAccountActivity.this.finish();
            }
        }).setNegativeButton(2131820643, new DialogInterface.OnClickListener() {
            // Cancelling only dismisses the dialog; nothing is saved and the screen stays open for
            // further edits.
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.cancel();
            }
        }).create().show();
    }

    /**
     * Loads the stored balance for display, negated for liabilities, and records the row's type in
     * otherBucketType, which loadBucket later uses to pick the group label.
     */
    @Override
    public final double readAmount(final Cursor cursor) {
        this.otherBucketType = cursor.getString(cursor.getColumnIndex("type"));
        double amount = cursor.getDouble(cursor.getColumnIndex("balance"));
        if ("LIAB".equals(cursor.getString(cursor.getColumnIndex("type")))) {
            amount = -amount;
        }
        return amount;
    }

    @Override
    public final Cursor queryBucket(final int bucketId) {
        return this.dbAdapter.accounts.getAccountById(false, bucketId);
    }

    @Override
    public final ArrayList getExistingNames() {
        // Returns the names of non-start accounts, or an empty list when the query yields no
        // cursor.
        final Cursor nonStartAccounts = this.dbAdapter.accounts.getNonStartAccounts(true);
        Object collectNames;
        if (nonStartAccounts != null) {
            collectNames = AccountsCursorAdapter.collectNames(nonStartAccounts);
            nonStartAccounts.close();
        }
        else {
            collectNames = new ArrayList();
        }
        return (ArrayList)collectNames;
    }

    @Override
    public final String getDefaultGroup() {
        return "ASSET";
    }

    @Override
    public final HashMap getColumnIndexes(final Cursor cursor) {
        final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        hashMap.put("nameIdx", cursor.getColumnIndex("name"));
        hashMap.put("groupIdx", ContentValuesHelper.putAndGetIndex(hashMap, "localWeightIdx", ContentValuesHelper.putAndGetIndex(hashMap, "localVisibleIdx", cursor.getColumnIndex("local_visible"), cursor, "local_weight"), cursor, "type"));
        return hashMap;
    }

    @Override
    public final String getBucketType() {
        return this.selectedGroup;
    }

    /**
     * Rebuilds the groups in the fixed order ASSET, LIAB, NO_TYPE; the key list and the linked map
     * keep the same order, so position 2 is NO_TYPE, the one isGroupSelectable rejects.
     */
    @Override
    public final void loadGroups() {
        this.groupValues = new LinkedHashMap<>();
        this.groupKeys = new ArrayList<>();
        this.groupValues.put("ASSET", new GroupValuePair("ASSET", this.getString(2131820579)));
        this.groupKeys.add("ASSET");
        this.groupValues.put("LIAB", new GroupValuePair("LIAB", this.getString(2131820582)));
        this.groupKeys.add("LIAB");
        this.groupValues.put("NO_TYPE", new GroupValuePair("NO_TYPE", this.getString(2131820580)));
        this.groupKeys.add("NO_TYPE");
    }

    /**
     * Counts visible accounts other than bucketId whose name matches case-insensitively; a null
     * cursor or an empty result counts as no duplicate.
     */
    @Override
    public final boolean nameExists(final String name, final int bucketId) {
        final Cursor rawQuery = this.dbAdapter.accounts.db.rawQuery("select count(*) from " + "accounts" + " where " + "_id" + " != ? AND " + "visible" + " = 1 AND " + "name" + " = ? COLLATE NOCASE", new String[] { String.valueOf(bucketId), name });
        int count = 0;
        if (rawQuery != null) {
            if (rawQuery.moveToFirst()) {
                count = rawQuery.getInt(0);
            }
            rawQuery.close();
        }
        return count > 0;
    }

    @Override
    public final boolean isGroupSelectable(final int position) {
        return position != 2;
    }

    @Override
    public final void deleteBucket(final int bucketId) {
        this.dbAdapter.accounts.hideAccount(bucketId);
    }

    /**
     * When old and new values differ, the amount text is parsed and rewritten with its sign
     * flipped, e.g. 120 becomes -120; text that does not parse is left unchanged.
     */
    @Override
    public final void updateNameSuggestions(final String oldValue, final String newValue) {
        if (!oldValue.equals(newValue)) {
            try {
                this.amountView.setText(this.amountFormat.format(-this.amountFormat.parse(this.amountView.getText().toString()).doubleValue()));
            }
            catch (ParseException ex) {}
        }
        super.updateNameSuggestions(oldValue, newValue);
    }

    /**
     * Shows a group-specific hint only while the amount parses to a negative number; unparsable or
     * non-negative amounts hide it. Also runs from the amount watcher after every edit.
     */
    @Override
    public final void onNameSuggestionsUpdated() {
        final double doubleValue;
        try {
            doubleValue = this.amountFormat.parse(this.amountView.getText().toString()).doubleValue();
        }
        catch (ParseException ex) {
            this.helperTextView.setVisibility(View.INVISIBLE);
            return;
        }
        if (!(doubleValue < 0.0)) {
            this.helperTextView.setVisibility(View.INVISIBLE);
            return;
        }
        if ("ASSET".equals(this.selectedGroup)) {
            this.helperTextView.setText(this.getString(2131820784));
        }
        else {
            this.helperTextView.setText(this.getString(2131820783));
        }
        this.helperTextView.setVisibility(View.VISIBLE);
    }

    /**
     * For an existing account the group picker is replaced by fixed text: ASSET gets the asset
     * label, every other type, NO_TYPE included, the liability label.
     */
    @Override
    public final void loadBucket(final Cursor cursor, final HashMap hashMap) {
        super.loadBucket(cursor, hashMap);
        this.findViewById(com.soltario.envelopes.R.id.group).setVisibility(View.GONE);
        final TextView textView = (TextView)this.findViewById(com.soltario.envelopes.R.id.group_text);
        if ("ASSET".equals(this.otherBucketType)) {
            textView.setText(2131820579);
        }
        else {
            textView.setText(2131820582);
        }
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean hasConflicts() {
        return false;
    }

    /**
     * Sets the resource ids the base screen displays, starts both type fields at ASSET, and hooks
     * the amount field so the hint is refreshed after each change.
     */
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setTitle(2131820785);
        this.duplicateNameMessageId = 2131821462;
        this.deleteMessageId = 2131820676;
        this.nameLabelId = 2131820779;
        this.amountLabelId = 2131820780;
        this.groupLabelId = 2131820581;
        this.groupPromptId = 2131820583;
        this.bucketType = "ASSET";
        this.otherBucketType = "ASSET";
        this.amountView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                EditAccountActivity.this.onNameSuggestionsUpdated();
            }

            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }
        });
        this.primaryNames = this.getResources().getStringArray(com.soltario.envelopes.R.array.recommended_asset_accounts);
        this.secondaryNames = this.getResources().getStringArray(com.soltario.envelopes.R.array.recommended_liability_accounts);
        this.primaryExtraNames = this.getResources().getStringArray(com.soltario.envelopes.R.array.other_asset_accounts);
        this.secondaryExtraNames = this.getResources().getStringArray(com.soltario.envelopes.R.array.other_liability_accounts);
    }

    /**
     * Returns the row count and closes the cursor; the cursor must not be null.
     */
    private static int countAndClose(final Cursor cursor) {
        final int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * ownAccounts is how many accounts the screen's own account adds to the count, 1 when editing.
     * An unchecked hidden option is removed when the limit is 1 or when there are no more non-debt
     * accounts than ownAccounts; editing with 2 non-debt accounts and a limit of 3 keeps it
     * visible.
     */
    @Override
    public final void onResume() {
        super.onResume();
        int ownAccounts;
        if (this.selectedBucketId > 0) {
            this.setTitle(2131820785);
            ownAccounts = 1;
        }
        else {
            this.setTitle(2131820595);
            ownAccounts = 0;
        }
        final int accountLimit = this.app.appPreferences.getInt("account_limit", 1);
        if (!this.hiddenCheckBox.isChecked() && (accountLimit == 1 || countAndClose(this.dbAdapter.accounts.getNonDebtAccounts(false)) <= ownAccounts)) {
            this.findViewById(com.soltario.envelopes.R.id.local_hidden_wrapper).setVisibility(View.GONE);
        }
    }
}

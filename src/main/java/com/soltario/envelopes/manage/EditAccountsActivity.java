/*
 * Lists accounts on the shared bucket-list screen in three sections: assets as active, liabilities
 * as inactive and debt accounts as archived. Each cursor row becomes an AccountBean; tapping one
 * opens EditAccountActivity with its id, except debt accounts, which only show a toast. onResume
 * builds liabilityFormat, which formatAmount needs for LIAB rows. Leaving the screen is blocked by
 * a dialog while no non-debt account exists, or while debt accounts exist without any asset.
 */
package com.soltario.envelopes.manage;

import helpers.ContentValuesHelper;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltario.envelopes.R;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.util.DecimalRoundUpFormat;
import com.soltario.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class EditAccountsActivity extends EditBucketsActivity {
    /**
     * Formats liability amounts with no fraction digits; rebuilt on every resume.
     */
    public DecimalRoundUpFormat liabilityFormat;

    @Override
    public final boolean addGroupHeader(final String group, final ArrayList list) {
        return false;
    }

    @Override
    public final void addBucketRows(final Cursor cursor, final String group, final ArrayList list, final HashMap indexes) {
        final int idIdx = (Integer)indexes.get("idIdx");
        final int uuidIdx = (Integer)indexes.get("uuidIdx");
        final int nameIdx = (Integer)indexes.get("nameIdx");
        final int amountIdx = (Integer)indexes.get("amountIdx");
        final int localVisibleIdx = (Integer)indexes.get("localVisibleIdx");
        list.add(new AccountBean(cursor.getInt(idIdx), cursor.getString(uuidIdx), cursor.getString(nameIdx), cursor.getDouble(amountIdx), cursor.getInt(localVisibleIdx) == 0, group));
    }

    @Override
    public final boolean canAddBucket() {
        boolean b = true;
        if (this.activeCursor.getCount() < this.bucketLimit) {
            if (this.inactiveCursor.getCount() >= this.bucketLimit) {
                return b;
            }
            b = false;
        }
        return b;
    }

    @Override
    public final void bindHeaderText(final TextView textView) {
        textView.setText(String.format(this.getString(2131820786), new Object[] { this.activeCursor.getCount() }));
    }

    @Override
    public final void onBucketClick(final ListView listView, final int position) {
        final Object item = listView.getAdapter().getItem(position);
        if (item instanceof AccountBean) {
            final AccountBean accountBean = (AccountBean) item;
            if ("DEBT".equals(accountBean.category)) {
                this.app.showToast(2131821434);
                return;
            }
            final Intent intent = new Intent(this, EditAccountActivity.class);
            intent.putExtra("BUCKET_ID", accountBean.id);
            this.startActivity(intent);
        }
    }

    @Override
    public final Cursor queryActive() {
        return this.dbAdapter.accounts.getAssetAccounts(true);
    }

    @Override
    public final Cursor queryInactive() {
        return this.dbAdapter.accounts.getLiabilityAccounts(true);
    }

    @Override
    public final Cursor queryArchived() {
        return this.dbAdapter.accounts.getDebtAccounts();
    }

    @Override
    public final void reloadData() {
    }

    @Override
    public final String formatAmount(final BucketBean bucketBean) {
        final double balance = bucketBean.getBalance();
        String format;
        if ("LIAB".equals(bucketBean.getCategory())) {
            format = this.liabilityFormat.format(balance);
        }
        else {
            format = this.decimalFormat.format(balance);
        }
        return format;
    }

    @Override
    public final HashMap getColumnIndexes(final Cursor cursor) {
        final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        hashMap.put("idIdx", cursor.getColumnIndex("_id"));
        hashMap.put("typeIdx", ContentValuesHelper.putAndGetIndex(hashMap, "groupIdx", ContentValuesHelper.putAndGetIndex(hashMap, "localVisibleIdx", ContentValuesHelper.putAndGetIndex(hashMap, "amountIdx", ContentValuesHelper.putAndGetIndex(hashMap, "nameIdx", ContentValuesHelper.putAndGetIndex(hashMap, "uuidIdx", cursor.getColumnIndex("uuid"), cursor, "name"), cursor, "balance"), cursor, "local_visible"), cursor, "type"), cursor, "type"));
        return hashMap;
    }

    @Override
    public final String getInactiveTitle() {
        return String.format(this.getString(2131820788), new Object[] { this.inactiveCursor.getCount() });
    }

    @Override
    public final void onBackPressed() {
        if (countAndClose(this.dbAdapter.accounts.getNonDebtAccounts(false)) == 0) {
            this.showDialog(204);
        }
        else if (countAndClose(this.dbAdapter.accounts.getDebtAccounts()) > 0 && countAndClose(this.dbAdapter.accounts.getAssetAccounts(true)) == 0) {
            this.showDialog(205);
        }
        else {
            if (!this.app.useAccounts) {
                this.dbAdapter.accounts.activateAccounts(this.app.appPreferences.edit(), this);
            }
            this.finish();
        }
    }

    /**
     * Closes the cursor in finally so it is released even if getCount throws.
     */
    private static int countAndClose(final Cursor cursor) {
        try {
            return cursor.getCount();
        }
        finally {
            cursor.close();
        }
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.menuItemHandler.helpPage = 14;
        this.addBucketButton.setText(2131820594);
        this.activeTypeName = "ASSET";
        this.inactiveTypeName = "LIAB";
        this.archivedTypeName = "DEBT";
        this.bucketLimit = this.app.appPreferences.getInt("account_limit", 1);
        this.needsRefresh = false;
        this.addBucketDialogId = 428;
        this.bucketEditClass = EditAccountActivity.class;
        this.upsellType = 2131821524;
        this.unlimitedMessageResId = 2131820789;
    }

    @Override
    public final void loadBucketIcon(final ImageView imageView) {
        imageView.setImageResource(new ThemeResolver(this.getTheme()).resolveResourceId(R.attr.ic_reorder_button));
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
        menu.clear();
        if (!this.app.appPreferences.getBoolean("bank_sync", false)) {
            menu.add(0, 20, 0, 2131820591);
        }
        menu.add(0, 5, 100, 2131821003);
        return onPrepareOptionsMenu;
    }

    @Override
    public final void onResume() {
        super.onResume();
        final DecimalRoundUpFormat liabilityFormat = new DecimalRoundUpFormat();
        LocaleUtil.applyLocaleFormat(liabilityFormat, this, "+", "");
        liabilityFormat.setMinimumFractionDigits(0);
        liabilityFormat.setMaximumFractionDigits(0);
        this.liabilityFormat = liabilityFormat;
        this.setTitle(2131821411);
        this.updateUpsell();
    }

    @Override
    public final String getArchivedTitle() {
        return String.format(this.getString(2131820787), new Object[] { this.archivedCursor.getCount() });
    }

    @Override
    public final void setWeight(final String uuid, final int weight) {
        final AbstractObject accounts = this.dbAdapter.accounts;
        final ContentValues values = new ContentValues();
        values.put("local_weight", Integer.valueOf(weight));
        values.put("need_to_sync", Integer.valueOf(1));
        accounts.db.update("accounts", values, "uuid = ? ", new String[] { uuid });
    }
}

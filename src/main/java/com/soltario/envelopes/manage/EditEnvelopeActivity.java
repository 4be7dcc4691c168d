package com.soltario.envelopes.manage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.soltario.envelopes.R;
import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.envelopes.helper.EnvelopesCursorAdapter;
import com.soltario.envelopes.sync.SyncService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Editor for a single envelope. The group is the envelope's period: the budget period makes a
 * regular envelope (ENV_REG), whose amount is its start amount each budget period; a longer
 * period makes an irregular one (ENV_IRR), whose amount is its annual_amount for that period and
 * whose start amount is its share per budget period. A debt payment envelope keeps its type.
 */
public class EditEnvelopeActivity extends EditBucketActivity {
    private static final String[] IRREGULAR_PERIODS = {"E2M", "E3M", "E6M", "ANN"};
    public String budgetPeriod;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        budgetPeriod = app.appPreferences.getString("budget_period", "MON");
        bucketType = "ENV_REG";
        duplicateNameMessageId = R.string.envelope_name_exists;
        deleteMessageId = R.string.envelope_delete_message;
        nameLabelId = R.string.envelope_name_label;
        amountLabelId = R.string.envelope_amount_label;
        groupLabelId = R.string.envelope_period_label;
        groupPromptId = R.string.pick_period;
        primaryNames = getResources().getStringArray(R.array.recommended_envelopes);
        secondaryNames = getResources().getStringArray(R.array.recommended_irregular_envelopes);
        primaryExtraNames = secondaryExtraNames = new String[0];
    }

    @Override
    public final void onResume() {
        super.onResume();
        setTitle(selectedBucketId > 0 ? R.string.edit_envelope_title : R.string.add_envelope_button);
    }

    /** A new envelope is regular, unless the caller asks for an irregular one. */
    @Override
    public final String getDefaultGroup() {
        return "ENV_IRR".equals(getIntent().getStringExtra("ENVELOPE_TYPE")) ? "ANN" : budgetPeriod;
    }

    @Override
    public final String getBucketType() {
        return budgetPeriod.equals(selectedGroup) ? "ENV_REG" : "ENV_IRR";
    }

    @Override
    public final boolean isGroupSelectable(int position) {
        return true;
    }

    /** The budget period, the irregular periods, and the envelope's own period if it is another. */
    @Override
    public final void loadGroups() {
        groupValues = new LinkedHashMap<>();
        groupKeys = new ArrayList<>();
        ArrayList<String> periods = new ArrayList<>();
        periods.add(budgetPeriod);
        for (String period : IRREGULAR_PERIODS) {
            periods.add(period);
        }
        if (!TextUtils.isEmpty(originalGroup) && !periods.contains(originalGroup)) {
            periods.add(originalGroup);
        }
        for (String period : periods) {
            groupValues.put(period, new GroupValuePair(period, PeriodUtil.getLabel(this, period)));
            groupKeys.add(period);
        }
    }

    @Override
    public final ArrayList<String> getExistingNames() {
        Cursor envelopes = dbAdapter.envelopes.getVisibleEnvelopes(true);
        ArrayList<String> names = EnvelopesCursorAdapter.collectActiveNames(envelopes);
        envelopes.close();
        return names;
    }

    @Override
    public final void onNameSuggestionsUpdated() {
        // Envelopes have no helper text.
    }

    @Override
    public final boolean hasConflicts() {
        return false;
    }

    /** Also records the envelope's type in otherBucketType, which saveBucket keeps for debt payments. */
    @Override
    public final double readAmount(Cursor c) {
        otherBucketType = c.getString(c.getColumnIndex("type"));
        return c.getDouble(c.getColumnIndex("ENV_REG".equals(otherBucketType) ? "start_amount" : "annual_amount"));
    }

    @Override
    public final HashMap<String, Integer> getColumnIndexes(Cursor c) {
        HashMap<String, Integer> indexes = new HashMap<>();
        indexes.put("nameIdx", c.getColumnIndex("name"));
        indexes.put("groupIdx", c.getColumnIndex("period"));
        indexes.put("localVisibleIdx", c.getColumnIndex("local_visible"));
        indexes.put("localWeightIdx", c.getColumnIndex("local_weight"));
        return indexes;
    }

    /** Matches visible envelopes by name, ignoring case, other than the one being edited. */
    @Override
    public final boolean nameExists(String name, int bucketId) {
        Cursor c = dbAdapter.envelopes.db.rawQuery("select count(*) from envelopes where _id != ? AND visible = 1 AND name = ? COLLATE NOCASE",
                new String[]{String.valueOf(bucketId), name});
        boolean exists = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return exists;
    }

    @Override
    public final Cursor queryBucket(int id) {
        return dbAdapter.envelopes.getEnvelopeById(id, true);
    }

    @Override
    public final void saveBucket(int id, String uuid, String name, double amount, String group, int localVisibleValue, int localWeightValue, boolean hidden) {
        String type = "ENV_DT_PMT".equals(otherBucketType) ? otherBucketType : getBucketType();
        boolean regular = "ENV_REG".equals(type);
        // The same scaling ManageBudgetPeriodActivity applies when the budget period changes.
        double startAmount = regular ? amount
                : Math.round(amount * PeriodUtil.getPeriodsPerYear(group) / PeriodUtil.getPeriodsPerYear(budgetPeriod) * 100.0) / 100.0;
        if (id <= 0) {
            int weight = regular ? dbAdapter.envelopes.getNextRegularWeight() : dbAdapter.envelopes.getNextWeight(group);
            dbAdapter.envelopes.insertEnvelope(uuid, name, 0.0, weight, startAmount, amount, type, group, "", !hidden, weight, null, 0, 1, "", 1);
        } else {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("type", type);
            values.put("period", group);
            values.put("start_amount", startAmount);
            if (!regular) {
                values.put("annual_amount", amount);
            }
            values.put("local_visible", !hidden);
            values.put("need_to_sync", 1);
            dbAdapter.envelopes.db.update("envelopes", values, "_id = ?", new String[]{String.valueOf(id)});
        }
        // A failure to start sync is ignored because the envelope is already written.
        try {
            startService(new Intent(this, SyncService.class));
        } catch (Exception e) {
        }
        finish();
    }

    /** Envelopes are hidden, not removed, so the deletion reaches the server on the next sync. */
    @Override
    public final void deleteBucket(int id) {
        dbAdapter.envelopes.hideEnvelope(id);
    }
}

/*
 * Shows the user's envelopes as one list, with a section for each budget period that has rows and
 * a final section for unallocated envelopes when any exist, all joined by a MergeAdapter, plus a
 * remaining-amount total and a last-sync label. onResume registers the broadcast receiver, then
 * calls rebuildSections, refreshTotals and updateLastSyncLabel in that order. rebuildSections
 * creates the cursors, adapters and headers. refreshTotals relies on those lists and does nothing
 * until a MergeAdapter exists. The fragment owns every cursor it opens and closes them on each
 * rebuild and in onDestroy.
 */
package com.soltario.envelopes.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.commonsware.cwac.merge.MergeAdapter;
import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionExpandedHistory;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.helper.UpsellCreator;
import com.soltario.envelopes.widgets.EnvelopeItemView;
import com.soltario.envelopes.widgets.headers.EnvelopeListHeader;
import com.soltario.envelopes.widgets.headers.UnallocatedListHeader;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EnvelopesFragment extends EEBAListFragment {

    /**
     * Holds only the cursors of the period sections; the unallocated section's cursor is kept
     * apart in unallocatedCursor, so code that closes cursors has to handle both.
     */
    public final ArrayList cursors = new ArrayList();
    /**
     * Adapters and headers are appended in pairs, so index i of each list belongs to the same
     * section; refreshTotals pairs them by that index.
     */
    public final ArrayList adapters = new ArrayList();
    public final ArrayList headers = new ArrayList();
    /**
     * The order of this list is the order of the sections on screen, and each code is matched
     * literally against the period column.
     */
    public final List periods = Arrays.asList("WEK",
            "E2W", "SeM",
            "MON", "E2M",
            "E3M",
            "E6M", "ANN",
            "OTG");
    public DecimalFormat amountFormat;
    public MergeAdapter mergeAdapter;
    public Button unallocatedUpsellButton;
    public Button accountUpsellButton;
    public Cursor unallocatedCursor;
    /**
     * Read from preferences in onResume, defaulting to "MON"; the section with this period gets
     * the account upsell button, and non-empty sections after it can trigger the unallocated
     * upsell.
     */
    public String budgetPeriod;
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An accounts update can add, remove or move envelopes, so the sections are rebuilt
            // before the totals are recomputed from them.
            if ("INTENT_ENVELOPES_ACCOUNTS_UPDATED".equals(action)) {
                rebuildSections();
                refreshTotals();
                int envelope_limit = app.appPreferences.getInt("envelope_limit", 10);
                mergeAdapter.setActive(accountUpsellButton, accountUpsellButton != null);
                mergeAdapter.setActive(unallocatedUpsellButton, unallocatedUpsellButton != null);
            } else if ("INTENT_SYNC_COMPLETE".equals(action)) {
                updateLastSyncLabel();
            }
        }

    };

    @Override
    public final void onPause() {
        // Unregistering must pair with the registration in onResume(). Unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(syncReceiver);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Register for updates / events
        IntentFilter filter = new IntentFilter();
        filter.addAction("INTENT_ENVELOPES_ACCOUNTS_UPDATED");
        filter.addAction("INTENT_SYNC_COMPLETE");
        // From API 33 a receiver for non-system broadcasts must be registered with an explicit
        // export flag, so the three-argument overload is used there.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(syncReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(syncReceiver, filter);
        }

        // The currency format is fetched again on every resume so a changed locale takes effect on
        // return.
        amountFormat = LocaleUtil.getCurrencyFormat(getActivity());

        budgetPeriod = app.appPreferences.getString("budget_period", "MON");

        // Update what the list displays
        rebuildSections();
        refreshTotals();
        updateLastSyncLabel();
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // Headers and upsell buttons are list rows too, but they are other view types; only
        // envelope rows open the history screen.
        if (!(v instanceof EnvelopeItemView)) {
            return;
        }
        Intent history = new Intent(getActivity(), TransactionExpandedHistory.class);
        // id comes from the cursor's _id column, which CursorAdapter requires in
        // Envelopes.columns.
        history.putExtra("envelope_id", (int) id);
        history.putExtra("mode", 1);
        startActivityForResult(history, 0);
    }

    /**
     * Discards the previous sections and builds new ones from the database, then installs a new
     * MergeAdapter. Old cursors are closed first, so their adapters must not be used after this
     * call.
     */
    public final void rebuildSections() {
        mergeAdapter = new MergeAdapter();

        // Deallocate cursors for previously created adapters
        for (Object cursor : cursors) {
            Cursor cursor1 = (Cursor) cursor;
            if (cursor1 != null) {
                cursor1.close();
            }
        }
        if (unallocatedCursor != null) {
            unallocatedCursor.close();
        }
        cursors.clear();
        adapters.clear();
        headers.clear();
        // Counts non-empty sections that come after the budget period's section
        int num_active_sections = 0;
        // Becomes true once the budget period's non-empty section is added, and it is checked
        // before that same section sets it. Example: with budgetPeriod "MON" and rows only in WEK,
        // MON and ANN, WEK and MON are not counted and ANN is, so num_active_sections ends at 1
        // and the unallocated upsell is built.
        boolean use_upsell = false;
        for (Object period1 : periods) {
            String period = (String) period1;
            // The period is put straight into the SQL text; its values come only from the fixed
            // periods list. Rows are sorted by local_weight, which sets their order within a
            // section.
            Cursor cursor = dbAdapter.envelopes.db.query("envelopes", Envelopes.columns,
                    "type NOT IN ('ENV_INC', 'ENV_NO_ENV', 'ENV_DT_BAL') AND downgraded = 0 AND visible = 1 AND local_visible = 1 AND period = '"
                            + period + "'", null, null, null, "local_weight");
            if (cursor != null) {
                // Empty periods get no header or adapter, and their cursor is closed here because
                // nothing else keeps a reference to it.
                if (cursor.getCount() > 0) {
                    if (use_upsell) {
                        num_active_sections++;
                    }
                    cursors.add(cursor);
                    EnvelopeCursorAdapter adapter = new EnvelopeCursorAdapter(getActivity(), cursor);
                    adapters.add(adapter);
                    FragmentActivity activity = getActivity();
                    EnvelopeListHeader header = new EnvelopeListHeader(activity);
                    header.period = period;
                    header.populate(activity);
                    if (period.equals(budgetPeriod)) {
                        use_upsell = true;
                    }
                    headers.add(header);
                    mergeAdapter.addView(header);
                    mergeAdapter.addAdapter(adapter);
                    if (period.equals(budgetPeriod)) {
                        UpsellCreator upsellCreator = new UpsellCreator(getActivity());
                        int envelope_limit = app.appPreferences.getInt("envelope_limit", 10);
                        // createButton receives the number of envelopes in the budget-period
                        // section and the envelope limit, which defaults to 10. It may return
                        // null, so the button is added only when one exists.
                        accountUpsellButton = upsellCreator.createButton(2131821529,
                                cursor.getCount(), envelope_limit);
                        if (accountUpsellButton != null) {
                            mergeAdapter.addView(accountUpsellButton);
                        }
                    }
                } else {
                    cursor.close();
                }
            }
        }
        if (num_active_sections > 0) {
            UpsellCreator upsellCreator = new UpsellCreator(getActivity());
            int envelope_limit = app.appPreferences.getInt("envelope_limit", 10);
            Envelopes envelopes = dbAdapter.envelopes;
            int envelopeCount = 0;
            // Used only for its row count, so the cursor is closed straight away.
            Cursor irregular = envelopes.getIrregularEnvelopes(false);
            if (irregular != null) {
                envelopeCount = irregular.getCount();
                irregular.close();
            }
            unallocatedUpsellButton = upsellCreator.createButton(
                    2131821528,
                    envelopeCount,
                    envelope_limit);
            if (unallocatedUpsellButton != null) {
                mergeAdapter.addView(unallocatedUpsellButton);
            }
        }
        // A distinct query over the income and no-envelope types, without the visibility filters
        // of the period sections; this section is placed after every period section.
        unallocatedCursor = dbAdapter.envelopes.db.query(true, "envelopes", Envelopes.columns,
                "type IN ('ENV_INC', 'ENV_NO_ENV')", null, null, null, null, null);
        if (unallocatedCursor != null) {
            unallocatedCursor.moveToFirst();
        }
        if (unallocatedCursor.getCount() > 0) {
            EnvelopeCursorAdapter unallocatedAdapter = new EnvelopeCursorAdapter(getActivity(), unallocatedCursor);
            adapters.add(unallocatedAdapter);
            FragmentActivity activity = getActivity();
            EnvelopeListHeader header = new UnallocatedListHeader(activity);
            header.populate(activity);
            headers.add(header);
            mergeAdapter.addView(header);
            mergeAdapter.addAdapter(unallocatedAdapter);
        }

        // Replaces the list's adapter, so the list redraws from the new sections.
        this.setListAdapter(mergeAdapter);
    }

    /**
     * Re-runs each section's query, hides the header of any section that became empty, then
     * recomputes the grand total and each header's total. It returns early before the first
     * rebuild because no adapters exist yet.
     */
    public final void refreshTotals() {
        // Refresh totals for each section
        if (mergeAdapter == null) {
            return;
        }
        for (int i = 0; i < adapters.size(); i++) {
            CursorAdapter adapter = (CursorAdapter) adapters.get(i);
            Cursor cursor = adapter.getCursor();
            // The adapters were built with flags 0, so they do not requery by themselves; this
            // call re-runs each cursor's original query.
            cursor.requery();
            RelativeLayout header = (RelativeLayout) headers.get(i);
            if (cursor.getCount() > 0) {
                header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
            }
        }
        mergeAdapter.notifyDataSetChanged();
        // Get total
        TextView remainingAmount = (TextView) getView().findViewById(R.id.amt_remaining);

        NumberFormat amountFormat = this.amountFormat;
        double amount = 0;
        // Sums current_amount over visible envelopes of the listed types. Grouping by a constant
        // gives at most one row, and no row at all when nothing matches, in which case the count
        // check keeps amount at 0.
        Cursor row = dbAdapter.envelopes.db.query("envelopes", new String[]{"SUM(current_amount) as total"},
                "visible = 1 AND (type IN ('ENV_INC', 'ENV_NO_ENV', 'ENV_REG', 'ENV_IRR', 'ENV_DT_PMT'))", null,
                "'x'", null, null);
        if (row != null) {
            if (row.getCount() > 0) {
                row.moveToFirst();
                int colId = row.getColumnIndex("total");
                amount = row.getDouble(colId);
            }
            row.close();
        }
        remainingAmount.setText(amountFormat.format(amount));
        ViewGroup amount_layout = (ViewGroup) getView().findViewById(R.id.amt_remaining_layout);
        amount_layout.setVisibility(View.VISIBLE);
        // Refresh all separators
        for (Object header1 : headers) {
            EnvelopeListHeader header = (EnvelopeListHeader) header1;
            // Each header computes its own section total through getTotal and formats it with its
            // own amountFormat.
            header.amountView.setText(header.amountFormat.format(header.getTotal()));
        }
        // Last sync output
        updateLastSyncLabel();
    }

    /**
     * Shows the time since the last sync in seconds, minutes, hours or days. Example: 150000 ms
     * elapsed is at least 59 s and under 59 minutes, so round(2.5) = 3 minutes is shown; 36 hours
     * elapsed falls through to days, and round(1.5) = 2 days is shown.
     */
    public final void updateLastSyncLabel() {
        TextView lastSync = (TextView) getView().findViewById(R.id.last_sync);
        // A stored 0 is the default when no sync has been recorded, and it is shown as "never".
        long tStamp = app.appPreferences.getLong("last_sync", 0);
        final long MINUTE = 60000;
        final double HOUR = MINUTE * 60;
        final double DAY = HOUR * 24;
        long elapsed = System.currentTimeMillis() - tStamp;
        if (tStamp == 0) {
            lastSync.setText(R.string.last_sync_never);
        } else if (elapsed < 59 * 1000) {
            lastSync.setText(R.string.last_sync_seconds_ago);
        } else if (elapsed < 59 * MINUTE) {
            lastSync.setText(
                    Long.valueOf(Math.round(elapsed / 1000.0 / 60.0)).toString()
                            + getString(R.string.last_sync_min_ago));
        } else if (elapsed < (24 * HOUR)) {
            lastSync.setText(Long.valueOf(Math.round(elapsed / 1000.0 / 60 / 60)).toString()
                    + getString(R.string.last_sync_hrs_ago));
        } else {
            lastSync.setText(Long.valueOf(Math.round(elapsed / 1000.0 / 60 / 60 / 24)).toString()
                    + getString(R.string.last_sync_days_ago));
        }
    }

    /**
     * Runs before onResume in the fragment lifecycle, so dbAdapter is set before rebuildSections
     * first queries through it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity context = getActivity();
        dbAdapter = DatabaseSingleton.getAdapter(context);
        amountFormat = LocaleUtil.getCurrencyFormat(context);

        AbsListView list = getListView();
        ThemeResolver r = new ThemeResolver(getActivity().getTheme());
        // The selection highlight colour comes from the current theme's selectedBackgroundColor
        // attribute, so it follows the active theme.
        list.setSelector(new PaintDrawable(r.resolveData(R.attr.selectedBackgroundColor)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without a container no layout is inflated, so the fragment has no view of its own.
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.envelopes, container, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Release cursors for adapters we've created
        for (Object cursor : cursors) {
            Cursor cursor1 = (Cursor) cursor;
            if (cursor1 != null) {
                cursor1.close();
            }
        }
        cursors.clear();
        if (unallocatedCursor != null) {
            unallocatedCursor.close();
        }
    }

    /**
     * Binds one envelope row per cursor position into the row views it inflates.
     */
    public class EnvelopeCursorAdapter extends CursorAdapter {
        public final LayoutInflater inflater;

        public EnvelopeCursorAdapter(FragmentActivity context, Cursor c) {
            // Flags 0 turns off automatic requery and content observing, which is why
            // refreshTotals requeries each cursor by hand.
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            int nameColId = cursor.getColumnIndex("name");
            int currentAmountColId = cursor.getColumnIndex("current_amount");
            int startAmountColId = cursor.getColumnIndex("start_amount");
            int typeColId = cursor.getColumnIndex("type");
            int periodColId = cursor.getColumnIndex("period");
            int periodExtraColId = cursor.getColumnIndex("period_extra");
            int annualAmountColId = cursor.getColumnIndex("annual_amount");

            String name = cursor.getString(nameColId);
            String type = cursor.getString(typeColId);
            String period = cursor.getString(periodColId);
            String periodExtra = cursor.getString(periodExtraColId);
            Double currentAmount = cursor.getDouble(currentAmountColId);
            Double startAmount = cursor.getDouble(startAmountColId);
            Double annualAmount = cursor.getDouble(annualAmountColId);
            Double amountBudgetedPerPeriod;
            // A regular envelope's budget per period is its start_amount; every other type shows
            // annual_amount instead.
            if (type.equals("ENV_REG")) {
                amountBudgetedPerPeriod = startAmount;
            } else {
                amountBudgetedPerPeriod = annualAmount;
            }
            ((EnvelopeItemView) view).bindBudgetItem(name, type, period, periodExtra,
                    amountBudgetedPerPeriod, currentAmount);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            // bindView casts the inflated view to EnvelopeItemView, so the root of this layout
            // must be that view; that type is also what onListItemClick checks for.
            return inflater.inflate(R.layout.envelope_item, parent, false);
        }
    }
}

/*
 * Renders one transaction row of a history list. bind stores the caller's lookup maps and settings
 * in fields, then fills the date, title, amount, icon, running total and subtitle from a
 * TransactionItem. Along the way it queries the database adapter for transfer sides and for the
 * envelope of a deposit. describe builds the title text. setRunningTotal runs only for account
 * views, or for envelope views outside the uncategorized and income envelopes. strikeThrough runs
 * last because it re-reads the finished subtitle and splits it at the " | " connector. The
 * constructor only calls super, so the owner must assign the view fields, context and both formats
 * before bind.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionExpandedHistory;
import com.soltario.envelopes.TransactionExpandedHistory.ViewMode;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.util.Util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Row views are reused, so each branch in bind resets the icon's visibility and click listener
 * instead of relying on a fresh view.
 */
public class TransactionItemView extends LinearLayout {

    /**
     * Receives the parent id when the row has one, otherwise its own uuid, plus the row type and
     * the showRecordNow flag, which is false once a pending bank row's date has passed.
     */
    public interface RecordNowIconListener {
        void onRecordNowClick(String txnId, String txnType, boolean ofxOnly);
    }

    /**
     * The icon's click lambda reads this field when clicked, so a later bind that replaces the
     * listener also redirects clicks on already bound rows.
     */
    public RecordNowIconListener listener;

    /**
     * Not set by the constructor; bind reads every string resource through it, so it must be
     * assigned first.
     */
    public Context context;
    public TextView dateView;
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView amountView;
    public TextView runningTotalView;
    public TransactionExpandedHistory.ViewMode viewMode;
    /**
     * All four maps are looked up with ids cast to long, so keys must be Long; a visibility value
     * must be an Integer 0 to count as hidden.
     */
    public Map envelopeNames;
    public Map accountNames;
    public Map envelopeVisibility;
    public Map accountVisibility;
    /**
     * amountFormat formats the amount column and also liability or debt running totals;
     * runningTotalFormat is used for all other running totals.
     */
    public DecimalFormat amountFormat;
    public DecimalFormat runningTotalFormat;
    public EnvelopesDbAdapter dbAdapter;
    public Intent intent;
    /**
     * When false, the account name is left out of non-transfer subtitles.
     */
    public boolean showDetails;

    public TransactionItemView(Context context) {
        super(context);
    }

    /**
     * Fills the row in a fixed order: date, title and icon, amount, running total, subtitle, then
     * strike-through. The strike-through must come after the subtitle text is final.
     */
    public final void bind(TransactionItem item, TransactionExpandedHistory.ViewMode viewMode,
                           Intent intent, EnvelopesDbAdapter dbAdapter, RecordNowIconListener listener,
                           HashMap envelopeNames, HashMap accountNames, HashMap envelopeVisibility, HashMap accountVisibility,
                           boolean showDetails, String dateFormat) {
        this.viewMode = viewMode;
        this.intent = intent;
        this.dbAdapter = dbAdapter;
        this.listener = listener;
        this.envelopeNames = envelopeNames;
        this.accountNames = accountNames;
        this.envelopeVisibility = envelopeVisibility;
        this.accountVisibility = accountVisibility;
        this.showDetails = showDetails;

        String date;
        String subtitleText = "";
        // Stays true unless a pending bank row is already past its date.
        boolean showRecordNow = true;
        // Length of the status word alone, used to colour just that word inside the brackets.
        int labelLength = 0;

        Resources res = getResources();
        // The two colours are resolved from theme attributes on every bind.
        ThemeResolver tr = new ThemeResolver(getContext().getTheme());
        int onSurfaceColor = tr.resolveData(R.attr.listItemTextColor);
        int secondaryTextColor = tr.resolveData(R.attr.defaultHelperTextColor);

        // Set date
        try {
            // A dateFormat of "m/d" gives month-day; any other value, null included, gives
            // day-month. If the created text fails to parse, the date is shown empty.
            Date txnDate = Util.dateTimeFormat.parse(item.created);
            if ("m/d".equals(dateFormat)) {
                date = Util.monthDayFormat.format(txnDate);
            } else {
                date = Util.dayMonthFormat.format(txnDate);
            }
        } catch (ParseException e) {
            date = "";
        }
        dateView.setText(date);

        // Set title and amount and icon
        String status = item.status;
        String parentId = item.parentId;
        String txnId = item.uuid;
        boolean isOfxPending = item.ofxMissing;
        String recordType = item.type;
        // Despite its name, this holds the parent type code (TFR, ALC and so on), which is
        // compared against those codes below.
        String recordId = item.parentType;
        String envelopeName = item.envelopeName;
        String accountName = item.accountName;
        if ("PENDING".equals(status)) {
            String label = this.context.getString(R.string.txn_status_pending);
            // The label reads pending when the bank record is missing, and scheduled otherwise.
            if (!isOfxPending) {
                label = this.context.getString(R.string.txn_status_scheduled);
            }
            labelLength = label.length();
            // For a label of length 7, the text becomes "[xxxxxxx] " and the span covers 1 to 8,
            // colouring the word but not the brackets; flag 0x21 is SPAN_EXCLUSIVE_EXCLUSIVE.
            label = "[" + label + "] ";
            SpannableString title = new SpannableString(label + describe(item));
            title.setSpan(new ForegroundColorSpan(res.getColor(R.color.green_light)), 1, labelLength + 1, 0x21);
            titleView.setText(title);
            titleView.setTextColor(secondaryTextColor);
            titleView.setTypeface(Typeface.DEFAULT);
            if (isOfxPending) {
                Date txnDate = new Date();
                try {
                    txnDate = Util.dateTimeFormat.parse(item.created);
                } catch (ParseException e) {
                }
                // A past date shows the alert icon and sends false as the listener's flag; a
                // future date shows the record-now icon.
                if (txnDate.before(new Date())) {
                    iconView.setImageResource(tr.resolveResourceId(R.attr.ic_sync_alert));
                    showRecordNow = false;
                } else {
                    iconView.setImageResource(tr.resolveResourceId(R.attr.ic_record_now));
                }
                iconView.setVisibility(View.VISIBLE);
                iconView.setTag(txnId);
                // Child rows report their parent so the whole transaction is recorded.
                String recordNowId = parentId == null ? txnId : parentId;
                // Copied into an effectively final local so the lambda can capture it.
                boolean finalShowRecordNow = showRecordNow;
                iconView.setOnClickListener(
                        v -> this.listener.onRecordNowClick(recordNowId, item.type, finalShowRecordNow));
            } else {
                // INVISIBLE keeps the icon's layout space, and clearing the listener stops a
                // reused row from firing an earlier row's callback.
                iconView.setVisibility(View.INVISIBLE);
                iconView.setOnClickListener(null);
            }
        } else {
            String stringDescribe = describe(item);
            titleView.setText(stringDescribe);
            titleView.setTextColor(onSurfaceColor);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            iconView.setVisibility(View.INVISIBLE);
            iconView.setOnClickListener(null);
        }
        try {
            double amount = item.amount;
            amountView.setText(amountFormat.format(amount));
            // Negative amounts are shown green. For example, -25 is green, while 25 takes the
            // secondary colour on pending bank rows and the surface colour on posted rows.
            if ("PENDING".equals(status)) {
                if (isOfxPending) {
                    // A pending bank allocation shows the allocation-pending text in place of the
                    // number.
                    if ("ALC".equals(recordType)) {
                        amountView.setText(this.context.getString(R.string.txn_pending_allocation));
                    }
                    if (amount < 0) {
                        amountView.setTextColor(res.getColor(R.color.green_light));
                    } else {
                        amountView.setTextColor(secondaryTextColor);
                    }
                }
                titleView.setTypeface(Typeface.DEFAULT);
            } else {
                if (amount < 0) {
                    amountView.setTextColor(res.getColor(R.color.green_light));
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    amountView.setTextColor(onSurfaceColor);
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
        } catch (NumberFormatException e) {
            amountView.setText(amountFormat.format(0D));
        }

        // Set running total or txn description, depending on view mode
        int zeroEnvAllocation = dbAdapter.envelopes.getUncategorizedId();
        int postingEnvAllocation = dbAdapter.envelopes.getIncomeEnvelopeId();
        if ((viewMode == ViewMode.ENVELOPE && item.envelopeId != zeroEnvAllocation
                && item.envelopeId != postingEnvAllocation) ||
                viewMode == ViewMode.ACCOUNT) {
            setRunningTotal(item);
        }

        if (viewMode == ViewMode.ENVELOPE) {
            // A transfer is an ADJ row whose parent type is TFR; its sibling rows under the same
            // parent give the two sides.
            if ("ADJ".equals(recordType) && "TFR".equals(recordId)) {
                // transfers
                int txnEnv1 = -1;
                int txnEnv2 = -1;
                Cursor cursor = this.dbAdapter.transactions.queryByParentId(parentId);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int tmpId = cursor.getInt(cursor.getColumnIndex("envelope_id"));
                        double tmpAmount = cursor.getDouble(cursor.getColumnIndex("amount"));
                        // The positive adjustment row (money out) is the source and a negative
                        // one is the destination. If several rows share a sign, the last one read
                        // wins. A side with no row stays -1 and is looked up under that key.
                        if (tmpAmount > 0) {
                            txnEnv1 = tmpId;
                        } else {
                            txnEnv2 = tmpId;
                        }
                    }
                    cursor.close();
                }

                double amount = item.amount;
                // A positive amount means money left the viewed envelope, so the other side named
                // is the destination.
                if (amount > 0) {
                    // String.format receives the Object array as its varargs, so the looked-up
                    // name fills the first placeholder.
                    subtitleText = String.format(this.context.getString(R.string.txn_transfer_to_envelope),
                            new Object[]{envelopeNames.get((long) txnEnv2)});
                } else {
                    subtitleText = String.format(this.context.getString(R.string.txn_transfer_from_envelope),
                            new Object[]{envelopeNames.get((long) txnEnv1)});
                }
            } else {
                // With showDetails off, a non-transfer subtitle stays empty.
                if (showDetails) {
                    // non-transfers
                    subtitleText = accountName;
                    if ("ALC".equals(recordId)) {
                        subtitleText = this.context.getString(R.string.txn_allocation_source);
                    }
                }
            }
            subtitleView.setText(subtitleText);
        } else if (viewMode == ViewMode.ACCOUNT) {
            // Mirrors the envelope transfer logic using account_id and accountNames, and reuses
            // the envelope transfer strings.
            if ("ADJ".equals(recordType) && "TFR".equals(recordId)) {
                // transfers
                int txnAcc1 = -1;
                int txnAcc2 = -1;
                Cursor cursor = this.dbAdapter.transactions.queryByParentId(parentId);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int tmpId = cursor.getInt(cursor.getColumnIndex("account_id"));
                        double tmpAmount = cursor.getDouble(cursor.getColumnIndex("amount"));
                        if (tmpAmount > 0) {
                            txnAcc1 = tmpId;
                        } else {
                            txnAcc2 = tmpId;
                        }
                    }
                    cursor.close();
                }

                double amount = item.amount;
                if (amount > 0) {
                    subtitleText = String.format(this.context.getString(R.string.txn_transfer_to_envelope),
                            new Object[]{accountNames.get((long) txnAcc2)});
                } else {
                    subtitleText = String.format(this.context.getString(R.string.txn_transfer_from_envelope),
                            new Object[]{accountNames.get((long) txnAcc1)});
                }
            } else {
                // non-transfers
                if ("INT".equals(recordType)) {
                    subtitleText = "";
                } else {
                    subtitleText = envelopeName;
                }
            }
            subtitleView.setText(subtitleText);
        } else if (viewMode == ViewMode.ALL_TRANSACTIONS || viewMode == ViewMode.SEARCH) {
            if ("ADJ".equals(recordType) && "TFR".equals(recordId)) {
                // A blank or literal "null" envelope name falls back to the account name, and then
                // to empty.
                if (envelopeName == null || "".equals(envelopeName) || "null".equals(envelopeName)) {
                    if (accountName != null && !"".equals(accountName) && !"null".equals(accountName)) {
                        envelopeName = accountName;
                    } else {
                        envelopeName = "";
                    }
                }
                // Here the row's own name is used, so a positive amount (the source) takes the
                // "from" string and a negative one the "to" string.
                if (item.amount > 0) {
                    subtitleText = String.format(this.context.getString(R.string.txn_transfer_from_envelope),
                            new Object[]{envelopeName});
                } else {
                    subtitleText = String.format(this.context.getString(R.string.txn_transfer_to_envelope),
                            new Object[]{envelopeName});
                }
            } else {
                // Must match the separator that strikeThrough searches for.
                String connector = " | ";
                // Priority: the envelope name (except on INT rows), otherwise the split label for
                // SPL, otherwise an envelope found in the database for DPT.
                if (envelopeName != null && !"".equals(envelopeName) && !"null".equals(envelopeName) &&
                        !"INT".equals(recordType)) {
                    subtitleText = envelopeName;
                } else if ("SPL".equals(recordType)) {
                    subtitleText = subtitleText + this.context.getString(R.string.split);
                } else if ("DPT".equals(recordType)) {
                    Cursor cursor = null;
                    int envelopeIdIndex = -1;
                    // Pending deposits read their envelopes from the remembered rule set named by
                    // the row's remembered_set_id; recorded ones read their child adjustment rows.
                    boolean isPending = "PENDING".equals(status);
                    if (isPending) {
                        // Look up the envelopes from the remembered set
                        Cursor transCursor = this.dbAdapter.transactions.queryByUuid(txnId);
                        if (transCursor != null) {
                            transCursor.moveToNext();
                            int ruleSetId = transCursor.getInt(transCursor.getColumnIndex("remembered_set_id"));
                            cursor = this.dbAdapter.rememberedRules.getRulesForSet(ruleSetId);
                            if (cursor != null) {
                                envelopeIdIndex = cursor.getColumnIndex("envelope_id");
                            }
                            transCursor.close();
                        }
                    } else {
                        // Envelope adjustments of the transaction
                        cursor = this.dbAdapter.transactions.queryByParentId(txnId);
                        if (cursor != null) {
                            envelopeIdIndex = cursor.getColumnIndex("envelope_id");
                        }
                    }
                    // The first envelope whose type is not ENV_DT_BAL wins. For rules on envelopes
                    // 4 (ENV_DT_BAL) and 9, the subtitle shows the name of 9 and item.envelopeId
                    // becomes 9, which the strike-through check below then uses. Envelopes whose
                    // cursor is null are skipped.
                    if (cursor != null) {
                        // Use the first envelope that is not a balance envelope
                        while (cursor.moveToNext()) {
                            int envelopeId = cursor.getInt(envelopeIdIndex);
                            Cursor envelopeCursor = this.dbAdapter.envelopes.getEnvelopeById(envelopeId, true);
                            if (envelopeCursor == null) {
                                continue;
                            }
                            String envelopeType = envelopeCursor.getString(
                                    envelopeCursor.getColumnIndex("type"));
                            envelopeCursor.close();
                            if (!"ENV_DT_BAL".equals(envelopeType)) {
                                item.envelopeId = envelopeId;
                                subtitleText = subtitleText +
                                        (String) this.envelopeNames.get((long) envelopeId);
                                break;
                            }
                        }
                        cursor.close();
                    }
                }

                /*
             If account is not empty, append the allocation source for allocations,
             or the account name otherwise.
              */
                if (accountName != null && !"".equals(accountName) && !"null".equals(accountName)) {
                    if ("ALC".equals(recordType)) {
                        if (!"".equals(subtitleText)) {
                            subtitleText = subtitleText + connector;
                        }
                        subtitleText = subtitleText + this.context.getString(R.string.txn_allocation_source);
                    } else if (this.showDetails && !this.context.getString(R.string.not_applicable).equals(accountName)) {
                        if (!"".equals(subtitleText)) {
                            subtitleText = subtitleText + connector;
                        }
                        subtitleText = subtitleText + accountName;
                    }
                }
            }
            subtitleView.setText(subtitleText);
        }
        // Integer.equals matches only Integer values, so a visibility entry stored as another
        // number type never causes a strike-through.
        Integer zero = 0;
        int envelopeId = item.envelopeId;
        int accountId = item.accountId;
        // Both checks can apply. A hidden envelope strikes the part before the connector; a hidden
        // account strikes the part after it, except for allocations and not-applicable accounts.
        if (envelopeId > 0 && this.envelopeVisibility.get((long) envelopeId) != null
                && this.envelopeVisibility.get((long) envelopeId).equals(zero)) {
            strikeThrough(true);
        }
        if (accountId > 0 &&
                !"ALC".equals(recordType) &&
                !"ALC".equals(recordId) &&
                this.accountVisibility.get((long) accountId) != null &&
                this.accountVisibility.get((long) accountId).equals(zero) &&
                !this.context.getString(R.string.not_applicable).equals(accountName)) {
            strikeThrough(false);
        }
    }

    /**
     * Appends " #" and the check number when one is present, except on ENV rows and on ADJ or DAJ
     * rows that are top-level, transfer or DEL children. For example, receiver "Shop" with check
     * "1042" on an ADJ child of a TFR parent stays "Shop", while a non-adjustment row gives "Shop
     * #1042".
     */
    public static String describe(TransactionItem item) {
        String recordType = item.type;
        String recordId = item.parentType;
        String parentTxnId = item.parentId;
        String receiver = item.receiver;
        boolean isTxnEnvelopeAdjustment = recordType.equals("ENV");
        boolean isAdjustment = item.type.equals("ADJ") || item.type.equals("DAJ");
        boolean isTxn = parentTxnId == null;
        boolean isTransfer = parentTxnId != null && recordId.equals("TFR");
        boolean isDeletedAuto = parentTxnId != null && recordId.equals("DEL");
        String checkNum = item.checkNum;
        if (!isTxnEnvelopeAdjustment && (!isAdjustment || (!isTxn && !isTransfer && !isDeletedAuto))
                && (checkNum != null && !"".equals(checkNum))) {
            receiver = receiver + " #" + checkNum;
        }
        return receiver;
    }

    /**
     * In account mode, reads the account named by the intent's account_id extra (default 0). LIAB
     * and DEBT balances use amountFormat and turn green when negative; other accounts turn red
     * when positive. Envelope balances turn red when positive.
     */
    private void setRunningTotal(TransactionItem item) {
        TextView amountView1 = runningTotalView;
        DecimalFormat amountFormat1 = runningTotalFormat;
        ThemeResolver tr = new ThemeResolver(getContext().getTheme());
        // Starts at the helper colour and is replaced only by the sign rules below.
        int textColor = tr.resolveData(R.attr.defaultHelperTextColor);
        int defaultColor = tr.resolveData(R.attr.defaultHelperTextColor);
        Resources res = getResources();

        double balance = item.balance;

        if (this.viewMode == ViewMode.ACCOUNT) {
            int accountId = this.intent.getIntExtra("account_id", 0);

            Cursor cursor = this.dbAdapter.accounts.getAccountById(false, accountId);
            if (cursor != null) {
                try {
                    String type;
                    try {
                        type = cursor.getString(cursor.getColumnIndex("type"));
                    } catch (NumberFormatException e) {
                        // nothing is shown if the account type can't be read
                        amountFormat1 = null;
                        throw e;
                    }
                    if ("LIAB".equals(type) || "DEBT".equals(type)) {
                        amountFormat1 = amountFormat;
                        if (balance < 0d) {
                            textColor = res.getColor(R.color.green_light,
                                    getContext().getTheme()); // Green
                        }
                    } else {
                        if (balance > 0d) {
                            textColor = res.getColor(R.color.bar_red,
                                    getContext().getTheme()); // Red
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.d("TxnExpandedHistory", e.getMessage());
                    textColor = defaultColor;
                } finally {
                    // The account cursor is closed here whether the type lookup succeeded or
                    // threw.
                    cursor.close();
                }
            } else {
                // With no account row, the format is cleared, so the running total view is left
                // untouched.
                textColor = defaultColor;
                amountFormat1 = null;
            }

        } else { // Envelope //
            if (balance > 0d) {
                textColor = res.getColor(R.color.bar_red, getContext().getTheme());
            }
        }
        // A null format means nothing is written to the running total view.
        if (amountFormat1 != null) {
            try {
                amountView1.setText(amountFormat1.format(balance));
                amountView1.setTextColor(textColor);
            } catch (NumberFormatException e) {
                Log.d("TxnExpandedHistory", e.getMessage());
            }
        }
    }

    public final void strikeThrough(boolean isEnvelope) {
        // Re-setting the text with BufferType.SPANNABLE makes the following cast to Spannable
        // valid.
        subtitleView.setText(subtitleView.getText(), TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) subtitleView.getText();
        String txt = subtitleView.getText().toString();
        int start = 0;
        int end = txt.length();
        int indexOfConnector = txt.indexOf(" | "); // is there a connector ?
        if (indexOfConnector > -1) {
            if (!isEnvelope) {
                // For "Groceries | Checking" the connector is at 9: an envelope strike covers 0 to
                // 9, and an account strike starts at 12, past the three-character connector, and
                // runs to 20. With no connector, the whole text is struck.
                start = indexOfConnector + 3;
            } else {
                end = indexOfConnector;
            }
        }
        // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge is not struck.
        span.setSpan(new StrikethroughSpan(), start, end, 33);
    }

    /**
     * Delegates unchanged to LinearLayout; final stops subclasses from changing measurement.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

/*
 * Edits the budget's envelopes in three sections by filling in hooks of EditBucketsActivity:
 * regular envelopes (ENV_REG) are active, ENV_DT_PMT envelopes are inactive and irregular
 * envelopes (ENV_IRR) are archived. A first-time setup flow runs on the get_started_step
 * preference. onStart seeds default data while the step is below 3, onResume shows income per
 * period and what is left after allocations, and the save button leads through dialogs. These end
 * either in AddFunds or in a recorded refill income with a pending next refill. getIncomePerPeriod
 * and getRemainingBudget supply the figures for both the summary and the dialogs.
 */
package com.soltario.envelopes.manage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltario.envelopes.AddFunds;
import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.Period.BudgetPeriod;
import com.soltario.envelopes.db.Period.BudgetPeriodFactory;
import com.soltario.envelopes.db.Period.OneTime;
import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.envelopes.db.Period.SavingPeriod;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.util.AmountPerPeriod;
import com.soltario.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Step values this screen writes to get_started_step are 0 on leaving setup early, 2 before
 * opening AddFunds and 3 when setup is done; any value below 3 counts as setup mode.
 */
public class EditEnvelopesActivity extends EditBucketsActivity {

    public static final int DEFAULT_POSITION = 0;

    public ImageView eebaImage;

    /**
     * Set in onStart, which Android runs before onResume, so onResume, loadBucketIcon and the save
     * button read the value for the current step.
     */
    public boolean inSetupMode;

    /**
     * Keeps onStart from reopening AddFunds each time the screen returns to the foreground while
     * the step is 2; it is also set when AddFunds is launched from the final setup dialog.
     */
    public boolean addFundsShown = false;

    @Override
    public final boolean addGroupHeader(String category, ArrayList items) {
        // The category is the envelope's period code, so each header names a period such as the
        // one read from the period column in addBucketRows.
        String label = PeriodUtil.getDescription(this, category);
        HeaderBean hb = new HeaderBean(label);
        items.add(hb);
        return true;
    }

    @Override
    public final void onBucketClick(ListView l, int position) {
        // The adapter mixes HeaderBean and EnvelopeBean items, so only envelope rows open the
        // editor and taps on headers do nothing.
        Object obj = l.getAdapter().getItem(position);
        if (obj instanceof EnvelopeBean) {
            BucketBean bean = (EnvelopeBean) obj;
            Intent launch = new Intent(this, EditEnvelopeActivity.class);
            launch.putExtra("BUCKET_ID", bean.id);
            startActivity(launch);
        }
    }

    @Override
    public final Cursor queryActive() {
        // Active section: regular envelopes, fetched through the envelopes adapter with a flag of
        // true.
        return dbAdapter.envelopes.getRegularEnvelopes(true);
    }

    @Override
    public final Cursor queryInactive() {
        SQLiteDatabase db = dbAdapter.envelopes.db;
        // Only visible, non-downgraded ENV_DT_PMT envelopes; rows with local_visible set sort
        // before hidden ones, then by local_weight.
        return db.query("envelopes", Envelopes.columns,
                "type = 'ENV_DT_PMT' AND downgraded = 0 AND visible = 1", null,
                null, null, "local_visible DESC, local_weight");
    }

    @Override
    public final Cursor queryArchived() {
        SQLiteDatabase db = dbAdapter.envelopes.db;
        // irregular envelopes are ordered from the shortest period to the longest
        return db.query("envelopes", Envelopes.columns,
                "type = 'ENV_IRR' AND downgraded = 0 AND visible = 1", null,
                null, null,
                "CASE WHEN period = 'WEK' THEN 1 WHEN period = 'E2W' THEN 2 WHEN period = 'SeM' THEN 3 WHEN period = 'MON' THEN 4 WHEN period = 'E2M' THEN 5 WHEN period = 'E3M' THEN 6 WHEN period = 'E6M' THEN 7 WHEN period = 'ANN' THEN 8 WHEN period = 'OTG' THEN 9 END,  local_visible DESC, local_weight");
    }

    @Override
    public final String formatAmount(BucketBean bean) {
        // Shows the bean's balance rather than the start_amount read into the bean.
        return decimalFormat.format(bean.getBalance());
    }

    @Override
    public final HashMap getColumnIndexes(Cursor cursor) {
        // Keys here must match the names addBucketRows reads back; groupIdx and periodIdx both
        // point at the period column because envelopes are grouped by period.
        HashMap indexes = new HashMap();
        indexes.put("idIdx", cursor.getColumnIndex("_id"));
        indexes.put("uuidIdx", cursor.getColumnIndex("uuid"));
        indexes.put("nameIdx", cursor.getColumnIndex("name"));
        indexes.put("amountIdx", cursor.getColumnIndex("start_amount"));
        indexes.put("localVisibleIdx", cursor.getColumnIndex("local_visible"));
        indexes.put("periodIdx", cursor.getColumnIndex("period"));
        indexes.put("groupIdx", cursor.getColumnIndex("period"));
        indexes.put("typeIdx", cursor.getColumnIndex("type"));
        return indexes;
    }

    @Override
    public final void addBucketRows(Cursor data, String category, ArrayList items, HashMap indexes) {
        int idIdx = (Integer) indexes.get("idIdx");
        int uuidIdx = (Integer) indexes.get("uuidIdx");
        int nameIdx = (Integer) indexes.get("nameIdx");
        int amountIdx = (Integer) indexes.get("amountIdx");
        int localVisibleIdx = (Integer) indexes.get("localVisibleIdx");
        int periodIdx = (Integer) indexes.get("periodIdx");
        // Reads only the row the cursor is on; the caller positions the cursor and supplies the
        // map from getColumnIndexes.
        int id = data.getInt(idIdx);
        String uuid = data.getString(uuidIdx);
        String name = data.getString(nameIdx);
        double amount = data.getDouble(amountIdx);
        // local_visible of 0 marks the envelope as hidden in this list; any other value counts as
        // shown.
        boolean hidden = data.getInt(localVisibleIdx) == 0;
        String period = data.getString(periodIdx);
        EnvelopeBean bean = new EnvelopeBean(id, uuid, name, amount, hidden, category);
        bean.period = period;
        items.add(bean);
    }

    @Override
    public final boolean canAddBucket() {
        return activeCursor.getCount() >= bucketLimit && archivedCursor.getCount() >= bucketLimit;
    }

    @Override
    public final void bindHeaderText(TextView tv) {
        // Budget period code, defaulting to MON when none is stored; the header shows its label
        // with the number of active envelopes.
        String s = app.appPreferences.getString("budget_period", "MON");
        String format = getString(R.string.activity_edit_envelopes_active_separator);
        tv.setText(String.format(format, PeriodUtil.getLabel(this, s), activeCursor.getCount()));
        // Tapping the active header opens the budget period screen, and the arrow is made visible
        // to hint at that.
        activeHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EditEnvelopesActivity.this, ManageBudgetPeriodActivity.class));
            }
        });
        activeHeader.findViewById(R.id.edit_buckets_header_arrow).setVisibility(View.VISIBLE);
        activeHeader.setContentDescription(getString(R.string.enveditbu_swipe_to_delete));
    }

    @Override
    public final String getInactiveTitle() {
        String title;
        // With no inactive envelopes the title is null and no accessibility text is set.
        if(inactiveCursor.getCount() > 0) {
            if (inactiveHeader != null) {
                inactiveHeader.setContentDescription(getString(R.string.enveditbu_inactive_envelopes_description));
            }
            title = String.format(getString(R.string.enveditbu_inactive_envelopes),
                    inactiveCursor.getCount());
        } else {
            title = null;
        }
        return title;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the AddFunds launch from the final setup dialog; a successful return
        // closes this screen with RESULT_OK as well.
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // A missing step defaults to 3, meaning setup is done.
        int step = app.appPreferences.getInt("get_started_step", 3);
        // Leaving in the middle of setup resets the step to 0 rather than keeping the partial
        // step.
        if (step < 3) {
            SharedPreferences.Editor pe = app.appPreferences.edit();
            pe.putInt("get_started_step", 0);
            pe.commit();
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuItemHandler.helpPage = 13;
        addBucketButton.setText(2131820598);
        // These type codes tie the base screen's active, inactive and archived sections to
        // ENV_REG, ENV_DT_PMT and ENV_IRR, matching queryActive, queryInactive and queryArchived.
        activeTypeName = "ENV_REG";
        inactiveTypeName = "ENV_DT_PMT";
        archivedTypeName = "ENV_IRR";
        // Per-section cap, default 10 when the preference is absent; reloadData shows how many
        // slots remain against it.
        bucketLimit = app.appPreferences.getInt("envelope_limit", 10);
        needsRefresh = true;
        addBucketDialogId = 427;
        bucketEditClass = EditEnvelopeActivity.class;
        upsellType = 2131821526;
        unlimitedMessageResId = R.string.enveditbu_unlimited_envelopes;
        findViewById(R.id.setup_budget_income_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EditEnvelopesActivity.this, ManageIncomeActivity.class));
            }
        });
        findViewById(R.id.setup_budget_available_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog 419 gets its text from onPrepareDialog, so it always reflects the latest
                // income and allocations.
                showDialog(419);
            }
        });
        findViewById(R.id.setup_budget_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button saveButton = (Button) findViewById(R.id.setup_budget_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSetupMode) {
                    // Setup cannot finish without at least one visible envelope; the cursor is
                    // closed on both paths.
                    Cursor envelopes = dbAdapter.envelopes.getVisibleEnvelopes(false);
                    if (envelopes == null || envelopes.getCount() == 0) {
                        app.showToast(R.string.enveditbu_validate_envelopes_exist);
                        if (envelopes != null) {
                            envelopes.close();
                        }
                        return;
                    }
                    envelopes.close();
                    // getRemainingBudget is computed even when income is null, but dialog 420 is
                    // only chosen when an income exists and allocations exceed it; otherwise the
                    // flow goes straight to dialog 421.
                    Long total = getIncomePerPeriod();
                    long remaining = getRemainingBudget();
                    // more allocated than the income covers
                    if (total != null && remaining < 0) {
                        showDialog(420);
                    } else {
                        showDialog(421);
                    }
                } else {
                    // Outside setup mode the button only closes the screen.
                    finish();
                }
            }
        });

        eebaImage = (ImageView) findViewById(R.id.setup_budget_eeba_image);
        View infoView = findViewById(R.id.setup_budget_buttons);
        infoView.setVisibility(View.VISIBLE);
        findViewById(R.id.setup_budget_info).setVisibility(View.VISIBLE);
    }

    @Override
    public final Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 419: {
                // title, message and icon are filled in by onPrepareDialog
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.enveditbu_dialog_income_zero_title).setMessage("").setIcon(2131230909).setNegativeButton(R.string.debtvu_dialog_negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder2.create();
            }
            case 420: {
                // Two exits: the negative button moves on to dialog 421 anyway, and the positive
                // button just closes, leaving the user on this screen to adjust envelopes.
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setTitle(R.string.enveditbu_dialog_under_buget_title).setMessage(R.string.enveditbu_dialog_under_buget_body).setIcon(2131230904).setNegativeButton(R.string.enveditbu_dialog_under_buget_negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                showDialog(421);
                            }
                        })
                        .setPositiveButton(R.string.enveditbu_dialog_under_buget_positive,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                return builder3.create();
            }
            case 421: {
                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                builder4.setTitle(R.string.enveditbu_dialog_over_buget_title)
                        .setMessage(R.string.enveditbu_dialog_over_buget_body)
                        .setIcon(2131230909)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Step 2 is stored before AddFunds opens, so if the screen is
                                // rebuilt, onStart still knows setup is waiting on funds.
                                SharedPreferences.Editor pe = app.appPreferences.edit();
                                pe.putInt("get_started_step", 2);
                                pe.commit();
                                addFundsShown = true;
                                // Launched with request code 1 so that onActivityResult can close
                                // this screen when AddFunds reports RESULT_OK.
                                startActivityForResult(new Intent(EditEnvelopesActivity.this, AddFunds.class), 1);
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The four lists are parallel, one entry per visible envelope in
                                // cursor order, and insertIncome receives them together.
                                final ArrayList<Integer> envelopeIds = new ArrayList<Integer>();
                                final ArrayList<Double> allocationAmounts = new ArrayList<Double>();
                                final ArrayList<Double> amountsSpecified = new ArrayList<Double>();
                                final ArrayList<String> tags = new ArrayList<String>();
                                Cursor envelopes = dbAdapter.envelopes.getVisibleEnvelopes(true);
                                if (envelopes != null) {
                                    for (int i = 0; i < envelopes.getCount(); i++) {
                                        envelopes.moveToPosition(i);
                                        int envIdIdx = envelopes.getColumnIndex("_id");
                                        int startAmtIdx = envelopes.getColumnIndex("start_amount");
                                        int envId = envelopes.getInt(envIdIdx);
                                        double startAmount = envelopes.getDouble(startAmtIdx);
                                        envelopeIds.add(envId);
                                        // Each allocation is stored as the negated start amount.
                                        // For envelopes of 240 and 100, the lists hold -240 and
                                        // -100, and transactionAmount below sums to -340.
                                        allocationAmounts.add(-startAmount);
                                        amountsSpecified.add(null);
                                        tags.add("refill");
                                    }
                                    envelopes.close();
                                }

                                // Stays -1 when accounts are not used, when the cursor is null or
                                // empty, or when reading the first row throws. The exception is
                                // only logged.
                                int accountId = -1;
                                if (app.useAccounts) {
                                    try {
                                        Cursor accounts = dbAdapter.accounts.getAssetAccounts(false);
                                        if (accounts != null) {
                                            if (accounts.moveToFirst()) {
                                                int idIdx = accounts.getColumnIndex("_id");
                                                accountId = accounts.getInt(idIdx);
                                            }
                                            accounts.close();
                                        }
                                    } catch (Exception e) {
                                        Log.d("EditEnvelopesActivity", e.getMessage());
                                    }
                                }

                                double transactionAmount = 0.0;
                                for (double amount : allocationAmounts) {
                                    transactionAmount += amount;
                                }
                                String period = app.appPreferences.getString("budget_period", "MON");
                                // The semi-monthly period (SeM) gets the plain description, while
                                // every other period gets the description filled in with its
                                // label.
                                String cleanedDesc = period.equals("SeM") ?
                                        getString(R.string.account_transaction_desc_start) :
                                        String.format(getString(R.string.account_transaction_desc_start_period),
                                                PeriodUtil.getLabel(EditEnvelopesActivity.this, period));
                                // The result is later parsed with the yyyy-MM-dd HH:mm:ss pattern,
                                // so normalizeDate must return that form or parseDateTime throws.
                                String today = Util.normalizeDate("", null, app.defaultPreferences.getString(getString(2131821184), "m/d"));
                                // The refill income for today, with its per-envelope allocations.
                                dbAdapter.transactions.insertIncome(transactionAmount, cleanedDesc, envelopeIds, allocationAmounts, amountsSpecified, tags, accountId, "", today, "", null, null);
                                for (int i = 0; i < envelopeIds.size(); i++) {
                                    // Subtracting the negative allocation adds the start amount
                                    // back: -240 becomes +240 added to that envelope's current
                                    // amount.
                                    dbAdapter.envelopes.addToCurrentAmount(envelopeIds.get(i), 0 - allocationAmounts.get(i));
                                }
                                if (!period.equals("SeM")) {
                                    // schedule the next refill at the start of the next budget period
                                    BudgetPeriod bp = BudgetPeriodFactory.createParsed(period, app.appPreferences.getString("budget_period_extra", "1"));
                                    String periodTag = PeriodUtil.getOffsetText(period);
                                    // Must match the form normalizeDate returned for today.
                                    DateTimeFormatter pullFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                                    DateTime dateTime = pullFormat.parseDateTime(today);
                                    int count = 0;
                                    // Starts from tomorrow and steps one day at a time until
                                    // bp.containsDate accepts the date; the search stops after 366
                                    // further days, so it cannot loop forever if no date
                                    // qualifies.
                                    dateTime = dateTime.plusDays(1);
                                    while (!bp.containsDate(dateTime) && count < 366) {
                                        dateTime = dateTime.plusDays(1);
                                        count++;
                                    }
                                    // A second income with the same amounts, dated at the found
                                    // date and marked PENDING with the period tag, so the next
                                    // refill is queued. SeM periods skip this step.
                                    dbAdapter.transactions.insertIncome(transactionAmount, cleanedDesc, envelopeIds, allocationAmounts, amountsSpecified, tags, accountId, "", pullFormat.print(new Instant(dateTime.getMillis())), "PENDING", periodTag, null);
                                }

                                dialog.cancel();
                                SharedPreferences.Editor pe = app.appPreferences.edit();
                                // Step 3 ends setup; the main screen is opened over a cleared
                                // stack and flagged as newly registered.
                                pe.putInt("get_started_step", 3);
                                pe.commit();
                                Intent intent = new Intent(EditEnvelopesActivity.this, MainScreenActivity.class);
                                intent.putExtra("newly_registered", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                return builder4.create();
            }
            default:
                // Dialog ids this class does not build are passed to the shared dialog builder.
                return dialogBuilder.createDialog(id, args);
        }
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        long remaining;
        AlertDialog alertDialog;

        switch (id) {
            case 419:
                alertDialog = (AlertDialog) dialog;
                // Four cases. With no income, the message shows -remaining, which equals the total
                // allocated; for example, allocations of 348 give remaining -348 and the text
                // shows 348. A positive remaining is shown as spare money, zero as fully
                // allocated, and a negative remaining gets the other icon.
                remaining = getRemainingBudget();
                Long incomeBudget = getIncomePerPeriod();
                String title, message;
                int icon = 2131230909;
                String envPeriod = app.appPreferences.getString("budget_period", "MON");

                if (incomeBudget == null) {
                    title = getString(R.string.enveditbu_dialog_income_undefined_title);
                    message = String.format(getString(R.string.enveditbu_dialog_income_undefined_body), decimalFormat.format(-remaining), PeriodUtil.getEditLabel(this, envPeriod));
                } else if (remaining > 0) {
                    title = String.format(getString(R.string.enveditbu_dialog_income_positive_title), decimalFormat.format(remaining));
                    message = String.format(getString(R.string.enveditbu_dialog_income_positive_body), decimalFormat.format(remaining), PeriodUtil.getEditLabel(this, envPeriod));
                } else if (remaining == 0) {
                    title = getString(R.string.enveditbu_dialog_income_zero_title);
                    message = getString(R.string.enveditbu_dialog_income_zero_body);
                } else {
                    title = getString(R.string.enveditbu_dialog_income_negative_title);
                    message = getString(R.string.enveditbu_dialog_income_negative_body);
                    icon = 2131230904;
                }

                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setIcon(icon);
                break;
            default:
                // Other ids keep the base preparation.
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Setup mode hides the upsell; normal mode hides the setup back and save holders and
        // refreshes the upsell instead.
        if (inSetupMode) {
            setTitle(R.string.setup_budget);
            upsellButton.setVisibility(View.GONE);
        } else {
            setTitle(R.string.title_activity_manage_budget);
            findViewById(R.id.setup_budget_back_holder).setVisibility(View.GONE);
            findViewById(R.id.setup_budget_save_holder).setVisibility(View.GONE);
            updateUpsell();
        }

        TextView tvIncome = (TextView) findViewById(R.id.setup_budget_income);
        String envPeriod = app.appPreferences.getString("budget_period", "MON");
        String envLabel = PeriodUtil.getDescription(this, envPeriod);
        Long incomeBudget = getIncomePerPeriod();
        // Shows --- when no income is defined, because getIncomePerPeriod then returns null.
        String income = incomeBudget != null ? decimalFormat.format(incomeBudget) : "---";
        tvIncome.setText(Html.fromHtml(String.format(getString(R.string.enveditbu_income_subtext), envLabel, income)));

        ThemeResolver themeResolver = new ThemeResolver(getTheme());
        int resourceId = themeResolver.resolveResourceId(R.attr.colorPrimary);
        TextView tvAvailable = (TextView) findViewById(R.id.setup_budget_available);
        View availableWrapper = findViewById(R.id.setup_budget_available_wrapper);
        long available = getRemainingBudget();

        // With an income, a non-negative remainder uses the theme's primary color and the like
        // image, and a deficit uses spending_color and the dislike image.
        if (incomeBudget != null) {
            tvAvailable.setText(Html.fromHtml(String.format(getString(R.string.enveditbu_available_subtext), decimalFormat.format(available))));
            if (available >= 0) {
                availableWrapper.setBackgroundColor(getResources().getColor(resourceId));
                eebaImage.setImageResource(R.drawable.eeba_like);
            } else {
                availableWrapper.setBackgroundColor(getResources().getColor(R.color.spending_color));
                eebaImage.setImageResource(R.drawable.eeba_dislike);
            }
        } else {
            // Without an income, the remainder is minus the total allocated, so it is negated to
            // show a positive allocated figure on the primary color.
            tvAvailable.setText(Html.fromHtml(String.format(getString(R.string.posneg_positive_description), decimalFormat.format(-available))));
            availableWrapper.setBackgroundColor(getResources().getColor(resourceId));
            eebaImage.setImageResource(R.drawable.eeba_like);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        int step = app.appPreferences.getInt("get_started_step", 3);
        // The funds screen opens once per activity instance while the step is 2; addFundsShown
        // keeps onResume cycles from reopening it.
        if (!addFundsShown && step == 2) {
            addFundsShown = true;
            startActivity(new Intent(this, AddFunds.class));
        }
        inSetupMode = step < 3;
        if (inSetupMode) {
            // create default envelopes, account and income on first setup
            Cursor envelopes = dbAdapter.envelopes.db.query("envelopes", Envelopes.columns,
                    "type NOT IN ('ENV_INC', 'ENV_NO_ENV')", null,
                    null, null, "local_weight");
            if (envelopes == null || envelopes.getCount() == 0) {
                // A fresh weight is fetched before each insert so that the defaults get distinct
                // positions; the irregular one takes its weight from the ANN group.
                int weight = dbAdapter.envelopes.getNextRegularWeight();
                dbAdapter.envelopes.insertEnvelope(UUID.randomUUID().toString(), getString(R.string.regular_envelope), 0.0, weight, 240.0, 0.0, "ENV_REG", "MON", "", true, weight, null, 0, 1, "", 1);
                weight = dbAdapter.envelopes.getNextRegularWeight();
                dbAdapter.envelopes.insertEnvelope(UUID.randomUUID().toString(), getString(R.string.debt_envelope), 0.0, weight, 100.0, 0.0, "ENV_REG", "MON", "", true, weight, null, 0, 1, "", 1);
                weight = dbAdapter.envelopes.getNextWeight("ANN");
                dbAdapter.envelopes.insertEnvelope(UUID.randomUUID().toString(), getString(R.string.irregular_envelope), 0.0, weight, 8.33, 100.0, "ENV_IRR", "ANN", "", true, weight, null, 0, 1, "", 1);
            }
            if (envelopes != null) {
                envelopes.close();
            }
            // Any account whose type is not START counts as existing; if there is none, a default
            // asset account is created and use_accounts is turned on.
            Cursor accounts = dbAdapter.accounts.db.query("accounts", Accounts.columns, "type != ?", new String[]{"START"}, null, null,
                    "name COLLATE NOCASE");
            if (accounts == null || accounts.getCount() == 0) {
                dbAdapter.accounts.insertAccount(UUID.randomUUID().toString(), getString(R.string.default_account), "ASSET", 0.0, 1, true, 0, "", 1);
                SharedPreferences.Editor pe = app.appPreferences.edit();
                pe.putBoolean("use_accounts", true);
                pe.commit();
            }
            if (accounts != null) {
                accounts.close();
            }

            Cursor income = dbAdapter.incomes.getIncomes(true);
            // With no income at all, a pending income of 500 is inserted, so getIncomePerPeriod no
            // longer returns null after setup.
            if (income == null || income.getCount() == 0) {
                dbAdapter.incomes.upsertPending(500.0, 0, 0);
            }
            if (income != null) {
                income.close();
            }
        }
    }

    @Override
    public final String getArchivedTitle() {
        if (archivedHeader != null) {
            archivedHeader.setContentDescription(getString(R.string.enveditbu_irregular_envelopes_description));
        }
        return String.format(getString(R.string.enveditbu_irregular_envelopes), archivedCursor.getCount());
    }

    @Override
    public final void reloadData() {
        // When the stored preference value is 30 or more, the remaining-slot subtexts are left as
        // they are.
        if (app.appPreferences.getInt(getString(2131821233), 11) >= 30) return;
        ((TextView) activeHeader.findViewById(R.id.edit_buckets_header_subtext)).setText(String.format(getString(R.string.edit_buckets_remaining),
                bucketLimit - activeCursor.getCount(), bucketLimit));
        ((TextView) archivedHeader.findViewById(R.id.edit_buckets_header_subtext)).setText(String.format(getString(R.string.edit_buckets_remaining),
                bucketLimit - archivedCursor.getCount(), bucketLimit));
    }

    @Override
    public final void loadBucketIcon(ImageView iv) {
        ThemeResolver themeResolver = new ThemeResolver(getTheme());
        // Setup mode shows an envelope icon, while normal mode shows the reorder handle.
        if (inSetupMode) {
            iv.setImageResource(themeResolver.resolveResourceId(R.attr.ic_envelope_secondary));
        } else {
            iv.setImageResource(themeResolver.resolveResourceId(R.attr.ic_reorder_button));
        }
    }

    @Override
    public final void setWeight(String uuid, int weight) {
        AbstractObject envelopes = dbAdapter.envelopes;
        ContentValues values = new ContentValues();
        // need_to_sync is raised with the new weight so the reorder is marked for syncing; rows
        // match by uuid, not _id.
        values.put("local_weight", Integer.valueOf(weight));
        values.put("need_to_sync", Integer.valueOf(1));
        envelopes.db.update("envelopes", values, "uuid = ? ", new String[]{uuid});
    }

    /**
     * Returns income per period minus everything allocated per period, truncated toward zero by
     * longValue. With an income of 1000, start amounts totaling 340 and irregular amounts of 8.33,
     * 1000 - 348.33 = 651.67 gives 651. With no income the result is minus the allocation. It
     * walks archivedCursor from before its first row, leaving the cursor past the last row.
     */
    public final long getRemainingBudget() {
        String durationString = app.appPreferences.getString("budget_period", "MON");
        String durationExtra = app.appPreferences.getString("budget_period_extra", "1");
        BudgetPeriod durationPeriod = BudgetPeriodFactory.createParsed(durationString, durationExtra);
        double totalDebt = 0;
        int idIdx, period_idx, period_extra_idx, annual_amount_idx, start_amount_idx;
        archivedCursor.moveToPosition(-1);
        idIdx = archivedCursor.getColumnIndex("_id");
        period_idx = archivedCursor.getColumnIndex("period");
        period_extra_idx = archivedCursor.getColumnIndex("period_extra");
        annual_amount_idx = archivedCursor.getColumnIndex("annual_amount");
        start_amount_idx = archivedCursor.getColumnIndex("start_amount");
        while (archivedCursor.moveToNext()) {
            double debt;
            String period = archivedCursor.getString(period_idx);
            String periodExtra = archivedCursor.getString(period_extra_idx);
            double annualAmount = archivedCursor.getDouble(annual_amount_idx);
            BudgetPeriod bp = BudgetPeriodFactory.createParsed(period, periodExtra);
            // Saving periods with a non-empty label compute their share from the annual amount,
            // the deposits since the next start date and the number of budget periods counted from
            // the saving start to now. OneTime envelopes add nothing, and every other irregular
            // envelope adds its start_amount.
            if (bp instanceof SavingPeriod && !TextUtils.isEmpty(((SavingPeriod) bp).label)) {
                SavingPeriod sp = (SavingPeriod) bp;
                int envelopeId = archivedCursor.getInt(idIdx);
                double deposits = dbAdapter.envelopes.getSpentBetween(envelopeId,
                        sp.getNextStartDate().toDate(), sp.getEndDate().toDate());
                int periods = durationPeriod.countMatches(new DateTime(), sp.getStartDate());
                Log.e("EditEnvelopesActivity", sp.getStartDate().toString() + " " + periods);
                debt = AmountPerPeriod.amountPerPeriod(annualAmount, deposits, periods);
            } else if (bp instanceof OneTime) {
                continue;
            } else {
                debt = archivedCursor.getDouble(start_amount_idx);
            }
            totalDebt += debt;
        }

        // Irregular amounts are added to the envelopes' total start amount in BigDecimal, so
        // summing the two does not add double rounding error before the final subtraction.
        BigDecimal allocatedBudget = BigDecimal.valueOf(dbAdapter.envelopes.getTotalStartAmount());
        BigDecimal debtAmount = BigDecimal.valueOf(totalDebt);
        BigDecimal totalAllocated = allocatedBudget.add(debtAmount);
        Long income = getIncomePerPeriod();
        Long remaining;
        if (income != null) {
            remaining = BigDecimal.valueOf(income).subtract(totalAllocated).longValue();
        } else {
            // A null income is treated as zero, so the caller still receives a number; callers
            // check getIncomePerPeriod separately to tell this case apart.
            remaining = BigDecimal.ZERO.subtract(totalAllocated).longValue();
        }

        return remaining;
    }

    /**
     * Converts each income to a yearly amount, adds them up, then divides by the number of budget periods per year.
     *
     * @return income per budget period, or null when no income is defined
     */
    public final Long getIncomePerPeriod() {
        // The cursor is fresh, so moveToNext starts from the first row.
        Cursor incomes = dbAdapter.incomes.getIncomes(false);
        Double incomePerYear = null;
        // An empty or null cursor leaves the total null. A non-empty cursor starts at 0.0, so
        // incomes whose frequency codes are all unknown give 0 rather than null.
        if (incomes != null && incomes.getCount() > 0) {
            incomePerYear = 0.0;
            while (incomes.moveToNext()) {
                int frequencyIdx = incomes.getColumnIndex("period");
                double amount = incomes.getDouble(incomes.getColumnIndex("amount"));
                int frequency = incomes.getInt(frequencyIdx);
                // Frequency codes map to payments per year: 0 is 12, 1 is 52, 2 is 24 and 3 is 26;
                // any other code adds nothing. For example, 500 at code 0 gives 6000 a year.
                if (frequency == 0) {
                    incomePerYear += amount * 12;
                } else if (frequency == 1) {
                    incomePerYear += amount * 52;
                } else if (frequency == 2) {
                    incomePerYear += amount * 24;
                } else if (frequency == 3) {
                    incomePerYear += amount * 26;
                }
            }
        }
        if (incomes != null) {
            incomes.close();
        }
        Long result;
        if (incomePerYear != null) {
            String budgetPeriod = app.appPreferences.getString("budget_period", "MON");
            BigDecimal incomeBigDecimal = BigDecimal.valueOf(incomePerYear);
            BigDecimal periodsPerYear = BigDecimal.valueOf(PeriodUtil.getPeriodsPerYear(budgetPeriod));
            // Rounded to whole units, with halves going up. 6000 over 12 periods gives 500, and
            // 6000 over 26 gives 230.77, which rounds to 231.
            BigDecimal incomePerPeriod = incomeBigDecimal.divide(periodsPerYear,
                    0, BigDecimal.ROUND_HALF_UP);
            result = incomePerPeriod.longValue();
        } else {
            result = null;
        }
        return result;
    }
}

/*
 * Renders one envelope row in a list. onFinishInflate finds the child views by id and sizes them.
 * bindBudgetItem fills in the name, the amounts, the segmented FancyProgressBar and an optional
 * start-date line, and bindEnvelope picks the face image and the guidance message for the selected
 * row. Double amounts are turned into two-decimal BigDecimal values before any comparison, so
 * every branch works in rounded cents. Both bind methods write into the public view fields, which
 * stay null until onFinishInflate has run, so it must come first.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltario.envelopes.R;
import com.soltario.envelopes.db.Period.BudgetPeriod;
import com.soltario.envelopes.db.Period.BudgetPeriodFactory;
import com.soltario.envelopes.db.Period.SavingPeriod;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.util.AheadBehind;
import com.soltario.util.LocaleUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EnvelopeItemView extends LinearLayout {
    public TextView nameView;
    public TextView amountView;
    public FancyProgressBar progressBar;
    /**
     * Currency formatter used for every amount written into the amount, budget and message views.
     */
    public final DecimalFormat decimalFormat = LocaleUtil.getCurrencyFormat(getContext());
    public TextView budgetView;
    public TextView dueDateView;
    public TableRow progressRow;
    public TableRow selectedInfoRow;
    public TextView messageView;
    public ImageView faceView;


    public EnvelopeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns x as a whole percent of total, keeping the sign of x. A zero total is never used as
     * a divisor: it maps to 100, -100 or 0 by the sign of x alone. Otherwise the quotient keeps
     * the dividend's scale, so 100.00 of 300.00 gives 10000.00 / 300.00 = 33.33, which intValue
     * truncates to 33. The result can pass 100 or -100 when x lies outside total.
     */
    public static int percentOf(BigDecimal total, BigDecimal x) {
        if (total.compareTo(BigDecimal.ZERO) == 0) {
            if (x.compareTo(BigDecimal.ZERO) > 0) {
                return 100;
            } else if (x.compareTo(BigDecimal.ZERO) < 0) {
                return -100;
            } else {
                return 0;
            }
        }
        return x.multiply(BigDecimal.valueOf(100)).divide(total, BigDecimal.ROUND_HALF_UP).intValue();
    }

    /**
     * Turns the AheadBehind periodStart and periodEnd values into a rounded percent.
     * bindBudgetItem uses it as the today-marker position and bindEnvelope uses it as the on-time
     * target. With 10 and 30 it returns 33. For "ANN" the share is counted from the other end,
     * giving 100 - 33.33, which rounds to 67.
     */
    public static int progressPercent(final AheadBehind ahead, String periodType) {
        double progress;
       int onToday = ahead.periodStart;
        int periodLength = ahead.periodEnd;
       if("ANN".equals(periodType)) {
           progress = 100.0 - 100.0 * onToday / periodLength;
           return (int) Math.round(progress);
       }
        progress = 100.0 * onToday / periodLength;
        return (int) Math.round(progress);
    }


    /**
     * Chooses one of three sad faces by fill, in bands above 66, above 33, and the rest. It is
     * used when the balance trails the time-based target.
     */
    private void setMoodOverBudget(int fillPercent) {
        if (fillPercent > 66) {
            faceView.setImageResource(R.drawable.eeba_sad_3);
        } else if (fillPercent > 33) {
            faceView.setImageResource(R.drawable.eeba_sad_2);
        } else {
            faceView.setImageResource(R.drawable.eeba_sad_1);
        }
    }

    /**
     * Uses the same three bands as setMoodOverBudget, with happy faces, for a balance on or ahead
     * of the target.
     */
    private void setMoodUnderBudget(int fillPercent) {
        if (fillPercent > 66) {
            faceView.setImageResource(R.drawable.eeba_happy_3);
        } else if (fillPercent > 33) {
            faceView.setImageResource(R.drawable.eeba_happy_2);
        } else {
            faceView.setImageResource(R.drawable.eeba_happy_1);
        }
    }

    /**
     * Tiles the card bitmap across the row only for "OTG" when the second amount has reached a
     * positive first amount, for example 120 of 100. Otherwise it leaves the background untouched.
     * Both Doubles are unboxed, so null throws.
     */
    public final void applyTiledBackground(String periodType, Double allocatedAmount, Double currentAmount) {
        if ("OTG".equals(periodType)) {
            if (currentAmount >= allocatedAmount && allocatedAmount > 0) {
                BitmapDrawable tiledDrawable = new BitmapDrawable(
                        getResources(),
                        BitmapFactory.decodeResource(getResources(), R.drawable.bg_gallery_card));
                tiledDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                setBackgroundDrawable(tiledDrawable);
            }
        }
    }

    /**
     * Sets the face and message for a selected envelope, then shows the info row. The four Doubles
     * are unboxed and rounded half up to cents, so none may be null. "ENV_IRR" envelopes are
     * judged against the allocation and h1/h2, and are split on whether the period is "OTG".
     * Income and no-envelope types only get a neutral face. Every other type is compared with the
     * prorated share of the allocation for the elapsed part of the period.
     */
    public final void bindEnvelope(String envelopeType, String periodType, String dueDate, Double amount, Double balance, Double hIncome, Double hTransfers) {
        BigDecimal allocated = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
        BigDecimal current = new BigDecimal(balance).setScale(2, RoundingMode.HALF_UP);
        BigDecimal h1 = new BigDecimal(hIncome).setScale(2, RoundingMode.HALF_UP);
        BigDecimal h2 = new BigDecimal(hTransfers).setScale(2, RoundingMode.HALF_UP);

        BigDecimal prorated;
        if ("ENV_IRR".equals(envelopeType)) {
            if ("OTG".equals(periodType)) {
                if (current.compareTo(BigDecimal.ZERO) < 0) {
                    faceView.setImageResource(R.drawable.eeba_deadagain);
                    messageView.setText(getContext().getString(R.string.overdrawn));
                } else if (current.compareTo(BigDecimal.ZERO) == 0 && BigDecimal.ZERO.compareTo(h1) == 0) {
                    faceView.setImageResource(R.drawable.eeba_sad_1);
                    String message;
                    if (!TextUtils.isEmpty(dueDate)) {
                        if (allocated.compareTo(h1) > 0) {
                            message = String.format(getContext().getString(R.string.message_round_up_status), decimalFormat.format(allocated.subtract(h1)));
                        } else {
                            message = getContext().getString(R.string.message_full_status);
                        }
                    } else {
                        message = getContext().getString(R.string.message_full_status_early);
                    }
                    messageView.setText(message);
                } else {
                    // The due date is parsed as the start of that day, so the day itself already
                    // counts as passed. If h1 is still short of the allocation, the round-up
                    // message wins. The row is made visible here because the return skips the
                    // shared last line.
                    if (!TextUtils.isEmpty(dueDate)) {
                        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                        DateTime date = dateFormatter.parseDateTime(dueDate);
                        if (date.getMillis() < (new DateTime()).getMillis()) {
                            if (h1.compareTo(allocated) < 0) {
                                faceView.setImageResource(R.drawable.eeba_happy_1);
                                String message = String.format(getContext().getString(R.string.message_round_up_status), decimalFormat.format(allocated.subtract(h1)));
                                messageView.setText(message);
                                selectedInfoRow.setVisibility(VISIBLE);
                                return;
                            }
                        }
                    }
                    // A zero allocation is handled first, so the later setFaceForRatio calls never
                    // divide by zero.
                    if (allocated.compareTo(BigDecimal.ZERO) == 0) {
                        faceView.setImageResource(R.drawable.eeba_happy_0);
                        String msg = String.format(getContext().getString(R.string.message_neg_roll), decimalFormat.format(h1), decimalFormat.format(h2));
                        messageView.setText(msg);
                    } else if (!TextUtils.isEmpty(dueDate) && h1.compareTo(allocated) < 0) {
                        String format = getContext().getString(R.string.message_round_up_status_early);
                        messageView.setText(String.format(format, decimalFormat.format(allocated.subtract(h1))));
                        setFaceForRatio(allocated, current);
                    } else if (h1.compareTo(allocated) >= 0) {
                        String neg_roll = String.format(getContext().getString(R.string.message_projected_neg_roll), decimalFormat.format(h1), decimalFormat.format(h2));
                        messageView.setText(neg_roll);
                        faceView.setImageResource(R.drawable.eeba_deadpool);
                        applyTiledBackground("OTG", allocated.doubleValue(), current.doubleValue());
                    } else {
                        String neg_roll;
                        if (allocated.compareTo(h1) > 0) {
                            neg_roll = String.format(getContext().getString(R.string.message_projected_round_up_status), decimalFormat.format(allocated.subtract(h1)));
                        } else {
                            neg_roll = String.format(getContext().getString(R.string.message_projected_status), decimalFormat.format(h1), decimalFormat.format(h2));
                        }
                        messageView.setText(neg_roll);
                        setFaceForRatio(allocated, current);
                    }
                }
            } else {
                // Other irregular periods get the same overdrawn and zero-allocation checks, then
                // split into a zero balance and a positive balance.
                if (current.compareTo(BigDecimal.ZERO) < 0) {
                    messageView.setText(getContext().getString(R.string.overdrawn));
                    faceView.setImageResource(R.drawable.eeba_deadagain);
                } else if (allocated.compareTo(BigDecimal.ZERO) == 0) {
                    faceView.setImageResource(R.drawable.eeba_happy_0);
                    if (TextUtils.isEmpty(dueDate)) {
                        messageView.setText(String.format(getContext().getString(R.string.messaage_zero_budget), decimalFormat.format(h1), decimalFormat.format(h2)));
                    } else {
                        messageView.setText(String.format(getContext().getString(R.string.message_zero_budget_upcoming), decimalFormat.format(h1)));
                    }
                } else if (current.compareTo(BigDecimal.ZERO) == 0) {
                    // A strictly larger h1 counts as covered. An equal h1 takes the round-up
                    // branch and shows a gap of 0.00.
                    if (allocated.compareTo(h1) < 0) {
                        faceView.setImageResource(R.drawable.eeba_happy_0);
                        if (TextUtils.isEmpty(dueDate)) {
                            String message = String.format(getContext().getString(R.string.message_zero_savings), decimalFormat.format(h1), decimalFormat.format(h2));
                            messageView.setText(message);
                        } else {
                            messageView.setText(String.format(getContext().getString(R.string.message_zero_savings_dated), decimalFormat.format(h1)));
                        }
                    } else {
                        faceView.setImageResource(R.drawable.eeba_sad_1);
                        String msg = getContext().getString(R.string.message_savings_round_up_status);
                        messageView.setText(String.format(msg, decimalFormat.format(allocated.subtract(h1))));
                    }
                } else {
                    // The quotient keeps current's two decimals, so 74.99 of 100.00 rounds to 0.75
                    // and already gets happy_3.
                    BigDecimal ratio = current.divide(allocated, BigDecimal.ROUND_HALF_UP);
                    if (ratio.compareTo(BigDecimal.valueOf(0.75)) >= 0) {
                        faceView.setImageResource(R.drawable.eeba_happy_3);
                    } else if (ratio.compareTo(BigDecimal.valueOf(0.5)) >= 0) {
                        faceView.setImageResource(R.drawable.eeba_happy_2);
                    } else {
                        faceView.setImageResource(R.drawable.eeba_happy_1);
                    }
                    String messge;
                    if (h1.compareTo(allocated) >= 0) {
                        if (TextUtils.isEmpty(dueDate)) {
                            messge = String.format(getContext().getString(R.string.message_zero_savings), decimalFormat.format(h1), decimalFormat.format(h2));
                        } else {
                            messge = String.format(getContext().getString(R.string.message_zero_savings_dated), decimalFormat.format(h1));
                        }
                    } else {
                        messge = String.format(getContext().getString(R.string.message_savings_round_up_status), decimalFormat.format(allocated.subtract(h1)));
                    }
                    messageView.setText(messge);
                }
            }
        } else if ("ENV_INC".equals(envelopeType) || "ENV_NO_ENV".equals(envelopeType)) {
            // Show a happy face but we don't need to provide guidance
            faceView.setImageResource(R.drawable.eeba_happy_0);
        } else {
            AheadBehind ahead = new AheadBehind(periodType, dueDate, amount);
            // Allocation times periodStart over periodEnd, kept in cents. For example, 300.00 with
            // 10 and 30 gives 3000.00 / 30 = 100.00.
            prorated = allocated.multiply(BigDecimal.valueOf(ahead.periodStart)).divide(BigDecimal.valueOf(ahead.periodEnd), BigDecimal.ROUND_HALF_UP).setScale(2, RoundingMode.HALF_UP);
            int onTimeProgress = progressPercent(ahead, periodType);
            int fillPercent = percentOf(allocated, current);
            // The overdrawn and empty cases are settled first, so the percent comparison only sees
            // positive balances.
            if (current.compareTo(BigDecimal.ZERO) < 0) {
                faceView.setImageResource(R.drawable.eeba_deadagain);
                messageView.setText(getContext().getString(R.string.overdrawn));
            } else if (current.compareTo(BigDecimal.ZERO) == 0) {
                faceView.setImageResource(R.drawable.eeba_xeyes);
                messageView.setText(getContext().getString(R.string.message_zero));
            } else if (fillPercent < onTimeProgress) {
                setMoodOverBudget(fillPercent);
                BigDecimal amountBehindBudget = prorated.subtract(current);
                // The 4 here is the rounding mode ROUND_HALF_UP, not a scale, so the quotient
                // keeps the dividend's two decimals. Days behind are the amount times the period
                // length over the allocation: 15.00 behind on 300.00 over 30 days gives 1.50
                // days, rounded up to 2. No rounded daily figure is ever a divisor.
                BigDecimal daysBehind = amountBehindBudget.multiply(BigDecimal.valueOf(ahead.periodEnd)).divide(allocated, 4);
                int nDaysBehind = daysBehind.setScale(0, RoundingMode.CEILING).intValue();
                String daysBehindStr = getContext().getResources().getQuantityString(R.plurals.day, nDaysBehind);
                String daysBehingFormatted = String.format(daysBehindStr, nDaysBehind);
                BigDecimal amountBehind = prorated.subtract(current);
                String formatString = getContext().getString(R.string.message_behind);
                messageView.setText(String.format(formatString, decimalFormat.format(amountBehind),daysBehingFormatted));
            } else if (fillPercent == onTimeProgress) {
                setMoodUnderBudget(fillPercent);
                messageView.setText(getContext().getString(R.string.message_ok));
            } else { //underbudget
                setMoodUnderBudget(fillPercent);
                // The amount ahead is shown against the prorated figure: 120.00 against 100.00
                // shows 20.00.
                BigDecimal amountAheadBudget = current.subtract(prorated);
                String formatString = getContext().getString(R.string.message_ahead);
                messageView.setText(String.format(formatString, decimalFormat.format(amountAheadBudget)));
            }
        }
        selectedInfoRow.setVisibility(VISIBLE);
    }

    /**
     * The allocation must be nonzero, since BigDecimal division by zero throws
     * ArithmeticException. The thresholds are compared at current's cent precision.
     */
    public final void setFaceForRatio(BigDecimal allocated, BigDecimal current) {
        BigDecimal ratio = current.divide(allocated, BigDecimal.ROUND_HALF_UP);
        if (ratio.compareTo(BigDecimal.valueOf(0.75)) >= 0) {
            faceView.setImageResource(R.drawable.eeba_happy_3);
        } else if (ratio.compareTo(BigDecimal.valueOf(0.5)) >= 0) {
            faceView.setImageResource(R.drawable.eeba_happy_2);
        } else {
            faceView.setImageResource(R.drawable.eeba_happy_1);
        }
    }


    /**
     * The budget comes from AheadBehind.amount, and the bar shows remaining as a percent of it.
     * Overspending therefore gives a negative percent, which FancyProgressBar draws in red from
     * the right.
     */
    public final void bindBudgetItem(String name, String budgetPeriodType, final String periodValue, String budgetPeriodValue, Double balance, Double remaining) {
        nameView.setText(name);
        AheadBehind ahead = new AheadBehind(periodValue, budgetPeriodValue, balance);
        BigDecimal budget = BigDecimal.valueOf(ahead.amount).setScale(2, RoundingMode.HALF_UP);
        BigDecimal remainingBudget = BigDecimal.valueOf(remaining).setScale(2, RoundingMode.HALF_UP);
        // The marker flag does not invalidate the bar. It is set before setProgress and setToday,
        // whose invalidate calls bring the redraw that reads it.
        boolean showTodayMarker = ahead.isRecurring && budget.compareTo(BigDecimal.ZERO) != 0;
        progressBar.setDisplayTodayMarker(showTodayMarker);
        progressBar.setProgress(percentOf(budget, remainingBudget));
        final int progressPercent = progressPercent(ahead, periodValue);
        progressBar.setToday(progressPercent);
        amountView.setText(decimalFormat.format(remainingBudget));
        budgetView.setText(decimalFormat.format(budget));

        // Only saving periods with a non-empty label write the start-date line.
        BudgetPeriod budgetPeriod = BudgetPeriodFactory.createParsed(periodValue, budgetPeriodValue);
        if (budgetPeriod instanceof SavingPeriod) {
            if (!TextUtils.isEmpty(((SavingPeriod) budgetPeriod).label)) {
                String startDateFormat = getContext().getString(R.string.start_date);
                dueDateView.setText(String.format(startDateFormat, DateTimeFormat.forPattern("MMM d, Y").print(((SavingPeriod) budgetPeriod).getStartDate())));
            }
        }
        // balance and remaining fill the allocated and current slots, so an "OTG" row tiles once
        // remaining reaches a positive balance.
        applyTiledBackground(periodValue, balance, remaining);

        if ("ENV_INC".equals(budgetPeriodType) ||
                "ENV_NO_ENV".equals(budgetPeriodType)) {
            // INVISIBLE hides the bar but keeps its space in the layout.
            progressRow.setVisibility(INVISIBLE);
        } else {
            progressRow.setVisibility(VISIBLE);
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // Widths are given in dp and scaled by density, so 200 becomes 400 pixels at density 2.
        // Colors come from theme attributes: the list text color for name and amount, the helper
        // color for the secondary lines.
        float d = getContext().getResources().getDisplayMetrics().density;
        ThemeResolver themeResolver = new ThemeResolver(getContext().getTheme());
        int textColor = themeResolver.resolveData(R.attr.listItemTextColor);
        int messageTextColor = themeResolver.resolveData(R.attr.defaultHelperTextColor);
        nameView=(TextView) findViewById(R.id.envelope_item_name);
        nameView.setWidth((int) (d * 200));
        nameView.setTextColor(textColor);
        amountView=(TextView) findViewById(R.id.envelope_item_amount);
        amountView.setWidth((int) (d * 95));
        amountView.setTextColor(textColor);
        progressRow=(TableRow) findViewById(R.id.envelope_item_progress_row);
        progressBar = (FancyProgressBar) findViewById(R.id.envelope_item_progress);
        budgetView = (TextView) findViewById(R.id.envelope_item_budget);
        budgetView.setWidth((int) (d * 95));
        budgetView.setTextColor(messageTextColor);
        selectedInfoRow = (TableRow) findViewById(R.id.envelope_item_selected_info);
        messageView = (TextView) findViewById(R.id.envelope_item_message);
        messageView.setWidth((int) (d * 200));
        messageView.setTextColor(messageTextColor);

        dueDateView = (TextView) findViewById(R.id.envelope_item_due_date);
        dueDateView.setWidth((int) (d * 200));
        dueDateView.setTextColor(messageTextColor);

        faceView = (ImageView) findViewById(R.id.envelope_item_face);
    }


}

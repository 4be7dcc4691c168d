/*
 * Builds DecimalFormat objects from the number settings stored in the EnvelopesPreferences file:
 * decimal places, default 2, and decimal separator, default a period. The grouping separator is
 * whichever of period and comma the decimal separator is not. The currency and signed formats are
 * built once and cached in static fields, while the plain and rounded formats are rebuilt on every
 * call.
 */
package com.soltario.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public abstract class LocaleUtil {

	/**
	 * Filled on the first getCurrencyFormat or getSignedFormat call and returned afterwards;
	 * nothing in this class clears them, so later preference changes are not picked up.
	 */
	public static DecimalFormat currencyFormat = null;
	public static DecimalFormat signedFormat = null;

	public static void applyLocaleFormat(DecimalFormat df, Context ctx, String positivePrefix, String negativePrefix) {
        SharedPreferences prefs = ctx.getSharedPreferences("EnvelopesPreferences", 0);
        int decimalPlaces = prefs.getInt(ctx.getString(R.string.pk_num_decimal), 2);
        String decimalSeparator = prefs.getString(ctx.getString(R.string.pk_decimal_separator), ".");
        String thousandsSeparator;
        // Any separator other than a period gets a period for grouping, so with a stored comma and
        // two places 1234.5 formats as 1.234,50.
        if (".".equals(decimalSeparator)) {
            thousandsSeparator = ",";
        } else {
            thousandsSeparator = ".";
        }
        df.setMinimumFractionDigits(decimalPlaces);
        df.setMaximumFractionDigits(decimalPlaces);
        df.setMinimumIntegerDigits(1);

        // getDecimalFormatSymbols hands back a copy, so the changed symbols take effect only after
        // setDecimalFormatSymbols.
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(decimalSeparator.charAt(0));
        dfs.setGroupingSeparator(thousandsSeparator.charAt(0));
        df.setDecimalFormatSymbols(dfs);

        df.setPositivePrefix(positivePrefix);
        df.setPositiveSuffix("");
        df.setNegativePrefix(negativePrefix);
        df.setNegativeSuffix("");
	}

    /**
     * Uses the same settings as applyLocaleFormat, but turns grouping off and keeps the default
     * prefixes, so 1234.5 with a comma separator prints as 1234,50.
     */
    public static DecimalFormat createPlainFormat(Context ctx) {
        DecimalFormat df = new DecimalFormat();
        SharedPreferences prefs = ctx.getSharedPreferences("EnvelopesPreferences", 0);
        int decimalPlaces = prefs.getInt(ctx.getString(R.string.pk_num_decimal), 2);
        String decimalSeparator = prefs.getString(ctx.getString(R.string.pk_decimal_separator), ".");
        String thousandsSeparator;
        if (".".equals(decimalSeparator)) {
            thousandsSeparator = ",";
        } else {
            thousandsSeparator = ".";
        }
        df.setMinimumFractionDigits(decimalPlaces);
        df.setMaximumFractionDigits(decimalPlaces);
        df.setMinimumIntegerDigits(1);

        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(decimalSeparator.charAt(0));
        dfs.setGroupingSeparator(thousandsSeparator.charAt(0));
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df;
    }

	public static DecimalFormat getSignedFormat(Context ctx) {
		if (signedFormat == null) {
			DecimalFormat df = new DecimalFormat();
			// Positive values get a leading plus sign.
			applyLocaleFormat(df, ctx, "+", "");
			signedFormat = df;
		}
		return signedFormat;
	}

	public static DecimalFormat getCurrencyFormat(Context ctx) {
		if (currencyFormat == null) {
			DecimalFormat df = new DecimalFormat();
			applyLocaleFormat(df, ctx, "", "-");
			currencyFormat = df;
		}
		return currencyFormat;
	}

	/**
	 * No decimals, values are rounded half up
	 */
	public static DecimalRoundUpFormat getRoundedFormat(Context ctx) {
        // Returns a fresh instance on each call; the fraction digits set by applyLocaleFormat are
        // overridden to zero afterwards.
        DecimalRoundUpFormat rounded = new DecimalRoundUpFormat();
        applyLocaleFormat(rounded, ctx, "", "-");
        rounded.setMinimumFractionDigits(0);
        rounded.setMaximumFractionDigits(0);
		return rounded;
	}

    public static LocaleDigitsKeyListener createDigitsKeyListener(EEBAActivity context) {
        SharedPreferences prefs = context.getSharedPreferences("EnvelopesPreferences", 0);
        String my_decimal_separator = prefs.getString(context.getString(R.string.pk_decimal_separator), ".");
        char decimalSeparator = my_decimal_separator.charAt(0);
        LocaleDigitsKeyListener ret = new LocaleDigitsKeyListener();
        ret.sign = true;
        ret.decimal = true;
        ret.decimalSeparator = decimalSeparator;
        // replace is the shared array inside acceptedSets, not a copy, so writing its last slot
        // changes that table for every listener that uses it.
        char[] replace = LocaleDigitsKeyListener.acceptedSets[3];
        ret.accepted = replace;
        // the last accepted character is the decimal separator
        ret.accepted[ret.accepted.length-1] = decimalSeparator;
        return ret;
    }

}

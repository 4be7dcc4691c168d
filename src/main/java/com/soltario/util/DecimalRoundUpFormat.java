/*
 * A DecimalFormat that rounds doubles to the nearest whole number with Math.round before
 * formatting, so 2.5 prints as 3 and -2.5 as -2, while longs format unchanged.
 */
package com.soltario.util;

import java.text.DecimalFormat;
import java.text.FieldPosition;

public class DecimalRoundUpFormat extends DecimalFormat {
	@Override
	public final StringBuffer format(final long arg0, final StringBuffer arg1,
			final FieldPosition arg2) {
		return super.format(arg0, arg1, arg2);
	}
	@Override
	public final StringBuffer format(final double arg0, final StringBuffer arg1,
			final FieldPosition arg2) {
		return super.format((double) Math.round(arg0), arg1, arg2);
	}

}

/*
 * Computes how much must be set aside per period to reach a target, rounded half up to two
 * decimals.
 */
package com.soltario.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class AmountPerPeriod {
    public static double amountPerPeriod(final double target, final double current, int num_periods) {
        // Example: target 100, current 40 and three periods give 20.0; a current above the target
        // gives 0, and zero or negative periods count as one.
        double deficit = Math.max(0, target -  current);
        deficit = deficit / Math.max(1, num_periods);
        BigDecimal ret = new BigDecimal(deficit);
        ret = ret.setScale(2, RoundingMode.HALF_UP);
        return ret.doubleValue();
    }
}

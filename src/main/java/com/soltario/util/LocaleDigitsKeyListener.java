package com.soltario.util;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Digits key listener for amounts whose decimal separator follows the app's setting (see
 * LocaleUtil.createDigitsKeyListener): digits, a leading minus sign when sign is set, and one
 * decimal separator when decimal is set.
 */
public class LocaleDigitsKeyListener extends NumberKeyListener {
    /** Digits; with sign; with decimal point; with both. A decimal point comes last in its set. */
    public static final char[][] acceptedSets = {
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' },
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' },
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.' },
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '.' },
    };

    public boolean sign;
    public boolean decimal;
    public char decimalSeparator = '.';
    public char[] accepted = acceptedSets[0];

    @Override
    protected char[] getAcceptedChars() {
        return accepted;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | (sign ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
                | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
    }

    /** Drops a sign that would not lead the text and a second decimal separator. */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
        if (filtered != null) {
            source = filtered;
            start = 0;
            end = filtered.length();
        }
        String rest = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
        boolean hasSeparator = rest.indexOf(decimalSeparator) >= 0;
        StringBuilder out = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '-' && (dstart > 0 || out.length() > 0 || rest.startsWith("-"))) {
                continue;
            }
            if (c == decimalSeparator && decimal) {
                if (hasSeparator) {
                    continue;
                }
                hasSeparator = true;
            }
            out.append(c);
        }
        return out.length() == end - start && filtered == null ? null : out;
    }
}

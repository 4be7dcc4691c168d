package com.soltario.util;

import android.widget.EditText;

import com.soltario.envelopes.R;

import java.util.regex.Pattern;

public abstract class Validate {
    /**
     * Returns false only when the text is empty after trimming; the color is left unchanged.
     */
    public static boolean checkNotEmpty(EditText editText) {
        boolean result = true;
        String text = editText.getText().toString().trim();
        // length 0 means there is no text
        if (text.length() == 0) {
            result = false;
            // A whitespace-only field is cleared by writing back the trimmed, empty text.
            editText.setText(text);
        }

        return result;
    }

    /**
     * Check a required field that must match the pattern from the resources.
     * It must be non-null and not all whitespace.
     *
     * @param editText The EditText to validate
     *
     * @return true if the check passes, false if not
     */
    public static boolean checkPattern(EditText editText) {
        String pattern = editText.getResources().getString(R.string.email_pattern);
        String text = editText.getText().toString().trim();
        boolean result = true;

        result = checkNotEmpty(editText);

        // set black text
        editText.setTextColor(0xFF000000);

        // The pattern must match the whole trimmed text, and is only tried when the field is not
        // empty.
        if (result == true && !Pattern.matches(pattern, text)) {
            // set red text
            editText.setTextColor(0xFFFF0000);

            result = false;
        }

        return result;
    }
}

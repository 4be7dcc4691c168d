package com.soltario.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The protocol's Base64: the UTF-8 text of a JSON payload, on one line. */
public final class Base64Coder {
    private Base64Coder() {
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

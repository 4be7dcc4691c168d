package com.google.android.gms.internal.base;

import android.os.Build;

/**
 * The value is 0 below API 31, where that flag does not exist.
 */
public abstract class zan {
    // PendingIntent.FLAG_MUTABLE on API 31 and later
    public static final int a = (Build.VERSION.SDK_INT >= 31 ? 33554432 : 0);
}

package com.google.android.gms.internal.base;

import com.google.android.gms.common.Feature;

/**
 * Declares two client telemetry Feature constants and the array c, which lists CLIENT_TELEMETRY
 * first.
 */
public abstract class zad {
    public static final Feature b = new Feature("CLIENT_NOTIFICATION_TELEMETRY", -1, 1, true);
    public static final Feature a = new Feature("CLIENT_TELEMETRY", -1, 1, true);
    public static final Feature[] c = {a, b};
}

/*
 * Base state shared by sync objects: the database adapter, the app's private
 * "EnvelopesPreferences" store, the sync helper, a raw list of pending items, and posted and
 * synced counters for subclasses to update.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltario.envelopes.db.EnvelopesDbAdapter;

import java.util.ArrayList;

abstract public class AbstractSyncObject {
    public final EnvelopesDbAdapter dbAdapter;
    public final ArrayList pendingItems = new ArrayList();
    public final SharedPreferences preferences;
    public final Context context;
    /**
     * Both counters start at zero for each instance, and nothing here resets them.
     */
    public int postedCount = 0, syncedCount = 0;
    public final SyncHelper syncHelper;

    public AbstractSyncObject(Context ctx, EnvelopesDbAdapter adapter, SyncHelper helper) {
        super();
        dbAdapter = adapter;
        context = ctx;
        preferences = ctx.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
        syncHelper = helper;
    }

    public enum SyncStatus {MORE_TO_GO, NO_MORE, ERROR};
    public enum PostStatus {NO_TRANSACTIONS, POSTED};

}

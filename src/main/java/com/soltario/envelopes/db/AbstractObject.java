/*
 * Base for table wrappers. The constructor registers each instance in its adapter's
 * abstractObjects, and db is not set here, so it must be assigned before hasRows or deleteAll run.
 */
package com.soltario.envelopes.db;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractObject {

    public SQLiteDatabase db;
    public final EnvelopesDbAdapter adapter;

    public AbstractObject(EnvelopesDbAdapter adapter) {
        this.adapter = adapter;
        adapter.abstractObjects.add(this);
    }

    public abstract boolean hasRows();

    public abstract int deleteAll();
}

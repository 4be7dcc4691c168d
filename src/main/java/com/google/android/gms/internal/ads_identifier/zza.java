/*
 * Base for a client-side binder proxy that holds the remote IBinder, returns it from asBinder, and
 * sends each call through c, which hands back the reply parcel.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zza implements IInterface {
    public final IBinder b;

    public zza(IBinder iBinder) {
        this.b = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.b;
    }

    // Sends the call and returns the reply; the request parcel is always recycled
    public final Parcel c(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.b.transact(i, parcel, obtain, 0);
            // readException rethrows any exception the remote side wrote, and a runtime one
            // recycles the reply before propagating.
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}

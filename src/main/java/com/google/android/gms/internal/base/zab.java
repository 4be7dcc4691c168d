/*
 * Receives incoming binder calls for a sign-in callback, checking the interface token and
 * unparcelling each call's arguments. Only call 8 reaches the target object, as a zacl handling
 * the decoded zak response. The other listed calls are read and then acknowledged.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zacl;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class zab extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 16777215 fall outside the range for user calls, so the base Binder gets the
        // first chance; if it declines, the switch finds no matching case and returns false.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface requires the caller to have written this object's descriptor first
            // and throws if it differs.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // This cast runs before the switch, so a subclass that is not a zad fails on every user
        // call.
        com.google.android.gms.signin.internal.zad target = (com.google.android.gms.signin.internal.zad) this;
        // Only call 8 is forwarded; the other calls just consume their arguments
        switch (code) {
            case 3:
                ConnectionResult connectionResult = (ConnectionResult) zac.a(data, ConnectionResult.CREATOR);
                com.google.android.gms.signin.internal.zaa signInResult = (com.google.android.gms.signin.internal.zaa) zac.a(data,
                        com.google.android.gms.signin.internal.zaa.CREATOR);
                zac.b(data);
                break;
            case 4:
            case 6:
                Status status = (Status) zac.a(data, Status.CREATOR);
                zac.b(data);
                break;
            case 7:
                Status status2 = (Status) zac.a(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) zac.a(data, GoogleSignInAccount.CREATOR);
                zac.b(data);
                break;
            case 8:
                zak response = (zak) zac.a(data, zak.CREATOR);
                zac.b(data);
                ((zacl) target).w(response);
                break;
            case 9:
                zac.a(data, zag.CREATOR);
                zac.b(data);
                break;
            // Unknown codes return false without writing a reply.
            default:
                return false;
        }
        // The reply must carry this no-exception marker so that the caller's readException
        // succeeds.
        reply.writeNoException();
        return true;
    }
}

/*
 * Client-side proxy for a bound advertising-ID service that speaks to it over a raw Binder,
 * building each request by hand in a Parcel. Each call writes the interface token, sends one
 * synchronous transaction, rethrows any remote exception through readException and reads a single
 * reply value. Both parcels are recycled in finally, whether or not the transaction succeeds.
 */
package com.vallania.sdk.base.common.metadata;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class AdvertisingIdService implements IInterface {
    public final IBinder remote;

    public AdvertisingIdService(final IBinder remote) {
        this.remote = remote;
    }


    public final IBinder asBinder() {
        return remote;
    }

    public final String getAdvertisingId() throws android.os.RemoteException {
        final Parcel obtain = Parcel.obtain();
        final Parcel obtain2 = Parcel.obtain();
        String string;
        try {
            obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            this.remote.transact(1, obtain, obtain2, 0);
            obtain2.readException();
            string = obtain2.readString();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }

        return string;
    }

    public final boolean isLimitAdTrackingEnabled() throws android.os.RemoteException {
        final Parcel obtain = Parcel.obtain();
        final Parcel obtain2 = Parcel.obtain();
        int int1;
        try {
            obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // An extra int argument is written before this transaction, which getAdvertisingId
            // does not send.
            obtain.writeInt(1);
            this.remote.transact(2, obtain, obtain2, 0);
            obtain2.readException();
            int1 = obtain2.readInt();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }

        // Any non-zero reply is reported as true.
        return int1 != 0;
    }
}

// Stand-in for the ad platform's advertising-ID service, the remote side of
// ads.identifier.AdvertisingIdServiceProxy, which is not rebuilt here. It answers code 1 with the
// id it was given and code 2 by keeping the opt-out flag it is sent and replying with it.
package com.google.android.gms.ads.identifier.internal;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class AdvertisingIdServiceStandIn extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private final String advertisingId;
    private boolean optOut;

    public AdvertisingIdServiceStandIn(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public boolean isOptOut() {
        return optOut;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(advertisingId);
        } else {
            optOut = data.readInt() != 0;
            reply.writeInt(optOut ? 1 : 0);
        }
        return true;
    }
}

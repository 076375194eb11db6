/*
 * Client-side proxy that turns each interface call into a binder transaction. It builds a request
 * parcel stamped with the interface token, sends it under a fixed code, reads the result from the
 * reply and then recycles the reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends BinderProxy implements AdvertisingIdService {

    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
        // Code 1 sends only the interface token, and the reply carries the identifier string.
        Parcel reply = transactForReply(1, newRequestParcel());
        String advertisingId = reply.readString();
        reply.recycle();
        return advertisingId;
    }

    @Override
    public final boolean updateOptOut(boolean optOut) throws RemoteException {
        Parcel request = newRequestParcel();
        // Code 2 carries the flag after the token, and the reply returns a boolean result.
        ParcelHelper.writeBoolean(request, optOut);
        Parcel reply = transactForReply(2, request);
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }
}

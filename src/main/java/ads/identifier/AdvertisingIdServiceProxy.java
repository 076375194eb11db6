package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The transaction codes 1 and 2 must match what the remote service expects for each method.
 */
public final class AdvertisingIdServiceProxy extends BinderProxy implements AdvertisingIdService {

    AdvertisingIdServiceProxy(IBinder
                                      iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal" +
                ".IAdvertisingIdService");
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
        // The reply holds a single string, read before the parcel is recycled.
        Parcel transactForReply = transactForReply(1, newRequestParcel());
        String readString = transactForReply.readString();
        transactForReply.recycle();
        return readString;
    }

    @Override
    public final boolean updateOptOut(boolean z) throws RemoteException {
        // Request layout: interface token, then one boolean. The reply is one boolean.
        Parcel newRequestParcel = newRequestParcel();
        ParcelHelper.writeBoolean(newRequestParcel, z);
        Parcel transactForReply = transactForReply(2, newRequestParcel);
        boolean b = ParcelHelper.readBoolean(transactForReply);
        transactForReply.recycle();
        return b;
    }
}

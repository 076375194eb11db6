/*
 * Declares two remote calls: read the advertising identifier and update the opt-out flag.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getAdvertisingId() throws RemoteException;

    boolean updateOptOut(boolean optOut) throws RemoteException;
}

/*
 * Checks, under Robolectric, how AdvertisingIdServiceStub.asInterface turns an IBinder into an
 * AdvertisingIdService. A binder object passed in from outside gets a proxy whose calls reach that
 * binder, a null binder gives null, and a binder whose interface was attached under the descriptor
 * is handed back itself. The last test makes onTransact answer with an exception, so the proxy's
 * error path is run too.
 */
package ads.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.ads.identifier.internal.AdvertisingIdServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceTest {
    /**
     * The interface token; the local-binder test expects asInterface to find the object attached
     * under this exact string.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    @Test
    public void proxyCallsTheRemoteService() throws Exception {
        AdvertisingIdServiceStandIn remote = new AdvertisingIdServiceStandIn("id-42");
        AdvertisingIdService service = AdvertisingIdServiceStub.asInterface(remote);
        assertEquals("id-42", service.getAdvertisingId());
        // True and then false are both sent, and isOptOut shows the remote side received each one,
        // so a proxy that always sent or returned one constant would fail one of the checks.
        assertTrue(service.updateOptOut(true));
        assertTrue(remote.isOptOut());
        assertFalse(service.updateOptOut(false));
        assertFalse(remote.isOptOut());
        // asBinder on the proxy gives back the very binder it wraps.
        assertSame(remote, service.asBinder());
    }

    @Test
    public void nullAndLocalBindersNeedNoProxy() {
        assertNull(AdvertisingIdServiceStub.asInterface(null));
        // This stub answers in-process, and its asBinder can return this because the stub is
        // itself a Binder.
        AdvertisingIdService local = new AdvertisingIdServiceStub() {
            @Override
            public String getAdvertisingId() {
                return "local";
            }

            @Override
            public boolean updateOptOut(boolean z) {
                return z;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        ((Binder) local).attachInterface(local, DESCRIPTOR);
        // Once attached, asInterface returns the same object with no proxy in between, so its
        // calls skip parceling.
        assertSame(local, AdvertisingIdServiceStub.asInterface((IBinder) local));
    }

    @Test
    public void remoteExceptionIsRethrown() {
        Binder failing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The reply carries an exception instead of a result, and the caller is expected
                // to see an IllegalStateException with the same message.
                reply.writeException(new IllegalStateException("no id"));
                // Returning true tells Binder the code was handled, so the reply parcel goes back
                // to the caller instead of the call counting as unknown.
                return true;
            }
        };
        AdvertisingIdService service = AdvertisingIdServiceStub.asInterface(failing);
        assertEquals("no id", assertThrows(IllegalStateException.class, service::getAdvertisingId).getMessage());
    }
}

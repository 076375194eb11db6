package ads.identifier;

import android.os.Binder;

/**
 * Base for service-side binder objects.
 */
public abstract class BinderStub extends Binder {
}

package mark.fakedevicetest;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's SD card: a second external files folder, under the folder set in sdCard (none while
 * it is null).
 */
@Implements(className = "android.app.ContextImpl")
public class SdCardShadow extends ShadowContextImpl {
    static File sdCard;

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        File primary = getExternalFilesDir(type);
        if (sdCard == null) return new File[]{primary};
        return new File[]{primary, new File(sdCard, "Android/data/mark.fakedevicetest/files")};
    }
}

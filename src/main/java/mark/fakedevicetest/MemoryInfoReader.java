/*
 * Holds a snapshot of system memory figures from ActivityManager, taken at construction and
 * renewed by each refresh() call. It also stores the app's memory class converted to bytes.
 */
package mark.fakedevicetest;

import android.app.ActivityManager;
import android.content.Context;

class MemoryInfoReader {
    private final ActivityManager.MemoryInfo memoryInfo;
    long totalMemory;
    long availableMemory;
    long memoryClassBytes;
    boolean lowMemory;
    ActivityManager activityManager;

    MemoryInfoReader(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
        // The memory class is in binary megabytes. For example, 256 becomes 268,435,456 bytes.
        memoryClassBytes = 1048576L * activityManager.getMemoryClass();
        refresh();
    }

    void refresh() {
        if (memoryInfo == null) return;
        // getMemoryInfo fills the reused MemoryInfo object in place, so its values are copied into
        // the plain fields after each call.
        activityManager.getMemoryInfo(memoryInfo);
        totalMemory = memoryInfo.totalMem;
        availableMemory = memoryInfo.availMem;
        lowMemory = memoryInfo.lowMemory;
    }
}

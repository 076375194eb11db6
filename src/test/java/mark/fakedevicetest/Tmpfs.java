package mark.fakedevicetest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Small tmpfs file systems for the storage tests, which fill or measure free space (needs root).
 */
class Tmpfs {
    private static final List<File> mounted = new ArrayList<>();

    /** size as mount takes it, such as 32m. */
    static File mount(String size) throws Exception {
        File dir = Files.createTempDirectory("tmpfs").toFile();
        run("mount", "-t", "tmpfs", "-o", "size=" + size, "tmpfs", dir.getPath());
        mounted.add(dir);
        return dir;
    }

    static void unmountAll() throws Exception {
        List<File> dirs = new ArrayList<>(mounted);
        mounted.clear();
        for (File dir : dirs) {
            run("umount", dir.getPath());
            dir.delete();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed");
    }
}

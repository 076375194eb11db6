package mark.fakedevicetest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Small tmpfs file systems for the storage tests, which fill or measure free space, and bind
 * mounts over files the app reads at fixed paths (needs root).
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

    /** Shows text in place of the file at target, such as /proc/cpuinfo, until unmountAll. */
    static void bind(String text, String target) throws Exception {
        File file = File.createTempFile("bind", null);
        Files.write(file.toPath(), text.getBytes());
        run("mount", "--bind", file.getPath(), target);
        mounted.add(new File(target));
    }

    static void unmountAll() throws Exception {
        List<File> dirs = new ArrayList<>(mounted);
        mounted.clear();
        for (File dir : dirs) {
            run("umount", "-l", dir.getPath());
            dir.delete();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed");
    }
}

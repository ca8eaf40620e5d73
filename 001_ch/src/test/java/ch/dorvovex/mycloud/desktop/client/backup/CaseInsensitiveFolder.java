package ch.dorvovex.mycloud.desktop.client.backup;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Test support: a folder on a case-insensitive file system (a FAT image mounted with fusefat). The
 * backup-folder checks (DirectoryChecker) refuse a case-sensitive one such as ext4, so a folder
 * can only be backed up here. {@link #mount} gives null where mkfs.vfat (dosfstools) or fusefat is
 * missing or FUSE cannot mount; tests then skip. FAT keeps file times to 2 s: {@link #settle} waits
 * that long, so that a change right after a sync is not taken for one it already saw.
 */
final class CaseInsensitiveFolder implements AutoCloseable {

    final Path root;

    private CaseInsensitiveFolder(Path root) {
        this.root = root;
    }

    static CaseInsensitiveFolder mount(Path dir) throws IOException, InterruptedException {
        Path image = dir.resolve("fat.img");
        Path root = Files.createDirectories(dir.resolve("fat"));
        // 2L << 30 is 2,147,483,648 bytes (2 GiB). The long literal matters: as an int, 2 << 30
        // overflows to a negative value.
        try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "rw")) {
            // Sparse; over the 1 GiB the client keeps free on a folder's disk before it downloads.
            file.setLength(2L << 30);
        }
        // Short-circuits: fusefat does not run if mkfs.vfat fails. Either failure gives null, so
        // the tests are skipped.
        if (!run("mkfs.vfat", image.toString()) || !run("fusefat", "-o", "rw+", image.toString(), root.toString())) {
            return null;
        }
        CaseInsensitiveFolder folder = new CaseInsensitiveFolder(root);
        // A mount can succeed and still be case-sensitive. "Probe" is created and looked up as
        // "PROBE"; if it is not found, the mount is undone and null is given.
        Path probe = root.resolve("Probe");
        Files.createFile(probe);
        boolean caseInsensitive = Files.exists(root.resolve("PROBE"));
        Files.delete(probe);
        if (!caseInsensitive) {
            folder.close();
            return null;
        }
        return folder;
    }

    static void settle() throws InterruptedException {
        // 2100 ms: FAT's 2 s time step plus a margin.
        Thread.sleep(2100);
    }

    private static boolean run(String... command) throws InterruptedException {
        try {
            // Output, with stderr merged into it, is discarded, so a chatty command cannot block
            // on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // exitValue is reached only after waitFor says the process ended; on a 30 s timeout
            // the run counts as failed.
            return process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (IOException notInstalled) {
            return false;
        }
    }

    @Override
    public void close() throws InterruptedException {
        // -z unmounts lazily, so the mount is detached even while still busy. The result is
        // ignored.
        run("fusermount", "-uz", root.toString());
    }
}

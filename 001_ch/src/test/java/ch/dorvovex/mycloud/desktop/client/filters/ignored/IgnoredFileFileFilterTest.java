/*
 * Builds the joined filter from the client's Spring beans, sets a 100-byte size limit and one
 * excluded folder, then runs a table of paths through it and compares each result with the reason
 * expected for it. Both maps are TreeMaps keyed by path, so a failing assertEquals reports
 * differences in a fixed order. Paths are written with backslashes, the form given to
 * fromRemotePath here.
 */
package ch.dorvovex.mycloud.desktop.client.filters.ignored;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.filters.FileMetaInfoDataAccessor;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sync filters as Spring joins them: which files stay local, and the reason reported. */
class IgnoredFileFileFilterTest {

    @Test
    void namesSizesPathLengthsAndExcludedFoldersAreIgnoredEverythingElsePasses(@TempDir Path home) {
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            PathFactory paths = app.bean(PathFactory.class);
            // With the limit at 100, the 100-byte file below must pass and the 101-byte one must
            // be ignored, which pins down the limit as inclusive.
            app.bean(SizeFileFilter.class).setFileSizeLimit(100L);
            // Excluding "private" must not also catch "private-not\x.txt", whose folder merely
            // starts with the same letters.
            app.bean(SelectiveSyncFilter.class).updateExcludedDirectories(List.of(paths.fromRemotePath("private\\.")));
            IgnoredFileFileFilter filter = app.bean(IgnoredFileFileFilter.class);

            Map<String, FileFilterResult> expected = new TreeMap<>();
            // Matching ignores case, as thumbs.db and THUMBS.DB show, and it also applies to
            // folders: files inside .temp and ~old are ignored because of their folder's name.
            for (String name : List.of("thumbs.db", "THUMBS.DB", "_.DS_Store", ".DS_Store", "desktop.ini", ".temp",
                "~$report.docx", "draft.TMP", "mail.eml", "icon\r", ".temp\\inside.txt", "~old\\inside.txt")) {
                expected.put(name, FileFilterResult.IGNORED_NAME);
            }
            // Near misses that must pass: in tmp.txt, tmp is the stem and not the extension, and
            // in a~b.txt the tilde is not at the start.
            for (String name : List.of("notes.txt", "tmp.txt", "a~b.txt", "docs\\exactly-100-bytes.bin", "private-not\\x.txt")) {
                expected.put(name, FileFilterResult.OK);
            }
            expected.put("docs\\101-bytes.bin", FileFilterResult.IGNORED_FILE_SIZE);
            expected.put("private\\x.txt", FileFilterResult.SELECTIVE_SYNC_IGNORE);
            expected.put("private\\deeper\\y.txt", FileFilterResult.SELECTIVE_SYNC_IGNORE);
            // The result can come only from the path's length: the folder name alone is 840
            // characters, and the file's size is 1 byte.
            expected.put("d".repeat(840) + "\\name-too-long.txt", FileFilterResult.IGNORED_PATH_FILE_LENGTH);

            Map<String, FileFilterResult> actual = new TreeMap<>();
            for (String path : expected.keySet()) {
                // The size is taken from the path: 101 and 100 bytes for the two size cases, and 1
                // byte for every other path, so no other path reaches the size limit.
                long size = path.startsWith("docs\\101") ? 101 : path.startsWith("docs\\exactly") ? 100 : 1;
                // The file store is null, so each result depends only on the path and the size.
                FileMetaInfo file = new FileMetaInfo(null, "u", paths.fromRemotePath(path), size, 0L);
                actual.put(path, filter.accept(new FileMetaInfoDataAccessor(file)));
            }
            assertEquals(expected, actual);
        }
    }
}

/*
 * Stands in for the cloud service (sync storage: folder sizes for the selective-sync dialog).
 * Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * GET BASE/sync/size?depth=N[&amp;includeArchive=...] (Bearer; the client sends "false " with a
 * space, values are trimmed; there is no archive here): a JSON array with "/Drive/" and every
 * Drive folder up to N levels below it, in path order, each as {"Path","TotalSize","FileCount"}
 * over the stored files anywhere below it.
 */
@RestController
public class FolderSizes {

    private final BearerAuth auth;
    private final FileStore store;

    public FolderSizes(BearerAuth auth, FileStore store) {
        this.auth = auth;
        this.store = store;
    }

    @GetMapping("/sync/size")
    public List<Map<String, Object>> sizes(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        int depth = 1;
        String d = request.getParameter("depth");
        if (d != null && !d.isBlank()) {
            try {
                depth = Math.max(0, Integer.parseInt(d.trim()));
            } catch (NumberFormatException e) {
                depth = 1;
            }
        }
        List<Item> items = store.list(a.identifier, RemotePaths.DRIVE);
        TreeMap<String, long[]> folders = new TreeMap<>(); // path -> {bytes, files}
        folders.put(RemotePaths.DRIVE, new long[2]);
        for (Item i : items) {
            if (i.folder() && level(i.Path) <= depth) {
                folders.put(i.Path, new long[2]);
            }
        }
        for (Item i : items) {
            if (i.folder()) {
                continue;
            }
            for (String p = RemotePaths.parent(i.Path); ; p = RemotePaths.parent(p)) {
                long[] sum = folders.get(p);
                if (sum != null) {
                    sum[0] += i.Length;
                    sum[1]++;
                }
                if (p.equals(RemotePaths.DRIVE)) {
                    break;
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : folders.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Path", e.getKey());
            m.put("TotalSize", e.getValue()[0]);
            m.put("FileCount", e.getValue()[1]);
            out.add(m);
        }
        return out;
    }

    /** "/Drive/" is level 0, "/Drive/a/" level 1, "/Drive/a/b/" level 2. */
    private static int level(String folderPath) {
        return RemotePaths.splitStorage(folderPath).size() - 1;
    }
}

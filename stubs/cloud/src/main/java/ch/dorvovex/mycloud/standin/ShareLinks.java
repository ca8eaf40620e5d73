/*
 * Stands in for the cloud service (sync storage: share links, and the web app's public link
 * page /s/<id>). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import com.fasterxml.jackson.databind.JsonNode;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * POST BASE/sync/sharing/links {"Items":["/Drive/..."],"Permissions":"Read"} (Bearer) answers
 * {"Identifier":"&lt;id&gt;"} for one stored file or folder of the user (the same id again for the
 * same path); links are kept in &lt;cloud.data&gt;/share-links.json. GET BASE/web/s/&lt;id&gt; (no sign-in)
 * serves a shared file's bytes, or for a folder a page listing its files, each served at
 * BASE/web/s/&lt;id&gt;/&lt;path below the folder&gt;. A link whose path is gone answers 404.
 */
@RestController
public class ShareLinks {

    /** One link: whose path it shares. */
    public static class Link {
        public String userId;
        public String path;
        public long created;
    }

    private final BearerAuth auth;
    private final FileStore store;
    private final SerializerUtils json;
    private final Path file;
    private final SecureRandom random = new SecureRandom();
    private Map<String, Link> links;

    public ShareLinks(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir, BearerAuth auth,
                      FileStore store, SerializerUtils json) {
        this.file = Path.of(dataDir).resolve("share-links.json");
        this.auth = auth;
        this.store = store;
        this.json = json;
    }

    @PostMapping("/sync/sharing/links")
    public ResponseEntity<Map<String, String>> create(HttpServletRequest request) throws IOException {
        Accounts.Account a = auth.require(request);
        JsonNode body;
        try (InputStream in = request.getInputStream()) {
            body = json.toObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonNode.class);
        } catch (RuntimeException e) {
            return ResponseEntity.badRequest().body(Map.of("message", "Body is not JSON"));
        }
        JsonNode items = body.path("Items");
        if (!items.isArray() || items.size() != 1 || !items.get(0).isTextual()) {
            return ResponseEntity.badRequest().body(Map.of("message", "Items must hold one path"));
        }
        String path = items.get(0).asText().replaceAll("/{2,}", "/");
        try {
            if (!path.startsWith(RemotePaths.DRIVE) || !store.exists(a.identifier, path)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("message", "No such item: " + path));
            }
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("message", e.getMessage()));
        }
        return ResponseEntity.ok(Map.of("Identifier", linkFor(a.identifier, path)));
    }

    @GetMapping({"/web/s/{id}", "/web/s/{id}/"})
    public void open(@PathVariable("id") String id, HttpServletResponse response) throws IOException {
        serve(id, "", response);
    }

    @GetMapping("/web/s/{id}/**")
    public void openBelow(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String prefix = request.getContextPath() + "/web/s/" + id + "/";
        String rest = request.getRequestURI().substring(Math.min(prefix.length(), request.getRequestURI().length()));
        serve(id, URLDecoder.decode(rest.replace("+", "%2B"), StandardCharsets.UTF_8), response);
    }

    private void serve(String id, String below, HttpServletResponse response) throws IOException {
        Link link = link(id);
        if (link == null) {
            page(response, 404, "Link not found", "<p>This link does not exist.</p>");
            return;
        }
        if (!below.isEmpty()) {
            try {
                RemotePaths.splitStorage(below);
            } catch (IllegalArgumentException e) {
                below = null;
            }
            if (below == null || !RemotePaths.isFolder(link.path)) {
                page(response, 404, "Not found", "<p>Nothing here.</p>");
                return;
            }
        }
        String path = link.path + below;
        if (RemotePaths.isFolder(path)) {
            if (!store.exists(link.userId, path)) {
                page(response, 404, "Not found", "<p>The shared folder is gone.</p>");
                return;
            }
            folderPage(id, link, path, response);
            return;
        }
        InputStream in = store.locked(link.userId, () -> {
            Item item = store.get(link.userId, path);
            if (item == null || item.folder()) {
                return null;
            }
            try {
                return Files.newInputStream(store.content(link.userId, path));
            } catch (IOException e) {
                return null;
            }
        });
        if (in == null) {
            page(response, 404, "Not found", "<p>The shared file is gone.</p>");
            return;
        }
        try (in; OutputStream out = response.getOutputStream()) {
            String name = RemotePaths.name(path);
            String type = Files.probeContentType(Path.of(name));
            response.setContentType(type != null ? type : "application/octet-stream");
            response.setHeader("Content-Disposition", "inline; filename*=UTF-8''"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
            in.transferTo(out);
        }
    }

    private void folderPage(String id, Link link, String folder, HttpServletResponse response) throws IOException {
        StringBuilder b = new StringBuilder("<ul id=\"files\">");
        List<Item> items = store.list(link.userId, folder);
        for (Item i : items) {
            if (i.folder()) {
                continue;
            }
            String rel = i.Path.substring(link.path.length());
            StringBuilder href = new StringBuilder("/web/s/").append(id);
            for (String s : RemotePaths.splitStorage(rel)) {
                href.append('/').append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            b.append("<li><a href=\"").append(HtmlUtils.htmlEscape(href.toString())).append("\">")
                    .append(HtmlUtils.htmlEscape(i.Path.substring(folder.length()))).append("</a> (")
                    .append(i.Length).append(" bytes)</li>");
        }
        b.append("</ul>");
        page(response, 200, HtmlUtils.htmlEscape(RemotePaths.name(folder)), b.toString());
    }

    private static void page(HttpServletResponse response, int status, String title, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    // ---- link store ------------------------------------------------------------------------

    private synchronized String linkFor(String userId, String path) {
        for (Map.Entry<String, Link> e : links().entrySet()) {
            if (e.getValue().userId.equals(userId) && e.getValue().path.equals(path)) {
                return e.getKey();
            }
        }
        byte[] b = new byte[12];
        random.nextBytes(b);
        String id = HexFormat.of().formatHex(b);
        Link l = new Link();
        l.userId = userId;
        l.path = path;
        l.created = System.currentTimeMillis();
        links().put(id, l);
        FileStore.writeAtomically(file, json.toJSON(links()));
        return id;
    }

    private synchronized Link link(String id) {
        return links().get(id);
    }

    private Map<String, Link> links() {
        if (links == null) {
            links = new LinkedHashMap<>();
            if (Files.exists(file)) {
                try {
                    JsonNode all = json.toObject(Files.readString(file, StandardCharsets.UTF_8), JsonNode.class);
                    all.fields().forEachRemaining(e -> links.put(e.getKey(),
                            json.toObject(e.getValue().toString(), Link.class)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return links;
    }
}

/*
 * Stands in for the cloud service (the download site's install4j update descriptor). Not the
 * real service.
 */
package ch.dorvovex.mycloud.standin;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * GET BASE/updates/updates.xml (no sign-in): an install4j updates.xml with one entry whose
 * newVersion is the setting cloud.update.version (default 1.0.0, the client's own version), so a
 * try can offer a newer one with -Dcloud.update.version=1.0.1. The client reads it from the URL
 * in -Dsys.updatesUrl=BASE/updates/updates.xml. There is no installer to download.
 */
@RestController
public class UpdateDescriptorController {

    private final String version;

    public UpdateDescriptorController(@Value("${cloud.update.version:1.0.0}") String version) {
        this.version = version.trim();
    }

    @GetMapping("/updates/updates.xml")
    public ResponseEntity<String> descriptor() {
        String v = HtmlUtils.htmlEscape(version);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<updateDescriptor baseUrl=\"\">\n"
                + "  <entry newVersion=\"" + v + "\" fileName=\"\" fileSize=\"0\" archive=\"false\">\n"
                + "    <comment>Stand-in release " + v + "</comment>\n"
                + "  </entry>\n"
                + "</updateDescriptor>\n";
        return ResponseEntity.ok().contentType(new MediaType(MediaType.APPLICATION_XML, StandardCharsets.UTF_8))
                .header("Cache-Control", "no-store").body(xml);
    }
}

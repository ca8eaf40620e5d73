/*
 * Exposes the finder over HTTP under /unsynced-files. get-files first prunes paths that no longer
 * exist, then returns the map as JSON, keyed by absolute path, with each entry's filter result and
 * date-time. search-files runs a full scan synchronously and then answers.
 */
package ch.dorvovex.mycloud.desktop.client.unsynced;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/unsynced-files")
public class UnsyncedFilesRestController {

  private static final Logger LOG = LoggerFactory.getLogger(UnsyncedFilesRestController.class);
  private final UnsyncedFileFinder unsyncedFileFinder;

  public UnsyncedFilesRestController(UnsyncedFileFinder unsyncedFileFinder) {
    this.unsyncedFileFinder = unsyncedFileFinder;
  }

  @GetMapping(path = "/get-files", produces = "application/json; charset=utf-8")
  public String getFileStatus() {
    final Map<String, FilterResultTimestamp> unsyncedFiles = unsyncedFileFinder.getUnsyncedFiles();

    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.writeValueAsString(unsyncedFiles);
    } catch (JsonProcessingException e) {
      // On a serialization failure, the body is the plain word "failed" even though the declared
      // content type is JSON.
      LOG.error("could not map to json " + e);
      return "failed";
    }
  }

  @GetMapping(path = "/search-files", produces = "application/json; charset=utf-8")
  public String searchUnsyncedFiles() {
    // Blocks until the scan returns. The reply is "ok" even when the scan was skipped for missing
    // login or sync directory.
    unsyncedFileFinder.search();
    return "ok";
  }


}

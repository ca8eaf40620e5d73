package ch.dorvovex.mycloud.desktop.client.unsynced;

import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;

import java.text.SimpleDateFormat;

/**
 * Pairs a filter result with a display string; the timestamp form is formatted once at
 * construction, so later readers only ever see the formatted text.
 */
public class FilterResultTimestamp {
  private final FileFilterResult fileFilterResult;
  private final String dateTime;

  public FilterResultTimestamp(FileFilterResult fileFilterResult, String dateTime) {
    this.fileFilterResult = fileFilterResult;
    this.dateTime = dateTime;
  }

  public FilterResultTimestamp(FileFilterResult fileFilterResult, Long timestamp) {
    this.fileFilterResult = fileFilterResult;
    // A new formatter per call because SimpleDateFormat is not thread-safe; the pattern uses the
    // default time zone, so 0L may not render as midnight.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    this.dateTime = dateFormat.format(timestamp);
  }

  public FileFilterResult getFileFilterResult() {
    return fileFilterResult;
  }

  public String getDateTime() {
    return dateTime;
  }
}

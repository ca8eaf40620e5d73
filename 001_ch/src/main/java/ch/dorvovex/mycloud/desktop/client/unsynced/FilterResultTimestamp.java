/*
 * Holds one unsynced-path entry: the filter result that kept the path from syncing, a display
 * date-time string and a folder flag. The timestamp constructor formats epoch milliseconds itself,
 * while the string constructor stores the text as given and fixes the folder flag at false. When
 * Jackson serializes an entry, only the result and date-time appear, because isDir is marked
 * @JsonIgnore.
 */
package ch.dorvovex.mycloud.desktop.client.unsynced;

import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;

import java.text.SimpleDateFormat;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class FilterResultTimestamp {
  private final FileFilterResult fileFilterResult;
  private final String dateTime;
  /** Whether the path is a folder, as the check that gave the result saw it. */
  private final boolean isDir;

  public FilterResultTimestamp(FileFilterResult fileFilterResult, String dateTime) {
    this.fileFilterResult = fileFilterResult;
    this.dateTime = dateTime;
    this.isDir = false;
  }

  public FilterResultTimestamp(FileFilterResult fileFilterResult, boolean isDir, Long timestamp) {
    this.fileFilterResult = fileFilterResult;
    this.isDir = isDir;
    // The pattern gives day-month-year and 24-hour time, rendered in the JVM's default time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    // The Long is boxed, so format(Object) treats it as epoch milliseconds; a null timestamp makes
    // this throw IllegalArgumentException.
    this.dateTime = dateFormat.format(timestamp);
  }

  public FileFilterResult getFileFilterResult() {
    return fileFilterResult;
  }

  public String getDateTime() {
    return dateTime;
  }

  @JsonIgnore
  public boolean isDir() {
    return isDir;
  }
}

/*
 * Decides, through an accessor, whether one file passes filtering.
 */
package ch.dorvovex.mycloud.desktop.client.filters;

public interface FileFilter {

    FileFilterResult accept(FileDataAccessor fileDataAccessor);
}

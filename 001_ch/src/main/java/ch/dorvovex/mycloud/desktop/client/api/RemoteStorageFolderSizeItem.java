package ch.dorvovex.mycloud.desktop.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Size of one remote folder as the storage server's /size call lists it, with the storage
 * server's capitalised JSON keys. The path is in storage form, such as "/Drive/Photos/"; the
 * numbers stay null when absent.
 */
public class RemoteStorageFolderSizeItem {

	/**
	 * There are no setters, so Jackson writes these private fields through the annotations. A key
	 * here that differs from the server's leaves its field null.
	 */
	@JsonProperty("Path")
	private String path;
	@JsonProperty("TotalSize")
	private Long totalSize;
	@JsonProperty("FileCount")
	private Long fileCount;

	/**
	 * Jackson needs this no-argument constructor to create each item.
	 */
	public RemoteStorageFolderSizeItem() {
	}

	public String getPath() {
		return path;
	}

	public Long getTotalSize() {
		return totalSize;
	}

	public Long getFileCount() {
		return fileCount;
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("RemoteStorageFolderSizeItem", ToStringStyle.JSON_STYLE);
		tsb.append("path", path);
		tsb.append("totalSize", totalSize);
		tsb.append("fileCount", fileCount);
		return tsb.toString();
	}
}

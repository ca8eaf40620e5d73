/*
 * Wraps a photo timeline reply as a status, a message and an array of PhotoTimelineData.
 * getRemoteFileInfoList converts that array into RemoteFileInfo entries of type PHOTO for the
 * export download. It is the only method that does real work; the rest are constructors, a failure
 * factory and accessors.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import ch.dorvovex.mycloud.desktop.client.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoTimelineResponse {
    private static final Logger LOG = LoggerFactory.getLogger(PhotoTimelineResponse.class);
    private static final String EXTENSION_ZIP = ".zip";

    public enum Status {
        OK, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM
    }

    public Status status;
    public String message;
    /**
     * Public and mutable; the no-argument constructor and unknownProblem both leave it null.
     */
    public PhotoTimelineData[] data;

    private List<String> photoTimelineList = new ArrayList<>();

    public PhotoTimelineResponse() {
        status = null;
        data = null;
        message = null;
    }

    public PhotoTimelineResponse(Status status, PhotoTimelineData[] photoTimelineData, String msg) {
        this.status = status;
        this.data = photoTimelineData;
        this.message = msg;
    }

    /**
     * Builds a failure reply with no data, so getRemoteFileInfoList on it returns an empty list.
     */
    public static PhotoTimelineResponse unknownProblem(String msg) {
        return new PhotoTimelineResponse(Status.UNKNOWN_PROBLEM, null, msg);
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Renders in JSON style, with an empty "PhotoTimelineResponse" entry ahead of status,
        // message and the data array.
        final ToStringBuilder value = new ToStringBuilder("GetPhotoTimelineResponse", ToStringStyle.JSON_STYLE).append("PhotoTimelineResponse", "")
                .append("status", status).append("message", message).append("data", data);

        return value.toString();
    }

    public PhotoTimelineData[] getData() {
        return data;
    }

    public void setData(PhotoTimelineData[] data) {
        this.data = data;
    }

    // convert photo timeline data to file information list
    public List<RemoteFileInfo> getRemoteFileInfoList() {
        List<RemoteFileInfo> rfiList = new ArrayList<>();

        // Null and empty data both give a new empty list rather than null, so callers can iterate
        // without checking.
        if (this.data == null || this.data.length == 0) {
            return rfiList;
        }

        for (PhotoTimelineData item : Arrays.asList(this.data)) {
            RemoteFileInfo rfi = new RemoteFileInfo();
            rfi.setPhotoIdentifier(item.getIdentifier());
            rfi.setFileName(item.getName());
            // Unboxes the Long; an entry without Length keeps the default size.
            if (item.getLength() != null) {
                rfi.setSize(item.getLength());
            }
            rfi.setModificationTime(item.getModificationTimestamp());
            rfi.setModificationDateTime(DateUtils.getEpochFromStringUtc(item.getModificationTimestamp()));
            rfi.setType(RemoteFileType.FileType.PHOTO);
            // String concatenation turns the epoch into its decimal text, or into "null" when the
            // entry has no TimestampEpoch.
            rfi.setPhotoTimestamp("" + item.getTimestampEpoch());
            // Photos get an empty relative path, and RemoteFileInfo.getRelativePath later appends
            // the timestamped file name to its segments.
            rfi.setRelativeFilePath("");

            // an asset with sub-assets is stored as a zip archive
            if (item.getSubAssets() != null && (!item.getSubAssets().isEmpty())) {
                rfi.setCompositeAsset(true);
                rfi.setFileName(item.getName() + EXTENSION_ZIP);
            }
            rfiList.add(rfi);
        }

        return rfiList;
    }
}

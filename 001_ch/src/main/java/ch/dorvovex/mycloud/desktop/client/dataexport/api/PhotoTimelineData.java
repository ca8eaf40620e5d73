/*
 * Holds one photo timeline entry as Jackson reads it from JSON or writes it back, with each
 * property mapped to a capitalized JSON key. PhotoTimelineResponse keeps an array of these entries
 * and turns each one into a RemoteFileInfo. That conversion reads the identifier, name, length,
 * modification timestamp, timestamp epoch and sub-assets. The class only holds state, and its
 * accessors do no checking or conversion.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Null fields are left out when serializing, so an object built with only a few setters produces a
 * JSON object with only those keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "Length", "UploadedTime", "Name", "ETag", "Mime", "Timestamp", "TimestampKind", "Identifier", "Uploader", "AssetType",
        "Height", "MetadataVersion", "ModificationTimestamp", "Orientation", "PrimaryAssetSubType", "TimestampEpoch", "UploadedEpoch", "Width" })
public class PhotoTimelineData {
    // Numbers are boxed Longs, so a key absent from the JSON stays null rather than becoming 0,
    // and the NON_NULL rule then drops it on output. The mapping to RemoteFileInfo copies Length
    // into the size only when it is non-null.
    @JsonProperty("Length")
    private Long length;
    @JsonProperty("UploadedTime")
    private String uploadedTime;
    @JsonProperty("Name")
    private String name;
    // Without explicit names, Jackson's default naming would turn getETag into the key "etag" and
    // getLength into "length". The annotations on both fields and accessors keep the capitalized
    // JSON keys.
    @JsonProperty("ETag")
    private String eTag;
    @JsonProperty("Mime")
    private String mime;
    // Kept as the raw JSON text; nothing in this class parses it.
    @JsonProperty("Timestamp")
    private String timestamp;
    @JsonProperty("TimestampKind")
    private String timestampKind;
    // Copied unchanged into RemoteFileInfo.photoIdentifier.
    @JsonProperty("Identifier")
    private String identifier;
    @JsonProperty("AssetType")
    private Long assetType;
    @JsonProperty("Height")
    private Long height;
    @JsonProperty("MetadataVersion")
    private Long metadataVersion;
    // Copied as text into RemoteFileInfo.modificationTime, and into modificationDateTime after
    // DateUtils.getEpochFromStringUtc parses it.
    @JsonProperty("ModificationTimestamp")
    private String modificationTimestamp;
    @JsonProperty("Orientation")
    private String orientation;
    @JsonProperty("PrimaryAssetSubType")
    private Long primaryAssetSubType;
    // Becomes the string RemoteFileInfo.photoTimestamp, which getFileNameWithModTime inserts
    // before the file extension. A null value turns into the text "null" there through string
    // concatenation.
    @JsonProperty("TimestampEpoch")
    private Long timestampEpoch;
    @JsonProperty("UploadedEpoch")
    private Long uploadedEpoch;
    @JsonProperty("Width")
    private Long width;
    // A non-empty list marks the entry as a composite asset whose download name gets ".zip"
    // appended; null and an empty list are treated alike.
    @JsonProperty("SubAssets")
    private List<SubAsset> subAssets;

    @JsonProperty("Length")
    public Long getLength() {
        return length;
    }

    @JsonProperty("Length")
    public void setLength(Long length) {
        this.length = length;
    }

    @JsonProperty("UploadedTime")
    public String getUploadedTime() {
        return uploadedTime;
    }

    @JsonProperty("UploadedTime")
    public void setUploadedTime(String uploadedTime) {
        this.uploadedTime = uploadedTime;
    }

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    @JsonProperty("Name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("ETag")
    public String getETag() {
        return eTag;
    }

    @JsonProperty("ETag")
    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    @JsonProperty("Mime")
    public String getMime() {
        return mime;
    }

    @JsonProperty("Mime")
    public void setMime(String mime) {
        this.mime = mime;
    }

    @JsonProperty("Timestamp")
    public String getTimestamp() {
        return timestamp;
    }

    @JsonProperty("Timestamp")
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty("TimestampKind")
    public String getTimestampKind() {
        return timestampKind;
    }

    @JsonProperty("TimestampKind")
    public void setTimestampKind(String timestampKind) {
        this.timestampKind = timestampKind;
    }

    @JsonProperty("Identifier")
    public String getIdentifier() {
        return identifier;
    }

    @JsonProperty("Identifier")
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @JsonProperty("AssetType")
    public Long getAssetType() {
        return assetType;
    }

    @JsonProperty("AssetType")
    public void setAssetType(Long assetType) {
        this.assetType = assetType;
    }

    @JsonProperty("Height")
    public Long getHeight() {
        return height;
    }

    @JsonProperty("Height")
    public void setHeight(Long height) {
        this.height = height;
    }

    @JsonProperty("MetadataVersion")
    public Long getMetadataVersion() {
        return metadataVersion;
    }

    @JsonProperty("MetadataVersion")
    public void setMetadataVersion(Long metadataVersion) {
        this.metadataVersion = metadataVersion;
    }

    @JsonProperty("ModificationTimestamp")
    public String getModificationTimestamp() {
        return modificationTimestamp;
    }

    @JsonProperty("ModificationTimestamp")
    public void setModificationTimestamp(String modificationTimestamp) {
        this.modificationTimestamp = modificationTimestamp;
    }

    @JsonProperty("Orientation")
    public String getOrientation() {
        return orientation;
    }

    @JsonProperty("Orientation")
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    @JsonProperty("PrimaryAssetSubType")
    public Long getPrimaryAssetSubType() {
        return primaryAssetSubType;
    }

    @JsonProperty("PrimaryAssetSubType")
    public void setPrimaryAssetSubType(Long primaryAssetSubType) {
        this.primaryAssetSubType = primaryAssetSubType;
    }

    @JsonProperty("TimestampEpoch")
    public Long getTimestampEpoch() {
        return timestampEpoch;
    }

    @JsonProperty("TimestampEpoch")
    public void setTimestampEpoch(Long timestampEpoch) {
        this.timestampEpoch = timestampEpoch;
    }

    @JsonProperty("UploadedEpoch")
    public Long getUploadedEpoch() {
        return uploadedEpoch;
    }

    @JsonProperty("UploadedEpoch")
    public void setUploadedEpoch(Long uploadedEpoch) {
        this.uploadedEpoch = uploadedEpoch;
    }

    @JsonProperty("Width")
    public Long getWidth() {
        return width;
    }

    @JsonProperty("Width")
    public void setWidth(Long width) {
        this.width = width;
    }

    // Returns the list reference held by this object, so changes made through it show up here.
    @JsonProperty("SubAssets")
    public List<SubAsset> getSubAssets() {
        return subAssets;
    }

    @JsonProperty("SubAssets")
    public void setSubAssets(List<SubAsset> subAssets) {
        this.subAssets = subAssets;
    }
}

package ch.dorvovex.mycloud.desktop.client.api;

/**
 * Video details sent as "videoFacet" with a large-file create. The client sends it empty, so it
 * is written as an empty JSON object.
 */
public class VideoFacet {

	/**
	 * Has no fields, so any field added here is sent with every large-file create.
	 */
	public VideoFacet() {
	}
}

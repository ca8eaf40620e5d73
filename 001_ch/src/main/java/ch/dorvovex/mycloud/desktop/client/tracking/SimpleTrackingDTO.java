/*
 * Holds one tracking event for JSON serialization, stamped with the current time when it is
 * constructed. Events are built through either constructor, and the getters serve the serializer.
 */
package ch.dorvovex.mycloud.desktop.client.tracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Unknown properties are ignored when reading. NON_EMPTY leaves out the empty details and view
 * that the one-argument constructor sets, so such an event is serialized without them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class SimpleTrackingDTO {

	@JsonProperty(value = "ts")
	private long ts;
	@JsonProperty(value = "event")
	private String event;
	@JsonProperty(value = "details")
	private String details;
	@JsonProperty(value = "view")
	private String view;

	public SimpleTrackingDTO(String event) {
		this(event, "", "");
	}

	public SimpleTrackingDTO(String event, String eventDetails, String eventView) {
		// The timestamp is in whole seconds: getEpochSecond drops any part of a second.
		this.ts = Instant.now().getEpochSecond();
		this.event = event;
		this.details = eventDetails;
		this.view = eventView;
	}

	public long getTs() {
		return this.ts;
	}

	public String getEvent() {
		return this.event;
	}

	public String getDetails() {
		return this.details;
	}

	public String getView() {
		return this.view;
	}

	@Override
	public String toString() {
		return "SimpleTrackingDTO{" +
				"ts=" + ts +
				", event='" + event + '\'' +
				", details='" + details + '\'' +
				", view='" + view + '\'' +
				'}';
	}
}

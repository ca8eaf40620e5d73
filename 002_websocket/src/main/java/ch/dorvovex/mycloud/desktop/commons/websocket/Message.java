/*
 * Defines the JSON envelope, with uuid, timestamp, type and payload properties, that every
 * websocket message is written as and read from. Reading a Message builds a DefaultMessage. The
 * "type" property sits beside "payload", not inside it, and its value picks the payload class. For
 * example, {"type":"rateLimitRequest","payload":{...}} yields a RateLimitRequestMessagePayload.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonPropertyOrder({"uuid", "timestamp", "type", "payload"})
@JsonDeserialize(as = DefaultMessage.class)
public interface Message<T extends MessagePayload> {

    @JsonProperty("uuid")
    String getUuid();

    @JsonProperty("timestamp")
    long getTimestamp();

    // Derived from the payload rather than stored, so it cannot disagree with the payload class;
    // it throws NullPointerException when the payload is null.
    @JsonProperty("type")
    default String getType() {
        return getPayload().getType();
    }

    // The type id is an external property: it is read from the sibling "type" field and matched by
    // name against the list below. A payload class left out of this list cannot be read back.
    @JsonProperty("payload")
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "type"
    )
    @JsonSubTypes({
            @JsonSubTypes.Type(value = PingRequestMessagePayload.class, name = MessagePayloadType.PING_REQUEST),
            @JsonSubTypes.Type(value = PingResponseMessagePayload.class, name = MessagePayloadType.PING_RESPONSE),
            @JsonSubTypes.Type(value = InitRequestMessagePayload.class, name = MessagePayloadType.INIT_REQUEST),
            @JsonSubTypes.Type(value = InitResponseMessagePayload.class, name = MessagePayloadType.INIT_RESPONSE),
            @JsonSubTypes.Type(value = RateLimitRequestMessagePayload.class, name = MessagePayloadType.RATELIMIT_REQUEST),
            @JsonSubTypes.Type(value = RateLimitResponseMessagePayload.class, name = MessagePayloadType.RATELIMIT_RESPONSE),
            @JsonSubTypes.Type(value = UserChangedRequestMessagePayload.class, name = MessagePayloadType.USER_CHANGED_REQUEST),
            @JsonSubTypes.Type(value = EditionChangedRequestMessagePayload.class, name = MessagePayloadType.EDITION_CHANGED_REQUEST),
            @JsonSubTypes.Type(value = BackupSettingsChangedRequestMessagePayload.class, name = MessagePayloadType.BACKUP_SETTINGS_CHANGED_REQUEST)
    })
    T getPayload();

}

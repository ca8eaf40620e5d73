/*
 * Default Message implementation that wraps one payload with an id and creation time, and the
 * class Jackson builds when it reads a Message.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import java.util.UUID;

public class DefaultMessage<T extends MessagePayload> implements Message<T> {

    private String uuid;
    private long timestamp;
    private T payload;

    /**
     * Leaves uuid and payload null and timestamp 0 until Jackson calls the setters.
     */
    public DefaultMessage() {/* Needed for deserialization */}

    /**
     * Creates an outgoing message: a random UUID and the current epoch milliseconds are stamped
     * here, so two messages with equal payloads still differ.
     */
    public DefaultMessage(T payload) {
        this.uuid = UUID.randomUUID().toString();
        this.timestamp = System.currentTimeMillis();
        this.payload = payload;
    }

    /**
     * Keeps the given id and time unchanged, for callers that already have them.
     */
    public DefaultMessage(String uuid, long timestamp, T payload) {
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

}

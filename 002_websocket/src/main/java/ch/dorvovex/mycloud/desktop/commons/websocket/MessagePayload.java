/*
 * Common contract for payloads: a wire type id and visitor dispatch.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface MessagePayload {

    /**
     * Ignored so the payload body does not repeat the envelope's type.
     */
    @JsonIgnore
    String getType();

    void accept(MessagePayloadVisitor visitor);

}

/*
 * Empty payload for the ping reply, identified by its type id and routed by accept.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Written as a literal, so it must stay equal to PING_RESPONSE.
 */
@JsonTypeName("pingResponse")
public class PingResponseMessagePayload implements MessagePayload {

    @Override
    public String getType() {
        return MessagePayloadType.PING_RESPONSE;
    }

    @Override
    public void accept(MessagePayloadVisitor visitor) {
        visitor.visit(this);
    }

}

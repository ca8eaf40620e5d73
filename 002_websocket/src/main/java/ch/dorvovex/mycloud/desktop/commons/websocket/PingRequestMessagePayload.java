/*
 * Payload carrying no fields that announces a ping request and dispatches to its visit overload.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Written as a literal, so it must stay equal to PING_REQUEST.
 */
@JsonTypeName("pingRequest")
public class PingRequestMessagePayload implements MessagePayload {

    @Override
    public String getType() {
        return MessagePayloadType.PING_REQUEST;
    }

    @Override
    public void accept(MessagePayloadVisitor visitor) {
        visitor.visit(this);
    }

}

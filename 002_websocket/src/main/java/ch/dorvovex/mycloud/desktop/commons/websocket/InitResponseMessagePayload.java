/*
 * Payload type carrying no fields; it supplies the initResponse type id and routes itself to the
 * matching visit overload.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(MessagePayloadType.INIT_RESPONSE)
public class InitResponseMessagePayload implements MessagePayload {

    @Override
    public String getType() {
        return MessagePayloadType.INIT_RESPONSE;
    }

    @Override
    public void accept(MessagePayloadVisitor visitor) {
        visitor.visit(this);
    }

}

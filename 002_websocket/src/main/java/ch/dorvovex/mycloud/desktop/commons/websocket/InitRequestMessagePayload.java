/*
 * A payload with no fields: Jackson tags it with the INIT_REQUEST type name, and getType reports
 * that same constant.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Opens a session; the server answers with an InitResponseMessagePayload.
 */
@JsonTypeName(MessagePayloadType.INIT_REQUEST)
public class InitRequestMessagePayload implements MessagePayload {

    @Override
    public String getType() {
        return MessagePayloadType.INIT_REQUEST;
    }

    @Override
    public void accept(MessagePayloadVisitor visitor) {
        // Double dispatch: this selects the visitor's overload for this payload class.
        visitor.visit(this);
    }

}

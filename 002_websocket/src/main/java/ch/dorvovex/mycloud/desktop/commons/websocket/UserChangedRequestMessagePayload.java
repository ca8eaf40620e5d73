/*
 * Marks a user change without carrying data; it provides the userChangedRequest type id and
 * dispatches to the matching visit overload.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(MessagePayloadType.USER_CHANGED_REQUEST)
public class UserChangedRequestMessagePayload implements MessagePayload {

    @Override
    public String getType() {
        return MessagePayloadType.USER_CHANGED_REQUEST;
    }

    @Override
    public void accept(MessagePayloadVisitor visitor) {
        visitor.visit(this);
    }

}

/*
 * A payload that carries one status string. Jackson builds it through the no-argument constructor
 * and the setter, and both the type tag and getType use the RATELIMIT_RESPONSE name.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Acknowledges a RateLimitRequestMessagePayload with a status code such as "OK".
 */
@JsonTypeName(MessagePayloadType.RATELIMIT_RESPONSE)
public class RateLimitResponseMessagePayload implements MessagePayload {

    private String statusCode;

    /**
     * statusCode stays null until Jackson calls setStatusCode.
     */
    public RateLimitResponseMessagePayload() {/* Needed by jackson */}

    public RateLimitResponseMessagePayload(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String getType() {
        return MessagePayloadType.RATELIMIT_RESPONSE;
    }

    @Override
    public void accept(MessagePayloadVisitor visitor) {
        // Double dispatch to the visitor overload for this class.
        visitor.visit(this);
    }

}

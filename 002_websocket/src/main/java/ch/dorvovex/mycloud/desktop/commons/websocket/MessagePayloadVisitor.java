/*
 * Double dispatch over payload classes: each payload's accept calls visit(this), and the compiler
 * picks the overload from the concrete class. A handler thus gets typed payloads without
 * instanceof. A new payload class needs a new overload here.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

public interface MessagePayloadVisitor {

    void visit(PingRequestMessagePayload payload);

    void visit(PingResponseMessagePayload payload);

    void visit(InitRequestMessagePayload payload);

    void visit(InitResponseMessagePayload payload);

    void visit(RateLimitRequestMessagePayload payload);

    void visit(RateLimitResponseMessagePayload payload);

    void visit(EditionChangedRequestMessagePayload payload);

    void visit(UserChangedRequestMessagePayload payload);

    void visit(BackupSettingsChangedRequestMessagePayload payload);

}

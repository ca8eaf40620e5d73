/*
 * Holds the type ids shared by the @JsonTypeName and @JsonSubTypes annotations and by each
 * payload's getType. These strings appear verbatim in the JSON "type" field, so changing one
 * changes the wire format. Both communicating sides must use the same values.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

public final class MessagePayloadType {

    public static final String PING_REQUEST = "pingRequest";

    public static final String PING_RESPONSE = "pingResponse";

    public static final String INIT_REQUEST = "initRequest";

    public static final String INIT_RESPONSE = "initResponse";

    public static final String RATELIMIT_REQUEST = "rateLimitRequest";

    public static final String RATELIMIT_RESPONSE = "rateLimitResponse";

    public static final String EDITION_CHANGED_REQUEST = "editionChangedRequest";

    public static final String USER_CHANGED_REQUEST = "userChangedRequest";

    public static final String BACKUP_SETTINGS_CHANGED_REQUEST = "backupSettingsChangedRequest";

    private MessagePayloadType() { /* Constants holder, not instantiable */ }

}

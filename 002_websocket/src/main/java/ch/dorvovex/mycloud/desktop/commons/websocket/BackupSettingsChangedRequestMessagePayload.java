/*
 * Marks a backup-settings change with no data of its own; the type id and the visitor dispatch are
 * its only behaviour.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(MessagePayloadType.BACKUP_SETTINGS_CHANGED_REQUEST)
public class BackupSettingsChangedRequestMessagePayload implements MessagePayload {

    @Override
    public String getType() {
        return MessagePayloadType.BACKUP_SETTINGS_CHANGED_REQUEST;
    }

    @Override
    public void accept(MessagePayloadVisitor visitor) {
        visitor.visit(this);
    }

}

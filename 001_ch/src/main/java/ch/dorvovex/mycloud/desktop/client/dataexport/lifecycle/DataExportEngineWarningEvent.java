/*
 * Event describing an export warning: a warning type, free-text details and an engine state. The
 * error factory always pairs the type and details with STOPPING, while the public constructor lets
 * a caller choose any state. The three fields are final and exposed through getters.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class DataExportEngineWarningEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -3729197975100680419L;

    public enum WarningType {
        IGNORED_NAME,
        IGNORED_NAME_SPACES,
        IGNORED_FILE_ATTRIBUTES,
        IGNORED_PATH_FILE_LENGTH,
        IGNORED_FILE_SIZE,
        OUT_OF_LOCAL_DISK,
        TRANSFER_FAILED,
        NETWORK_OFFLINE,
        DOWNLOAD_INCOMPLETE,

        SYSTEM_GOING_TO_SLEEP,
    }

    private final DataExportChangedEventState state;
    private final String details;
    private final WarningType type;

    /**
     * details is stored unchanged.
     */
    public static DataExportEngineWarningEvent error(WarningType type, String detail) {
        return new DataExportEngineWarningEvent(DataExportChangedEventState.STOPPING, type, detail);
    }

    public DataExportEngineWarningEvent(DataExportChangedEventState state, WarningType type, String details) {
        this.state = state;
        this.details = details;
        this.type = type;
    }

    public DataExportChangedEventState getState() {
        return state;
    }

    public WarningType getWarningType() {
        return type;
    }

    public String getDetails() {
        return details;
    }


}

/*
 * Immutable event carrying one export engine state plus the data that state needs. Static
 * factories pick the state and fill only the relevant fields, routing through private constructors
 * into the full one; unset fields default to 0, false or null. For example, busy(5) holds BUSY
 * with 5 unprocessed events, progress(40) holds PROGRESS at 40 percent, and completed(path, 12)
 * holds the path and 12 processed events. Every factory passes false for persistPaused, and only
 * paused can set forced to true.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class DataExportEngineStateChangedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -3729197975100680419L;

    private final DataExportChangedEventState state;
    /**
     * Set only by busy and paused; zero for every other state.
     */
    private final int numberOfUnprocessedEvents;
    /**
     * Set only by progress and stored without a range check, so any int passed in is kept.
     */
    private final int percentageOfCompletedEvents;
    private final long numberOfProcessedEvent;
    private final boolean persistPaused;
    /**
     * Set only by completed; null in every other event.
     */
    private final String absoluteExportPath;
    /**
     * Set only by alert; null for other states.
     */
    private final DataExportEngineWarningEvent warningEvent;
    private final boolean forced;

    public static DataExportEngineStateChangedEvent initializing() {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.INITIALIZING, 0, false);
    }

    public static DataExportEngineStateChangedEvent busy(int numberOfUnprocessedEvents) {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.BUSY, numberOfUnprocessedEvents, false);
    }

    public static DataExportEngineStateChangedEvent progress(int percentageOfCompletedEvents) {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.PROGRESS, 0, percentageOfCompletedEvents, false);
    }

    public static DataExportEngineStateChangedEvent idle() {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.IDLE, 0, false);
    }

    public static DataExportEngineStateChangedEvent stopping() {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.STOPPING, 0, false);
    }

    public static DataExportEngineStateChangedEvent stopped() {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.STOPPED, 0, false);
    }

    /**
     * Percentage and unprocessed count stay 0, and warning stays null.
     */
    public static DataExportEngineStateChangedEvent completed(String absoluteExportPath, long numberOfProcessedEvent) {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.COMPLETED, 0, 0, false, absoluteExportPath, numberOfProcessedEvent);
    }

    public static DataExportEngineStateChangedEvent alert(DataExportEngineWarningEvent warningEvent) {
        // This event's state is always ALERT; the warning's own state is kept separately inside
        // warningEvent.
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.ALERT, 0, 0, false, null, 0, warningEvent, false);
    }

    /**
     * Short form used by most factories: no percentage, path, count or warning, and forced false.
     */
    private DataExportEngineStateChangedEvent(DataExportChangedEventState state, int numberOfUnprocessedEvents, boolean persistPaused) {
        this(state, numberOfUnprocessedEvents, 0, persistPaused, null, 0, null, false);
    }

    private DataExportEngineStateChangedEvent(DataExportChangedEventState state, int numberOfUnprocessedEvents, int percentageOfCompletedEvents, boolean persistPaused) {
        this(state, numberOfUnprocessedEvents, percentageOfCompletedEvents, persistPaused, null, 0, null, false);
    }

    private DataExportEngineStateChangedEvent(DataExportChangedEventState state, int numberOfUnprocessedEvents, int percentageOfCompletedEvents, boolean persistPaused, String absoluteExportPath) {
        this(state, numberOfUnprocessedEvents, percentageOfCompletedEvents, persistPaused, absoluteExportPath, 0, null, false);
    }

    private DataExportEngineStateChangedEvent(DataExportChangedEventState state, int numberOfUnprocessedEvents, int percentageOfCompletedEvents, boolean persistPaused, String absoluteExportPath, long numberOfProcessedEvent) {
        this(state, numberOfUnprocessedEvents, percentageOfCompletedEvents, persistPaused, absoluteExportPath, numberOfProcessedEvent, null, false);
    }

    /**
     * Full constructor that every other constructor delegates to; it only stores its arguments.
     */
    private DataExportEngineStateChangedEvent(DataExportChangedEventState state, int numberOfUnprocessedEvents, int percentageOfCompletedEvents, boolean persistPaused, String absoluteExportPath, long numberOfProcessedEvent, DataExportEngineWarningEvent warningEvent, boolean forced) {
        this.state = state;
        this.numberOfUnprocessedEvents = numberOfUnprocessedEvents;
        this.percentageOfCompletedEvents = percentageOfCompletedEvents;
        this.persistPaused = persistPaused;
        this.absoluteExportPath = absoluteExportPath;
        this.numberOfProcessedEvent = numberOfProcessedEvent;
        this.warningEvent = warningEvent;
        this.forced = forced;
    }

    public DataExportChangedEventState getState() {
        return state;
    }

    public int getNumberOfUnprocessedEvents() {
    	return numberOfUnprocessedEvents;
    }

    public int getPercentageOfCompletedEvents() {
        return percentageOfCompletedEvents;
    }

    public boolean isPersistPaused() {
        return persistPaused;
    }

    public String getAbsoluteExportPath() {
        return absoluteExportPath;
    }

    public long getNumberOfProcessedEvent() {
        return numberOfProcessedEvent;
    }

    public DataExportEngineWarningEvent getWarningEvent() {
        return warningEvent;
    }

    /**
     * Used by paused to carry the forced flag; percentage, path, count and warning stay empty.
     */
    private DataExportEngineStateChangedEvent(DataExportChangedEventState state, int numberOfUnprocessedEvents, boolean persistPaused, boolean forced) {
        this(state, numberOfUnprocessedEvents, 0, persistPaused, null, 0, null, forced);
    }

    /**
     * forced is stored as given and read back through isForced.
     */
    public static DataExportEngineStateChangedEvent paused(int numberOfUnprocessedEvents, boolean forced) {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.PAUSED, numberOfUnprocessedEvents, false, forced);
    }

    public static DataExportEngineStateChangedEvent pausing() {
        return new DataExportEngineStateChangedEvent(DataExportChangedEventState.PAUSING, 0, false);
    }

    public boolean isForced() {
        return forced;
    }

}

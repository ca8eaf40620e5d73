/*
 * Spring event handing a named Runnable and its maintenance category to whoever listens. The event
 * only carries the task and never runs it itself, so the listener decides when and on which thread
 * it runs.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class MaintenanceTaskEvent extends AbstractApplicationEvent {

    private static final long serialVersionUID = 9118510860938561437L;

    private final String name;
    private final Runnable task;
    private final MaintenanceType maintenanceType;

    public enum MaintenanceType {SELECTIVE_SYNC, BACKUP_FOLDERS_CHANGED, FILE_SIZE_LIMIT_CHANGED, BACKUP_TAKEOVER}

    public MaintenanceTaskEvent(String name, Runnable task, MaintenanceType maintenanceType) {
        this.name = name;
        this.task = task;
        this.maintenanceType = maintenanceType;
    }

    public String getName() {
        return name;
    }

    public Runnable getTask() {
        return task;
    }

    public MaintenanceType getMaintenanceType() {
        return maintenanceType;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(MaintenanceTaskEvent.class.getSimpleName(), ToStringStyle.JSON_STYLE)
                .append(MaintenanceTaskEvent.class.getSimpleName(), "")
                .append("name", name)
                .append("maintenanceType", maintenanceType)
                .append("task", task)
                .toString();
    }
}

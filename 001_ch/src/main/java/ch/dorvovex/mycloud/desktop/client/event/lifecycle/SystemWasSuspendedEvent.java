/*
 * Describes a span during which the system was suspended, held as two epoch-millisecond bounds.
 * Listeners can test whether a given timestamp fell inside that span.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

import java.time.Instant;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SystemWasSuspendedEvent extends AbstractApplicationEvent {
    private static final long serialVersionUID = -5632221333870035885L;

    private final long start;
    private final long end;

    public SystemWasSuspendedEvent(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Both bounds are inclusive: with start 1000 and end 5000, timestamps 1000 and 5000 return
     * true and 5001 returns false. If start exceeds end, no timestamp matches.
     */
    public boolean isTimestampWithinSleepPeriod(long timestamp) {
        return timestamp >= start && timestamp <= end;
    }

    @Override
    public String toString() {
        return new ToStringBuilder("SystemWasSuspendedEvent", ToStringStyle.JSON_STYLE)
                .append("SystemWasSuspendedEvent", "")
                .append("start", Instant.ofEpochMilli(start))
                .append("end", Instant.ofEpochMilli(end))
                .toString();
    }
}

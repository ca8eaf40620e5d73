package ch.dorvovex.mycloud.desktop.client.core;

import org.springframework.stereotype.Component;

@Component
public class DateTimeService {

    /**
     * @return The current date/ time as milliseconds since January 1, 1970.
     */
    public long now() {
        return System.currentTimeMillis();
    }
}

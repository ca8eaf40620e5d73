/*
 * Remembers each distinct error message in a HashSet guarded by this instance's lock, so a caller
 * can ask whether a message was seen before adding it.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class UniqueErrorCollectorService implements ErrorCollectorService {
    private final Set<String> errors = new HashSet<>();

    public UniqueErrorCollectorService() {

    }

    @Override
    public synchronized void add(String message) {
        // Set.add returns false for a duplicate, so adding the same message twice, null included,
        // throws IllegalArgumentException.
        if (!errors.add(message)) {
            throw new IllegalArgumentException("The error is already part of the list");
        }
    }

    @Override
    public synchronized boolean exists(String message) {
        return errors.contains(message);
    }
}

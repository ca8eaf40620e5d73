/*
 * Declares adding an error string and checking whether an error string exists.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector;

public interface ErrorCollectorService {
    public void add(String error);
    public boolean exists(String error);
}

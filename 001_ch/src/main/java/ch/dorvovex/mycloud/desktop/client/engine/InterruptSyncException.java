/*
 * Unchecked exception type that adds no fields or constructors to RuntimeException.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

public class InterruptSyncException extends RuntimeException {

    private static final long serialVersionUID = 4908776826190115987L;

}

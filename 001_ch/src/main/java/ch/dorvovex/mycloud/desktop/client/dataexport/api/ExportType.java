/*
 * Names the export scope, either photos only or everything.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

public class ExportType {

    public enum Type {
        PHOTO,
        ALL,

    }
}

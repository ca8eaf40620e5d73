// Stands in for the install4j launcher API (com.install4j.api.update.UpdateDescriptorEntry),
// which no registry serves.
package com.install4j.api.update;

/**
 * One entry element of an update descriptor.
 */
public class UpdateDescriptorEntry {

    private final String newVersion;

    UpdateDescriptorEntry(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }
}

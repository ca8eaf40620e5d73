// Stands in for the install4j launcher API (com.install4j.api.update.UpdateDescriptor), which no
// registry serves.
package com.install4j.api.update;

/**
 * The entries of an update descriptor (updates.xml), in document order.
 */
public class UpdateDescriptor {

    private final UpdateDescriptorEntry[] entries;

    UpdateDescriptor(UpdateDescriptorEntry[] entries) {
        this.entries = entries;
    }

    public UpdateDescriptorEntry[] getEntries() {
        return entries;
    }
}

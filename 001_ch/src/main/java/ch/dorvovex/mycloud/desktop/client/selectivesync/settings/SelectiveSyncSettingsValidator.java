/*
 * Returns true only if every excluded folder ends with a backslash and dot and has no forward
 * slash; an empty list returns true.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync.settings;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SelectiveSyncSettingsValidator {

    public boolean arePathsValid(List<String> excludedFolders) {
        return excludedFolders.stream().allMatch(p -> p.endsWith("\\.") && !p.contains("/"));
    }
}

/*
 * Drops every directory nested under another entry, comparing case-insensitively. It returns a new
 * sorted list and leaves the input unchanged.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class ChildDirectoryRemoval {

    public List<String> removeChildDirectories(List<String> directories) {
        List<String> cloned = new ArrayList<>(directories);
        cloned.sort(String::compareToIgnoreCase);

        for(int i = cloned.size() - 1; i > 0; i--) {
            for(int j = 0; j < i; j++) {

                String oneDirWithDot = cloned.get(i).toLowerCase(Locale.ENGLISH);
                String anotherDirWithDot = cloned.get(j).toLowerCase(Locale.ENGLISH);

                // The last character of each entry is cut before the prefix test: /a/ and /A/b/
                // become /a and /a/b, so /A/b/ is removed. Iterating from the end keeps the lower
                // indices valid after each remove.
                String oneDir = oneDirWithDot.substring(0, oneDirWithDot.length() - 1);
                String anotherDir = anotherDirWithDot.substring(0, anotherDirWithDot.length() - 1);

                if(oneDir.startsWith(anotherDir)) {
                    cloned.remove(i);
                    break;
                }
            }
        }
        return cloned;
    }
}

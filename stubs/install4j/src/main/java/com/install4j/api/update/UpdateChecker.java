// Stands in for the install4j launcher API (com.install4j.api.update.UpdateChecker), which no
// registry serves. The update descriptor is really read; updates are never scheduled here, as
// there is no install4j updater to download and run them.
package com.install4j.api.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.ApplicationLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateChecker {

    private UpdateChecker() {
    }

    /**
     * Reads the update descriptor (install4j's updates.xml: an updateDescriptor element holding
     * entry elements with a newVersion attribute) at the given URL.
     */
    public static UpdateDescriptor getUpdateDescriptor(String url, ApplicationDisplayMode applicationDisplayMode)
            throws UserCanceledException, IOException {
        // The display mode is ignored and no progress dialog shows, so this never throws
        // UserCanceledException.
        try (InputStream in = new URL(url).openStream()) {
            NodeList entryNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("entry");
            UpdateDescriptorEntry[] entries = new UpdateDescriptorEntry[entryNodes.getLength()];
            for (int i = 0; i < entries.length; i++) {
                // Only newVersion is kept; the other entry attributes are dropped.
                entries[i] = new UpdateDescriptorEntry(((Element) entryNodes.item(i)).getAttribute("newVersion"));
            }
            return new UpdateDescriptor(entries);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read the update descriptor at " + url, e);
        }
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers (so 1.10 is
     * greater than 1.9); a missing part counts as 0.
     */
    public static boolean isVersionGreaterThan(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";
            int result = part1.matches("\\d+") && part2.matches("\\d+")
                    ? new BigInteger(part1).compareTo(new BigInteger(part2))
                    : part1.compareTo(part2);
            if (result != 0) {
                return result > 0;
            }
        }
        return false;
    }

    /**
     * Whether the install4j updater has downloaded an update to run on the next start; it never
     * has here.
     */
    public static boolean isUpdateScheduled() {
        return false;
    }

    /**
     * Would run a scheduled update's installer; as none is ever scheduled here, nothing is done.
     */
    public static void executeScheduledUpdate(List<String> arguments, boolean restart,
                                              ApplicationLauncher.Callback callback) {
    }
}

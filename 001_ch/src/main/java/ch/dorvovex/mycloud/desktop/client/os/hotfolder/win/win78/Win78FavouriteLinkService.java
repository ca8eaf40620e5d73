/*
 * Adds and removes an Explorer favourite for a folder by writing or deleting a .lnk shortcut in
 * the Links folder under the USERPROFILE environment directory. Both methods derive the shortcut
 * name from the last segment of the normalised folder path, so install and uninstall only pair up
 * when given the same folder.
 */
package ch.dorvovex.mycloud.desktop.client.os.hotfolder.win.win78;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import mslinks.ShellLink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates "favourite link" to a folder inside Windows 7/8 Explorer.
 */
public class Win78FavouriteLinkService {
    private static final Logger LOG = LoggerFactory.getLogger(Win78FavouriteLinkService.class);

    public void install(Path directory, Path icon) {
        File userProfileDirectory = new File(System.getenv("USERPROFILE"));
        LOG.info("UserProfileDirectory: {}", userProfileDirectory);

        // Normalising first drops "." and ".." segments, so C:\Data\MyCloud\sub\.. gives the name
        // MyCloud and the shortcut MyCloud.lnk.
        String fileName = directory.normalize().toFile().getName();
        Path linksDirectory = userProfileDirectory.toPath().resolve("Links");
        boolean isLinksDirectoryExist = linksDirectory.toFile().exists();
        if (!isLinksDirectoryExist) {
            LOG.warn("Cannot install favourite link, Links directory does not exist {}", linksDirectory);
            return;
        }

        File shortCut = linksDirectory.resolve(fileName + ".lnk").toFile();
        // The shortcut targets the absolute folder path and takes its icon from the absolute icon
        // path; icon index 0 selects the first icon in that file.
        ShellLink sl = ShellLink.createLink(directory.toFile().getAbsolutePath()).setIconLocation(icon.toFile().getAbsolutePath());
        sl.getHeader().setIconIndex(0);

        String shortCutAbsolutePath = shortCut.getAbsolutePath();
        try {
            // A failed write is logged and swallowed, so callers get no signal that the link is
            // absent.
            sl.saveTo(shortCutAbsolutePath);
        } catch (IOException e) {
            LOG.warn("Cannot install favourite link: {}", shortCutAbsolutePath, e);
            return;
        }
        LOG.info("Favourite link was created: {} -> {} ", shortCutAbsolutePath, sl.resolveTarget());
    }

    public void uninstall(Path directory) {
        File userProfileDirectory = new File(System.getenv("USERPROFILE"));
        LOG.info("UserProfileDirectory: {}", userProfileDirectory);

        String fileName = directory.normalize().toFile().getName();
        File shortCut = userProfileDirectory.toPath().resolve("Links").resolve(fileName + ".lnk").toFile();
        boolean shortCutExists = shortCut.exists();
        LOG.info("Favourite link to delete: {}", shortCut);
        if (shortCutExists) {
            // The boolean from delete is only logged; a failed delete leaves the shortcut in place
            // without an error.
            boolean deleted = shortCut.delete();
            LOG.info("Favourite link deleted: {}", deleted);
        } else {
            LOG.info("Favourite link does not exist. Nothing to delete");
        }
    }
}

/*
 * Shows a path in the desktop file manager via java.awt.Desktop, opening the path itself if it is
 * a directory and otherwise its parent directory. Failures to open are reported to the user
 * through NotificationService.
 */
package ch.dorvovex.mycloud.desktop.client.os.filemanager;

import ch.dorvovex.mycloud.desktop.client.os.notification.NotificationService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileManagerService {

	private static final Logger LOG = LoggerFactory.getLogger(FileManagerService.class);

	private final NotificationService notificationService;

	@Autowired
	public FileManagerService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public void open(Path location) {
		LOG.info("Open in FileManager: {}", location);

		Desktop desktop = Desktop.getDesktop();

		File file = location.toFile();
		// isDirectory is also false for missing paths, so /a/b/report.txt and a missing /a/b/gone
		// both lead to opening /a/b.
		if (!file.isDirectory()) {
			// open parent directory
			file = file.getParentFile();
		}

		if (!file.exists()) {
			LOG.info("Cannot open directory in FileManager, since directory does not exist: {}", file);
			return;
		}

		try {
			desktop.open(file);
		} catch (IOException e) {
			LOG.warn("Failed to open directory in FileManager: {}", file, e);

			// Besides the log entry, the user sees a warning notification naming the directory.
			notificationService.showWarning("Temporary problem", "Failed to open directory in FileManager: " + file);
		}
	}

}

/*
 * Opens a URI in the system's default browser through java.awt.Desktop, unless JavaFXPlatformUtil
 * reports headless mode.
 */
package ch.dorvovex.mycloud.desktop.client.os.browser;

import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BrowserService {

	private static final Logger LOG = LoggerFactory.getLogger(BrowserService.class);

	private final JavaFXPlatformUtil javaFXPlatformUtil;

	@Autowired
	public BrowserService(JavaFXPlatformUtil javaFXPlatformUtil) {
		this.javaFXPlatformUtil = javaFXPlatformUtil;
	}

	public void open(URI uri) {
		LOG.info("Opening in browser: {}", uri);

		// The headless check comes first, so no AWT Desktop call is made when there is no display.
		if (javaFXPlatformUtil.isHeadless()) {
			LOG.info("Running in headless mode. Cannot open URI: {}", uri);
			return;
		}

		// Without Desktop support or its browse action (e.g. Linux without GNOME), nothing happens
		// and nothing is logged.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop desktop = Desktop.getDesktop();
			try {
				// browse hands the URI to the platform's default handler for its scheme.
				desktop.browse(uri);
			} catch (IOException e) {
				// Browse failures are logged as warnings without the exception and are not passed
				// to the caller, which returns normally.
				LOG.warn("Failed to open browser: {}", uri);
			}
		}
	}

}

/*
 * Lets JavaScript in the login web page write to the application log and open a path on the login
 * broker in the system browser. LoginController injects an instance into each loaded page as the
 * global `java` object, so page console output, page errors and `openLoginBrokerWindowFromDC`
 * calls all arrive here.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.login;

import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JavaBridge {

    private static final Logger LOG = LoggerFactory.getLogger(JavaBridge.class);

    private final RuntimeClientSettings runtimeClientSettings;

    public JavaBridge(RuntimeClientSettings runtimeClientSettings) {
        this.runtimeClientSettings = runtimeClientSettings;
    }

    public void error(String text) {
        LOG.error(text);
    }

    public void log(String text) {
        LOG.info(text);
    }

    public void openExternalBrowser(String path) throws URISyntaxException {
        String baseLoginBroker = runtimeClientSettings.getBaseLoginBroker();
        // The path is joined to the broker base by plain concatenation with no separator added; a
        // malformed result throws URISyntaxException back to the calling script before any browser
        // is opened.
        URI uri = new URI(baseLoginBroker + path);
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.browse(uri);
        } catch (IOException e) {
            // A launch failure is only logged, so the script call still returns normally.
            LOG.warn("Failed to open browser: {}", uri);
        }
    }
}

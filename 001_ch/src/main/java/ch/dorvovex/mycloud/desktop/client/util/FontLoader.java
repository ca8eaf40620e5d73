/*
 * Registers the bundled font weights with JavaFX by reading each classpath file and loading its
 * fonts; failures are only logged, so startup continues without the missing font.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public final class FontLoader {
    private final static Logger LOG = LoggerFactory.getLogger(FontLoader.class);

    private final static String[] FONTS = {
            "TheSansB_300_.ttf",
            "TheSansB_400_.ttf",
            "TheSansB_500_.ttf",
            "TheSansB_600_.ttf",
            "TheSansB_700_.ttf"
    };

    private FontLoader() {
    }

    public static void loadFonts() {
        for (String classPathFontFilename : FONTS) {
            loadFont(classPathFontFilename);
        }
    }

    public static void loadFont(String classPathFontFilename) {
        ClassPathResource classPathResource = new ClassPathResource(classPathFontFilename);

        try (InputStream fontInputStream = classPathResource.getInputStream()) {
            LOG.debug("Fonts loading from file: {}", classPathFontFilename);

            // The size only applies to the returned Font objects; the registered family can later
            // be used at any size.
            Font[] fonts = Font.loadFonts(fontInputStream, 10.0);

            // A null result means JavaFX could not read the data as a font.
            boolean fontLoadSucceeded = fonts != null;
            if (fontLoadSucceeded) {
                LOG.debug("Fonts loaded: {}", Arrays.asList(fonts));
            } else {
                LOG.error("Failed to load fonts: {}", classPathFontFilename);
            }
        } catch (IOException e) {
            // Also covers a missing classpath file, since getInputStream throws an IOException
            // then.
            LOG.error("Failed to load fonts", e);
        }
    }
}

package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import javafx.fxml.FXMLLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainViewLoadTest {

    @Test
    void mainViewLoadsWithSpringControllersAsInit(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            LocalizationService localizationService = app.bean(LocalizationService.class);
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(Screen.MAIN_BACKGROUND.getFxmlPath()),
                localizationService.getResourceBundle());
            fxmlLoader.setControllerFactory(app.client::getBean);

            assertNotNull(fxmlLoader.load());
            assertSame(app.bean(MainController.class), fxmlLoader.getController());
        }
    }
}

package ch.dorvovex.mycloud.desktop.client.j12try;

import java.nio.file.Files;
import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationLifeCycleManager;
import org.junit.jupiter.api.Test;

/** TEMPORARY (j12): a by-use try behind the edition check; removed before the report. */
class J12TryByUse {
    @Test
    void tryIt() throws Exception {
        Path home = Path.of(System.getProperty("j12.home", "/tmp/j12-try"));
        Files.createDirectories(home);
        boolean signIn = !Files.exists(home.resolve("Library"));
        try (ClientAndCloud app = ClientAndCloud.start(home, signIn ? "anna" : null)) {
            app.accounts().account("anna");
            if (!Boolean.getBoolean("j12.nofeature")) {
                app.accounts().grantFeature("anna", "Dorvovex::myCloud::Feature::BackupClient");
            }
            if (signIn) {
                String userId = app.accounts().account("anna").identifier;
                ch.dorvovex.mycloud.standin.BackupRegistry reg = app.cloud.getBean(ch.dorvovex.mycloud.standin.BackupRegistry.class);
                String old = reg.register(userId, null, "old-pc", "old-serial", null, "olduser");
                String p = "/Backup/" + old + "/olduser/Photos_1/";
                reg.addFolder(userId, old, "Photos", "/tmp/j12-ci/Photos", p);
                ch.dorvovex.mycloud.standin.FileStore fs = app.cloud.getBean(ch.dorvovex.mycloud.standin.FileStore.class);
                fs.putFile(userId, p + "p.txt", fs.receive(userId, new java.io.ByteArrayInputStream("photo".getBytes())), System.currentTimeMillis() / 1000 * 1000);
            }
            javafx.fxml.FXMLLoader l = new javafx.fxml.FXMLLoader(getClass().getResource(
                ch.dorvovex.mycloud.desktop.client.ui.screen.Screen.MAIN_BACKGROUND.getFxmlPath()),
                app.bean(ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService.class).getResourceBundle());
            l.setControllerFactory(app.client::getBean);
            l.load();
            Thread t = new Thread(app.bean(ApplicationLifeCycleManager.class)::start);
            t.setDaemon(true);
            t.start();
            Thread.sleep(8000);
            app.bean(ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher.class).publishChangeScreenUserRequestEvent(
                ch.dorvovex.mycloud.desktop.client.ui.screen.Screen.SETTINGS_WITH_BACKUP_TAB_SELECTED, java.util.Map.of());
            Path stop = Path.of("/tmp/j12-stop");
            Path revoke = Path.of("/tmp/j12-revoke");
            Files.deleteIfExists(stop);
            long end = System.currentTimeMillis() + 40 * 60_000;
            while (!Files.exists(stop) && System.currentTimeMillis() < end) {
                if (Files.exists(revoke)) {
                    Files.delete(revoke);
                    app.accounts().revokeFeature("anna", "Dorvovex::myCloud::Feature::BackupClient");
                }
                Thread.sleep(500);
            }
        }
    }
}

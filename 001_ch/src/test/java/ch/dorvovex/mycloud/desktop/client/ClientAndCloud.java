package ch.dorvovex.mycloud.desktop.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import ch.dorvovex.mycloud.standin.Accounts;
import ch.dorvovex.mycloud.standin.CloudStandinApp;
import com.github.sytero.desktop.client.DesktopClientSpringFxApp;
import javafx.application.Platform;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Test support: the cloud stand-in (stubs/cloud) and the client's Spring context started in this
 * JVM, the client joined as DesktopClientSpringFxApp.init joins it, on a scratch home.
 */
public final class ClientAndCloud implements AutoCloseable {

    public final ConfigurableApplicationContext cloud;
    public final ConfigurableApplicationContext client;
    public final Path home;

    private ClientAndCloud(ConfigurableApplicationContext cloud, ConfigurableApplicationContext client, Path home) {
        this.cloud = cloud;
        this.client = client;
        this.home = home;
    }

    /** A fresh home: nobody signed in. */
    public static ClientAndCloud start(Path home) {
        return start(home, null);
    }

    /**
     * With userName, the settings file holds that user signed in (the token from the stand-in's own
     * code exchange) with the sync folder home/myCloud, as after onboarding.
     */
    public static ClientAndCloud start(Path home, String userName) {
        startJavaFx();
        ConfigurableApplicationContext cloud = CloudStandinApp.start("--cloud.port=0",
            "--cloud.data=" + home.resolve("cloud-data"));
        try {
            String port = CloudStandinApp.baseUrl(cloud).replaceAll(".*:", "");
            if (userName != null) {
                Accounts accounts = cloud.getBean(Accounts.class);
                String token = accounts.exchangeCode(accounts.newCode(userName));
                writeSignedInSettings(home, accounts.account(userName).identifier, token);
            }
            ConfigurableApplicationContext client = new SpringApplicationBuilder(DesktopClientSpringFxApp.class)
                .web(WebApplicationType.SERVLET)
                .headless(false)
                .run("--server.address=127.0.0.1", "--server.port=0", "--cloud.port=" + port,
                    "--user.directory.override=" + home, "--clientid.override=test-client");
            return new ClientAndCloud(cloud, client, home);
        } catch (RuntimeException | IOException e) {
            cloud.close();
            throw new IllegalStateException(e);
        }
    }

    private static void writeSignedInSettings(Path home, String userId, String token) throws IOException {
        Path syncDirectory = Files.createDirectories(home.resolve("myCloud"));
        Path settings = Files.createDirectories(
            home.resolve("Library").resolve("Application Support").resolve("myCloud Desktop").resolve("settings"));
        // No credential store on this host: the token stays in the settings file.
        String json = new SerializerUtils().toJSON(Map.of("userid", userId, "bearerToken", token,
            "useCredentialManager", false,
            "syncDirectory", syncDirectory.toString(), "firstStartupDone", true,
            "backupSettings", Map.of("enabled", false), "mediaUploadEnabled", Map.of("enabled", false)));
        Files.writeString(settings.resolve("settings.json"), json, StandardCharsets.UTF_8);
    }

    private static void startJavaFx() {
        try {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // One toolkit serves every test of this JVM.
        }
    }

    public <T> T bean(Class<T> type) {
        return client.getBean(type);
    }

    public Accounts accounts() {
        return cloud.getBean(Accounts.class);
    }

    @Override
    public void close() {
        try {
            client.close();
        } finally {
            cloud.close();
        }
    }
}

package ch.dorvovex.mycloud.desktop.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.os.browser.BrowserService;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtils;
import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.linux.LinuxCredentialManager;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import ch.dorvovex.mycloud.standin.Accounts;
import ch.dorvovex.mycloud.standin.CloudStandinApp;
import ch.dorvovex.mycloud.standin.FileStore;
import com.github.sytero.desktop.client.DesktopClientSpringFxApp;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Test support: the cloud stand-in (stubs/cloud) and the client's Spring context started in this
 * JVM, the client joined as DesktopClientSpringFxApp.init joins it, on a scratch home. Closing
 * first stops a started client's working threads (in a run the JVM's exit ends them; here they
 * would outlive the context and, once its port is reused, reconnect to a later test's stand-in)
 * and hides every window, so the next test sees only its own.
 */
public final class ClientAndCloud implements AutoCloseable {

    /** The host's browser, as a host part: records what the client hands it. */
    public static class HostBrowser extends BrowserService {
        /**
         * The client's threads add entries while the test thread reads them, hence a list safe for
         * both without locking.
         */
        public final List<URI> opened = new CopyOnWriteArrayList<>();

        public HostBrowser() {
            // open is overridden and never calls super, so nothing is handed to the real host.
            super(null);
        }

        @Override
        public void open(URI uri) {
            opened.add(uri);
        }
    }

    /** The host's file manager, as a host part: records what the client hands it. */
    public static class HostFileManager extends FileManagerService {
        /**
         * The client's threads add entries while the test thread reads them, hence a list safe for
         * both without locking.
         */
        public final List<Path> opened = new CopyOnWriteArrayList<>();

        public HostFileManager() {
            super(null);
        }

        @Override
        public void open(Path location) {
            opened.add(location);
        }
    }

    public final ConfigurableApplicationContext cloud;
    public final ConfigurableApplicationContext client;
    public final Path home;
    /**
     * Volatile because startClient sets it and close reads it, possibly on another thread.
     */
    private volatile boolean started;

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
        return start(home, userName, null);
    }

    /**
     * As start(home, userName), with randomUtils (if not null) as the client's primary RandomUtils:
     * the code's own seam for the waits it draws.
     */
    public static ClientAndCloud start(Path home, String userName, RandomUtils randomUtils) {
        // No host parts. The array is empty rather than null, because the private start loops over
        // it.
        return start(home, userName, randomUtils, new Object[0]);
    }

    /**
     * As start(home, userName), with each of hostParts registered first as the client's primary
     * bean of its own class: a test's stand-in for what the host does (its browser, its file
     * manager), so the client's part runs up to the host.
     */
    public static ClientAndCloud startWithHost(Path home, String userName, Object... hostParts) {
        return start(home, userName, null, hostParts);
    }

    @SuppressWarnings("unchecked")
    private static ClientAndCloud start(Path home, String userName, RandomUtils randomUtils, Object[] hostParts) {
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
                .initializers(context -> {
                    if (randomUtils != null) {
                        ((GenericApplicationContext) context).registerBean("testRandomUtils", RandomUtils.class,
                            () -> randomUtils, definition -> definition.setPrimary(true));
                    }
                    // Primary, so wherever the client injects one of these types, this instance is
                    // chosen over the client's own bean.
                    for (Object hostPart : hostParts) {
                        ((GenericApplicationContext) context).registerBean(hostPart.getClass().getName(),
                            (Class<Object>) hostPart.getClass(), () -> hostPart, definition -> definition.setPrimary(true));
                    }
                })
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

    /** The client's own folder in a home (this host takes the macOS layout): logs, crash files, settings/. */
    public static Path appFolder(Path home) {
        // Must match the folder LinuxCredentialManager builds from application.name, or the token
        // written here is not where the client reads it.
        return home.resolve("Library").resolve("Application Support").resolve("myCloud Desktop");
    }

    private static void writeSignedInSettings(Path home, String userId, String token) throws IOException {
        Path syncDirectory = Files.createDirectories(home.resolve("myCloud"));
        Path settings = Files.createDirectories(appFolder(home).resolve("settings"));
        // The token in the host's store (LinuxCredentialManager's file), not in settings.json.
        Files.writeString(settings.resolve(LinuxCredentialManager.TOKEN_FILE_NAME), token, StandardCharsets.UTF_8);
        // These keys must match the names in the client's settings JSON. Backup and media upload
        // start disabled.
        String json = new SerializerUtils().toJSON(Map.of("userid", userId, "useCredentialManager", true,
            "syncDirectory", syncDirectory.toString(), "firstStartupDone", true,
            "backupSettings", Map.of("enabled", false), "mediaUploadEnabled", Map.of("enabled", false)));
        Files.writeString(settings.resolve("settings.json"), json, StandardCharsets.UTF_8);
    }

    private static void startJavaFx() {
        // Not headless, as the program runs (headless(false)); the stand-in, started first, would
        // otherwise set java.awt.headless=true for the whole JVM.
        System.setProperty("java.awt.headless", "false");
        try {
            Platform.startup(() -> { });
            // Closing a test's last window must not end the toolkit that later tests in this JVM
            // still need.
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // One toolkit serves every test of this JVM.
        }
    }

    /**
     * Starts the client as the program does once its context is up: MainView loaded with Spring's
     * controllers (DesktopClientSpringFxApp.init), then ApplicationLifeCycleManager.start
     * (UIBootstrap.start; here on the caller's thread).
     */
    public ClientAndCloud startClient() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(ClientAndCloud.class.getResource(Screen.MAIN_BACKGROUND.getFxmlPath()),
            bean(LocalizationService.class).getResourceBundle());
        // Controllers come from the client context, so they get its beans injected.
        fxmlLoader.setControllerFactory(client::getBean);
        fxmlLoader.load();
        // Set before the lifecycle starts, so close also stops the threads of a start that throws
        // partway.
        started = true;
        // The start scans java.io.tmpdir for crash files (and deletes those it logs): here the
        // scratch home's tmp, as a run gets it by -Djava.io.tmpdir, not the host's shared /tmp.
        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", Files.createDirectories(home.resolve("tmp")).toString());
        try {
            bean(ApplicationLifeCycleManager.class).start();
        } finally {
            // Restored even when the start fails, so later code sees the host's own tmpdir again.
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        return this;
    }

    /** Before startClient: the signed-in user's settings without a sync folder, as right after sign-in. */
    public ClientAndCloud withoutSyncFolder() {
        SettingsProvider settingsProvider = bean(SettingsProvider.class);
        // Loads the settings written by start before the update changes them.
        settingsProvider.init();
        settingsProvider.update(settings -> {
            settings.setSyncDirectory(null);
            settings.setFirstStartupDone(false);
        });
        return this;
    }

    public <T> T bean(Class<T> type) {
        return client.getBean(type);
    }

    public Accounts accounts() {
        return cloud.getBean(Accounts.class);
    }

    /** http://127.0.0.1:port of the client's local REST server. */
    public String localServer() {
        // The port is the one the system picked for --server.port=0.
        return "http://127.0.0.1:" + ((WebServerApplicationContext) client).getWebServer().getPort();
    }

    /**
     * Stores a file for the user at the stand-in, as another computer's upload would, at a storage
     * path such as "/Drive/Docs/a.txt" or "/Backup/uid/user/Docs_1/a.txt" (missing folders are
     * made); the stand-in then asks the user's connections to fetch events.
     */
    public void putRemote(String userName, String storagePath, byte[] content, long modificationTime) {
        FileStore files = cloud.getBean(FileStore.class);
        String userId = accounts().account(userName).identifier;
        files.putFile(userId, storagePath, files.receive(userId, new ByteArrayInputStream(content)), modificationTime);
    }

    /** As putRemote with now as modification time, in whole seconds (what the client keeps). */
    public void putRemote(String userName, String storagePath, byte[] content) {
        // Integer division drops the milliseconds: 123456 becomes 123000.
        putRemote(userName, storagePath, content, System.currentTimeMillis() / 1000 * 1000);
    }

    @Override
    public void close() {
        try {
            if (started) {
                // As an automatic pause stops them: nothing is stored, so a next start in this home is not paused.
                bean(ApplicationEventPublisher.class).publishAutoPauseRequest();
            }
            // Runs whether or not the client was started, so windows left by a failed start are
            // hidden too.
            OnScreen.hideAll();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                client.close();
            } finally {
                cloud.close();
            }
        }
    }
}

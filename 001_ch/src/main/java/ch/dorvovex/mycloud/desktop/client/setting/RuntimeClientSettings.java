/*
 * Gathers the desktop client's runtime settings: Spring injects property values and a
 * ServiceEndpointsProvider, and getters return them unchanged, append fixed paths to endpoints
 * looked up on each call, or build per-user file system paths for the current OS. Two user-agent
 * strings are built once in the constructor. A separate init call logs the configuration, host
 * hardware and memory, and the loaded font names. The file system getters chain together: user
 * directory, then app root, then the logs and settings folders and the files inside them.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import ch.dorvovex.mycloud.desktop.client.util.OSArchitectureChecker;
import ch.dorvovex.mycloud.desktop.client.util.OSUtils;
import ch.dorvovex.mycloud.desktop.client.util.SystemInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javafx.scene.text.Font;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Spring builds a single bean of this class; after construction every field is final, so the
 * values cannot change while the application runs.
 */
@Component
public class RuntimeClientSettings {
    private static final Logger LOG = LoggerFactory.getLogger(RuntimeClientSettings.class);

    private final Environment environment;
    private final String applicationName;
    private final String applicationVersion;
    private final String launcherVersion;
    private final String coreVersion;
    private final String serverAddress;
    private final int serverPort;
    private final String userDirectoryOverride;
    private final String baseWebLoginAccessCodePath;
    private final String baseLoginPath;
    private final String baseLoginExternalPath;
    private final String baseWebDownloadURI;
    private final String identityServerMePath;
    private final String identityServerGetCodePath;
    private final String identityServerGetTokenFromCodePath;
    private final String identityLogoutPath;
    private final String identityFirstStateStop;
    private final String identitySecondStateStop;
    private final String identityThirdStateStop;
    private final String identityLoginFourthSuccessTracking;
    private final String identityBrokerTermsConditionStateStop;
    /**
     * Only the scheme part, such as "wss"; getDesktopNotificationServerWebSocketURI puts it in
     * front of the notification endpoint's host.
     */
    private final String desktopNotificationServerWebSocketScheme;
    private final String desktopNotificationServerWebSocketPath;
    private final String httpClientUserAgent;
    private final String webSocketUserAgent;
    private final String quotaV2ServerPath;
    private final int logCollectorQueueSize;
    /**
     * Host endpoints are not stored in fields; getters ask this provider by key on every call, so
     * they return whatever it holds at that moment.
     */
    private final ServiceEndpointsProvider serviceEndpointsProvider;

    @Autowired
    public RuntimeClientSettings(Environment environment,
                                 @Value("${application.name}") String applicationName,
                                 @Value("${application.version}") String applicationVersion,
                                 @Value("${launcher.version}") String launcherVersion,
                                 @Value("${core.version}") String coreVersion,
                                 @Value("${server.address}") String serverAddress,
                                 @Value("${server.port}") int serverPort,
                                 @Value("${user.directory.override:#{null}}") String userDirectoryOverride,
                                 @Value("${base.web.download.uri}") String baseWebDownloadURI,
                                 @Value("${base.web.login.access.code.path}") String baseWebLoginAccessCodePath,
                                 @Value("${base.login.path}") String baseLoginPath,
                                 @Value("${base.login.external.path}") String baseLoginExternalPath,
                                 @Value("${identity.server.me.path}") String identityServerMePath,
                                 @Value("${identity.server.getToken.path}") String identityServerGetTokenFromCodePath,
                                 @Value("${identity.login.first.state}") String identityLoginFirstStateStop,
                                 @Value("${identity.login.second.state}") String identityLoginSecondStateStop,
                                 @Value("${identity.login.third.state}") String identityLoginThirdStateStop,
                                 @Value("${identity.login.fourth.success.tracking}") String identityLoginFourthSuccessTracking,
                                 @Value("${identity.login.terms-conditions.state}") String identityBrokerTermsConditionStateStop,
                                 @Value("${identity.logout.path}") String identityLogoutPath,
                                 @Value("${identity.server.getCode.path}") String identityServerGetCodePath,
                                 @Value("${desktop.notification.server.websocket.scheme}") String desktopNotificationServerWebSocketScheme,
                                 @Value("${desktop.notification.server.websocket.path}") String desktopNotificationServerWebSocketPath,
                                 @Value("${quotaV2.server.path}") String quotaV2ServerPath,
                                 @Value("${log.collector.queue.size}") int logCollectorQueueSize,
                                 ServiceEndpointsProvider serviceEndpointsProvider) {
        this.environment = environment;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.launcherVersion = launcherVersion;
        this.coreVersion = coreVersion;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.userDirectoryOverride = userDirectoryOverride;
        this.baseWebDownloadURI = baseWebDownloadURI;
        this.baseWebLoginAccessCodePath = baseWebLoginAccessCodePath;
        this.baseLoginPath = baseLoginPath;
        this.baseLoginExternalPath = baseLoginExternalPath;
        this.identityServerMePath = identityServerMePath;
        this.identityServerGetCodePath = identityServerGetCodePath;
        this.identityServerGetTokenFromCodePath = identityServerGetTokenFromCodePath;
        this.identityLogoutPath = identityLogoutPath;
        this.identityFirstStateStop = identityLoginFirstStateStop;
        this.identitySecondStateStop = identityLoginSecondStateStop;
        this.identityThirdStateStop = identityLoginThirdStateStop;
        this.identityLoginFourthSuccessTracking = identityLoginFourthSuccessTracking;
        this.identityBrokerTermsConditionStateStop = identityBrokerTermsConditionStateStop;
        this.desktopNotificationServerWebSocketScheme = desktopNotificationServerWebSocketScheme;
        this.desktopNotificationServerWebSocketPath = desktopNotificationServerWebSocketPath;
        // getPlatform reads only static OS flags, so it can run here before the remaining fields
        // are set. For example, core version V on Windows gives "Example.Desktop.Http.Client/V
        // (Win/" + OSUtils.getOS() + ")".
        this.httpClientUserAgent = "Example.Desktop.Http.Client/" + coreVersion + " " + getPlatform();
        this.webSocketUserAgent = "Example.Desktop.WebSocket.Client/" + coreVersion + " " + getPlatform();
        this.serviceEndpointsProvider = serviceEndpointsProvider;
        this.quotaV2ServerPath = quotaV2ServerPath;
        this.logCollectorQueueSize = logCollectorQueueSize;
    }

    /**
     * printApplicationProperties has no catch, so an exception there ends init before the system
     * and font info are logged. The other two methods each catch their own exceptions.
     */
    public void init() {
        printApplicationProperties();
        printSystemInfo();
        printFontInfo();
    }

    private void printApplicationProperties() {
        // "sun.arch.data.model" holds the JVM's bit width, such as "64", and may be null on JVMs
        // that don't set it.
        LOG.info("Java version: {}, bit mode: {}, home: {}", System.getProperty("java.version"), System.getProperty("sun.arch.data.model"), System.getProperty("java.home"));
        LOG.info("SpringActiveProfiles: {}",  Arrays.asList(environment.getActiveProfiles()));
        LOG.info("ApplicationName: {}", applicationName);
        LOG.info("LauncherVersion: {}", launcherVersion);
        LOG.info("CoreVersion: {}", coreVersion);
        LOG.info("ServerAddress: {}", serverAddress);
        LOG.info("ServerPort: {}", serverPort);
        LOG.info("UserDirectoryOverride: {}", userDirectoryOverride);

        // Takes the first root that File.listRoots returns: "/" on Unix-like systems, and on
        // Windows whichever drive is listed first. An empty array would throw here.
        File systemDrive = File.listRoots()[0];
        printDriveInfo("SystemDrive", systemDrive.toString());

        LOG.info("BaseWebLoginAccessCodePath: {}", baseWebLoginAccessCodePath);
        LOG.info("BaseLoginPath: {}", baseLoginPath);
        LOG.info("baseLoginExternalPath: {}", baseLoginExternalPath);
        LOG.info("BaseWebDownloadURI: {}", baseWebDownloadURI);
        LOG.info("IdentityServerMePath: {}", identityServerMePath);
        LOG.info("IdentityFirstStateStop: {}", identityFirstStateStop);
        LOG.info("IdentitySecondStateStop: {}", identitySecondStateStop);
        LOG.info("IdentityThirdStateStop: {}", identityThirdStateStop);
        LOG.info("identityBrokerTermsConditionStateStop: {}", identityBrokerTermsConditionStateStop);
        LOG.info("DesktopNotificationServerWebSocketPath: {}", desktopNotificationServerWebSocketPath);
        LOG.info("HttpClientUserAgent: {}", httpClientUserAgent);
        LOG.info("WebSocketUserAgent: {}", webSocketUserAgent);
    }

    private void printSystemInfo() {
        try {
            // getDetailedVersion may start a "cmd /c ver" process on Windows, so this line can
            // block until that process's output ends.
            LOG.info("Operating system: {}, 64bit: {}, detailedVersion: {}", OSUtils.getOS(), is64BitOs(), getDetailedVersion());

            if (SystemUtils.IS_OS_WINDOWS) {
                LOG.info("Windows processor architecture: {}, is physical ARM: {}, JVM running on ARM: {}",
                        SystemInfo.getProcessorArchitecture(),
                        SystemInfo.isProcessorArchitectureArm(),
                        OSArchitectureChecker.isArm());
                // Warns when Windows reports an ARM processor but the running JVM is not an ARM
                // build, meaning it runs under emulation.
                if (SystemInfo.isProcessorArchitectureArm() && !OSArchitectureChecker.isArm()) {
                    LOG.warn("Running on Windows: JVM is not native for ARM CPU. Performance or compatibility issues may occur");
                }
            }

            LOG.info("Available processors (cores): {}", Runtime.getRuntime().availableProcessors());

            // The cast to the com.sun.management subtype is needed for physical memory sizes. On a
            // JVM without that subtype the ClassCastException goes to the catch below, and the
            // remaining lines are skipped.
            OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            LOG.info("Total physical memory size: {}", FileUtils.readableFileSize(operatingSystemMXBean.getTotalPhysicalMemorySize()));
            LOG.info("Free physical memory size: {}", FileUtils.readableFileSize(operatingSystemMXBean.getFreePhysicalMemorySize()));
            // Runtime totalMemory is the heap the JVM has reserved so far, and freeMemory is the
            // unused part of it. maxMemory is the heap limit the JVM may grow to.
            LOG.info("Total memory currently in use by the JVM: {}", FileUtils.readableFileSize(Runtime.getRuntime().totalMemory()));
            LOG.info("Total amount of free memory available to the JVM: {}", FileUtils.readableFileSize(Runtime.getRuntime().freeMemory()));
            LOG.info("Maximum amount of memory the JVM will attempt to use: {}", FileUtils.readableFileSize(Runtime.getRuntime().maxMemory()));

            Arrays.stream(File.listRoots()).forEachOrdered(f -> LOG.info("Drive: {}", f.getAbsolutePath()));
        }
        catch (Exception e) {
            LOG.warn("Cannot print out hardware details", e);
        }
    }

    private void printFontInfo() {
        try {
            // Font names go out only at debug level; any failure to list them is logged as a
            // warning and does not reach init.
            List<String> loadedFontNames = Font.getFontNames();
            LOG.debug("Loaded font names: {}", loadedFontNames);
        }
        catch(Exception e) {
            LOG.warn("Failed to load fonts", e);
        }
    }

    /**
     * Checks the active profiles in a fixed order and returns the first match. For example, with
     * "test" and "prod" both active it returns "prod". With no matching profile, or none at all,
     * it returns "unknown".
     */
    public String getEnvironment() {
        List<String> activeProfiles = Arrays.asList(environment.getActiveProfiles());

        if(activeProfiles.contains("prod")) {
            return "prod";
        }
        else if(activeProfiles.contains("staging")) {
            return "staging";
        }
        else if(activeProfiles.contains("test")) {
            return "test";
        }
        else if(activeProfiles.contains("dev2")) {
            return "dev2";
        }
        else if(activeProfiles.contains("local")) {
            return "local";
        }
        else if(activeProfiles.contains("e2e")) {
            return "e2e";
        }

        return "unknown";
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * Joins name and version with one space, for example "App" and "2" give "App 2".
     */
    public String getApplicationNameAndVersion() {
        return applicationName + " " + applicationVersion;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    /**
     * The base web, base login, login broker and login success tracking getters all return the
     * same "webclient" endpoint.
     */
    public String getBaseWebURI() {
        return serviceEndpointsProvider.getEndpoint("webclient");
    }

    public String getBaseWebDownloadURI() {
        return baseWebDownloadURI;
    }

    public String getBaseWebLoginAccessCodePath() {
        return baseWebLoginAccessCodePath;
    }

    public String getBaseLoginURI() {
        return serviceEndpointsProvider.getEndpoint("webclient");
    }

    public String getBaseLoginPath() {
        return baseLoginPath;
    }

    public String getBaseLoginExternalPath() {
        return baseLoginExternalPath;
    }

    public String getBaseLoginBroker() {
        return serviceEndpointsProvider.getEndpoint("webclient");
    }

    public String getBaseLoginSuccessTracking() {
        return serviceEndpointsProvider.getEndpoint("webclient");
    }

    public String getIdentityLoginFourthSuccessTracking() { return identityLoginFourthSuccessTracking; }

    public String getIdentityServerMeURI() {
        return serviceEndpointsProvider.getEndpoint("identity") + identityServerMePath;
    }

    public String getIdentityServerCodeURI() {
        return serviceEndpointsProvider.getEndpoint("identity") + identityServerGetCodePath;
    }

    public String getIdentityServerGetTokenFromCodeURI() {
        return serviceEndpointsProvider.getEndpoint("identity") + identityServerGetTokenFromCodePath;
    }

    public String getDesktopBackendServerURI() {
        return serviceEndpointsProvider.getEndpoint("desktop_backend");
    }

    public String getDesktopNotificationServerWebSocketURI() {
        String desktopNotificationServerWebSocketURI = serviceEndpointsProvider.getEndpoint("desktop_notification");
        if (desktopNotificationServerWebSocketURI != null) {
            desktopNotificationServerWebSocketURI = desktopNotificationServerWebSocketURI.replace("https://", "") + desktopNotificationServerWebSocketPath;
        } else {
            LOG.error("desktopNotificationServerWebSocketURI is null, cannot construct full WebSocket URI for desktop notification server");
        }
        // The endpoint variable holds the host plus path at this point, or null when the provider
        // had no entry.
        return desktopNotificationServerWebSocketScheme + "://" + desktopNotificationServerWebSocketURI;
    }

    public String getStorageServerURI() {
        return serviceEndpointsProvider.getEndpoint("sync_storage");
    }

    public String getBackupServerURI() {
        return serviceEndpointsProvider.getEndpoint("backup_storage");
    }

    public String getMaintenanceServerURI() {
        return serviceEndpointsProvider.getEndpoint("desktop_maintenance");
    }

    public String getHttpClientUserAgent() {
        return httpClientUserAgent;
    }

    public String getWebSocketUserAgent() {
        return webSocketUserAgent;
    }

    public String getIdentityFirstStateStop() {
        return identityFirstStateStop;
    }

    public String getIdentityBrokerTermsConditionStateStop() {
        return identityBrokerTermsConditionStateStop;
    }

    public String getIdentitySecondStateStop() {
        return identitySecondStateStop;
    }

    public String getIdentityThirdStateStop() {
        return identityThirdStateStop;
    }

    public String getIdentityLogoutURI() {
        return serviceEndpointsProvider.getEndpoint("identity") + identityLogoutPath;
    }

    /**
     * The override wins on every OS. Otherwise the user directory comes from USERPROFILE on
     * Windows or HOME on macOS and Linux. Any other OS throws IllegalStateException.
     */
    public Path getUserDirectory() {
        boolean isUserDirectoryOverriden = userDirectoryOverride != null;
        if (isUserDirectoryOverriden) {
            return Paths.get(userDirectoryOverride);
        }
        else if (SystemUtils.IS_OS_WINDOWS) {
            // Paths.get throws a NullPointerException if the environment variable is not set.
            return Paths.get(System.getenv("USERPROFILE"));
        }
        else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            // Linux stands in for macOS here.
            return Paths.get(System.getenv("HOME"));
        }
        else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
    }

    /**
     * With applicationName "App", Windows gives <user>\AppData\Local\App. macOS and Linux both
     * give <user>/Library/Application Support/App. The override affects only the <user> part, not
     * this layout.
     */
    public Path getAppRootDirectory() {
        Path userDirectory = getUserDirectory();

        if (SystemUtils.IS_OS_WINDOWS) {
            return userDirectory.resolve("AppData").resolve("Local").resolve(applicationName);
        }
        else if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX) {
            return userDirectory.resolve("Library").resolve("Application Support").resolve(applicationName);
        }
        else {
            throw new IllegalStateException("Unsupported OS: " + SystemUtils.OS_NAME);
        }
    }

    public Path getLogsDirectory() {
        return getAppRootDirectory().resolve("logs");
    }

    /**
     * Resolves to <app root>/settings/settings.json. The path is only computed here; nothing is
     * created on disk.
     */
    public Path getSettingsFilePath() {
        return getSettingsFileDirectory().resolve("settings.json");
    }

    public Path getMediaSettingsFilePath() {
        return getSettingsFileDirectory().resolve("mediaUploadSettings.json");
    }

    private Path getSettingsFileDirectory() {
        return getAppRootDirectory().resolve("settings");
    }

    /**
     * The oplog file sits in the same settings folder as the JSON settings files.
     */
    public Path getOpLogFilePath() {
        return getSettingsFileDirectory().resolve("v34.oplog");
    }

    public String getLibraryBackendServerURI() {
        return serviceEndpointsProvider.getEndpoint("library").replace("library", "library_INSTANCE_");
    }

    /**
     * The quota path is appended directly to the "quotaManager" endpoint, with the same
     * no-separator rule as the identity URIs.
     */
    public String getQuotaV2ServerURI() {
        return serviceEndpointsProvider.getEndpoint("quotaManager") + quotaV2ServerPath;
    }

    public String getTrackingServerUrl() {
        return serviceEndpointsProvider.getEndpoint("serverSideTracking");
    }

    public String getLogCollectorServerURI() {
        return serviceEndpointsProvider.getEndpoint("desktop_logcollector");
    }

    public int getLogCollectorQueueSize() {
        return logCollectorQueueSize;
    }

    /**
     * On Windows, a 64-bit OS defines the "ProgramFiles(x86)" environment variable;
     * elsewhere the OS architecture name is checked.
     */
    private boolean is64BitOs() {
        boolean is64bit;
        // Uses the raw "os.name" property, not SystemUtils, and matches on substring.
        if (System.getProperty("os.name").contains("Windows")) {
            is64bit = (System.getenv("ProgramFiles(x86)") != null);
        } else {
            // Any architecture name containing "64", such as "amd64" or "aarch64", counts as
            // 64-bit.
            is64bit = (System.getProperty("os.arch").contains("64"));
        }
        return is64bit;
    }

    /**
     * Returns the trimmed output of the Windows "ver" command, "N/A" if starting or reading it
     * fails with an IOException, and "-" on any other OS.
     */
    private String getDetailedVersion() {
        boolean isWin = SystemUtils.IS_OS_WINDOWS;

        if (isWin) {
            ProcessBuilder builder = new ProcessBuilder("cmd", "/c", "ver");
            // Merging stderr into stdout lets a single reader drain all output, so error text also
            // ends up in the result.
            builder.redirectErrorStream(true);
            try {
                Process p = builder.start();
                StringBuilder sb = new StringBuilder();

                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                // Lines are appended with no separator, then any leftover CR and LF characters are
                // removed and the result is trimmed, so the blank lines "ver" prints do not show
                // up in the log.
                return sb.toString().replaceAll("\r", "").replaceAll("\n", "").trim();
            }
            catch (IOException e) {
                LOG.warn("Cannot determine detailed version of OS: {}", e.getMessage());
                return "N/A";
            }
        }
        return "-";
    }

    /**
     * Logs the total, free and usable space of the root that contains the given path. A null path,
     * or a path with no root, such as a relative one, logs a warning instead.
     */
    private void printDriveInfo(String name, String path) {
        File root = path != null ? new File(path).toPath().getRoot().toFile() : null;
        boolean syncFileSystemRootFound = root != null;
        if (syncFileSystemRootFound) {
            LOG.info("{} root: {}", name, root.getAbsolutePath());
            // Commons IO byteCountToDisplaySize rounds down to whole units, so 1,500,000,000 bytes
            // shows as "1 GB", despite the "(bytes)" in the label.
            LOG.info("{}, total space (bytes): {}", root.getAbsolutePath(), org.apache.commons.io.FileUtils.byteCountToDisplaySize(root.getTotalSpace()));
            LOG.info("{}, free space (bytes): {}", root.getAbsolutePath(), org.apache.commons.io.FileUtils.byteCountToDisplaySize(root.getFreeSpace()));
            LOG.info("{}, usable space (bytes): {}", root.getAbsolutePath(), org.apache.commons.io.FileUtils.byteCountToDisplaySize(root.getUsableSpace()));
        }
        else {
            LOG.warn("{} root is NULL", name);
        }
    }

    /**
     * Only macOS and Windows get their own label; Linux and every other OS get "(UnknownOS/"
     * followed by OSUtils.getOS() and ")".
     */
    private String getPlatform() {
        String platform = "";

        if (SystemUtils.IS_OS_MAC_OSX) {
            platform += "(Mac/";
        }
        else if (SystemUtils.IS_OS_WINDOWS) {
            platform += "(Win/";
        }
        else {
            platform += "(UnknownOS/";
        }

        platform += OSUtils.getOS();
        platform += ")";

        return platform;
    }
}

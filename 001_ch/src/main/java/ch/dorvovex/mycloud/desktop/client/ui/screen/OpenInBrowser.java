/*
 * Opens web pages in the system browser through BrowserService. Static pages take their address
 * from localized resource strings or from runtime settings, and a URISyntaxException on a bad
 * address is only logged. Account pages first fetch a code from IdentityCommandService, then fill
 * the %CODE% and %STATE% placeholders of a login access path. The state is the Base64 form of a
 * small JSON object naming the redirect_uri to show after login. When no code is obtained, those
 * methods open nothing.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen;

import ch.dorvovex.mycloud.desktop.client.identity.IdentityCommandService;
import ch.dorvovex.mycloud.desktop.client.os.browser.BrowserService;
import ch.dorvovex.mycloud.desktop.client.setting.ClientRegistrationSettings;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Component
public class OpenInBrowser {
    private static final Logger LOG = LoggerFactory.getLogger(OpenInBrowser.class);
    /**
     * Fixed template used by getSettingsStoragePageUrl instead of the configured login access
     * path; its two placeholders are filled the same way.
     */
    private static final String SETTINGS_AREA = "/#settings?area=storage&access_code=%CODE%&state=%STATE%";
    @Autowired
    private IdentityCommandService identityCommandService;
    @Autowired
    private RuntimeClientSettings runtimeClientSettings;
    @Autowired
    private SettingsProvider settingsProvider;
    @Autowired
    private BrowserService browserService;
    @Autowired
    private LocalizationService localizationService;
    /**
     * Template for the page opened from onWebIconClicked, injected from the
     * settings.go.to.web.path property; it may hold computer-name and backup-dir placeholders in
     * percent or underscore form.
     */
    @Value("${settings.go.to.web.path}")
    private String goToWebPath;

    /**
     * Redirects to this computer's backup page, taking the computer name from the stored client
     * registration settings, so settingsProvider.get() must return settings at this point.
     */
    public void openBackupDirectory() {
        Optional<String> codeFromIdentity = getCodeFromIdentity();
        if (codeFromIdentity.isEmpty()) {
            return;
        }
        String code = codeFromIdentity.get();

        String baseWebURI = runtimeClientSettings.getBaseWebURI();
        String baseWebLoginAccessPath = runtimeClientSettings.getBaseWebLoginAccessCodePath();

        ClientRegistrationSettings clientRegistrationSettings = settingsProvider.get().getClientRegistrationSettings2();
        String computerName = clientRegistrationSettings.getComputerName();

        // The JSON is built by concatenation with the name unescaped; for example, base B and name
        // PC1 give {"redirect_uri":"B/#backup/PC1"}, which is then encoded with the standard
        // Base64 alphabet as the state value.
        String redirectUriJson = "{\"redirect_uri\":\""+ baseWebURI + "/#backup/" + computerName + "\"}";
        String redirectUriJsonEncoded = Base64.getEncoder().encodeToString(redirectUriJson.getBytes(StandardCharsets.UTF_8));

        // String.replace substitutes every occurrence of a placeholder and leaves the template
        // unchanged where that placeholder is absent.
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%CODE%", code);
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%STATE%", redirectUriJsonEncoded);
        // The base URI is joined directly to the filled path, and UriComponentsBuilder parses the
        // result into the URI handed to the browser.
        URI uri = UriComponentsBuilder.fromUriString(baseWebURI + baseWebLoginAccessPath).build().toUri();
        browserService.open(uri);
    }

    /**
     * Uses the caller's link when it is non-null and otherwise the localized help_link. The
     * resource lookup runs first either way, so a missing help_link key throws even when a link is
     * supplied.
     */
    public void openSupportHelp(String link) {
        try {
            String helpLink = localizationService.getString("help_link");

            if(null != link){
                helpLink = link;
            }
            // The URI constructor rejects malformed text with the checked URISyntaxException,
            // which is logged and swallowed, so nothing opens.
            URI uri = new URI(helpLink);
            browserService.open(uri);
        } catch (URISyntaxException ex) {
            LOG.error("showHelp", ex);
        }
    }

    /**
     * Same login flow as openBrowser, but with the storage settings area as the redirect target.
     */
    public void openSubscriptionPage() {
        Optional<String> codeFromIdentity = getCodeFromIdentity();
        if (codeFromIdentity.isEmpty()) {
            return;
        }
        String code = codeFromIdentity.get();
        String redirectURI = runtimeClientSettings.getBaseWebURI();
        String redirectURIJson = "{\"redirect_uri\":\"" + redirectURI + "/#settings?area=storage\"}";
        String redirectURIJsonEncoded = Base64.getEncoder().encodeToString(redirectURIJson.getBytes(StandardCharsets.UTF_8));
        String baseWebLoginAccessPath = runtimeClientSettings.getBaseWebLoginAccessCodePath();
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%CODE%", code);
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%STATE%", redirectURIJsonEncoded);
        URI uri = UriComponentsBuilder.fromUriString(redirectURI + baseWebLoginAccessPath).build().toUri();
        browserService.open(uri);
    }

    /**
     * The link comes from the localized unsynced_file_help_link resource, so each language can
     * point at its own page.
     */
    public void openUnsyncedFilesHelpPage() {
        try {
            String helpLink = localizationService.getString("unsynced_file_help_link");
            URI uri = new URI(helpLink);
            browserService.open(uri);
        } catch (URISyntaxException ex) {
            LOG.error("showHelp", ex);
        }
    }


    /**
     * Redirects to the web home route after login; for example, with base B the state JSON is
     * {"redirect_uri":"B/#home"}.
     */
    public void openBrowser() {
        Optional<String> codeFromIdentity = getCodeFromIdentity();
        if (!codeFromIdentity.isPresent()) {
            return;
        }
        String code = codeFromIdentity.get();
        String redirectURI = runtimeClientSettings.getBaseWebURI();
        String redirectURIJson = "{\"redirect_uri\":\"" + redirectURI + "/#home\"}";
        String redirectURIJsonEncoded = Base64.getEncoder().encodeToString(redirectURIJson.getBytes(StandardCharsets.UTF_8));
        String baseWebLoginAccessPath = runtimeClientSettings.getBaseWebLoginAccessCodePath();
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%CODE%", code);
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%STATE%", redirectURIJsonEncoded);
        URI uri = UriComponentsBuilder.fromUriString(redirectURI + baseWebLoginAccessPath).build().toUri();
        browserService.open(uri);
    }

    /**
     * Both names are percent-encoded as UTF-8 before substitution, so "My PC" becomes My%20PC.
     * Each placeholder spelling is replaced, so either template style works.
     */
    public void onWebIconClicked(final String backupDirectoryName, final String computerName) {
        Optional<String> codeFromIdentity = getCodeFromIdentity();
        if (!codeFromIdentity.isPresent()) {
            return;
        }
        String code = codeFromIdentity.get();

        String goToWebResolvedPath = goToWebPath
                .replace("%COMPUTER_NAME%", UriUtils.encode(computerName, StandardCharsets.UTF_8))
                .replace("%BACKUP_DIR_NAME%", UriUtils.encode(backupDirectoryName, StandardCharsets.UTF_8))
                .replace("_COMPUTER_NAME_", UriUtils.encode(computerName, StandardCharsets.UTF_8))
                .replace("_BACKUP_DIR_NAME_", UriUtils.encode(backupDirectoryName, StandardCharsets.UTF_8));

        String baseWebURI = runtimeClientSettings.getBaseWebURI();
        // The resolved address is only placed as a string inside the redirect JSON; the URI
        // actually opened is the login access path built below.
        String goToWebResolvedURI = UriComponentsBuilder.fromUriString(baseWebURI + goToWebResolvedPath).build().toString();
        String redirectUriJson = "{\"redirect_uri\":\"" + goToWebResolvedURI + "\"}";
        String redirectUriJsonEncoded = Base64.getEncoder().encodeToString(redirectUriJson.getBytes(StandardCharsets.UTF_8));

        String baseWebLoginAccessPath = runtimeClientSettings.getBaseWebLoginAccessCodePath();
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%CODE%", code);
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%STATE%", redirectUriJsonEncoded);

        URI uri = UriComponentsBuilder.fromUriString(baseWebURI + baseWebLoginAccessPath).build().toUri();
        browserService.open(uri);
    }

    public void showLegal() {
        try {
            String legalLink = localizationService.getString("legal_link");
            URI uri = new URI(legalLink);
            browserService.open(uri);
        } catch (URISyntaxException ex) {
            LOG.error("showLegal", ex);
        }
    }

    public void showTerms() {
        try {
            String legalLink = localizationService.getString("terms_link");
            URI uri = new URI(legalLink);
            browserService.open(uri);
        } catch (URISyntaxException ex) {
            LOG.error("showLegal", ex);
        }
    }

    /**
     * The help pages for selective sync and backup read their addresses from localized settings
     * resources.
     */
    public void selectiveSyncHelp() {
        try {
            String selectiveSyncHelpLink = localizationService.getString("settings_selective_sync_help");
            URI uri = new URI(selectiveSyncHelpLink);
            browserService.open(uri);
        } catch (URISyntaxException ex) {
            LOG.error("showSyncHelp", ex);
        }
    }

    public void backupHelp() {
        try {
            String backupHelpLink = localizationService.getString("settings_backup_help");
            URI uri = new URI(backupHelpLink);
            browserService.open(uri);
        } catch (URISyntaxException ex) {
            LOG.error("showBackupHelp", ex);
        }
    }
    /**
     * The feedback address also comes from localized resources; a malformed one is only logged.
     */
    public void backUpFeedback() {
        try {
            String selectiveSyncHelpLink = localizationService.getString("backup_feedback_link");
            URI uri = new URI(selectiveSyncHelpLink);
            browserService.open(uri);
        } catch (URISyntaxException ex) {
            LOG.error("showSyncHelp", ex);
        }
    }

    /**
     * Wraps the identity service's get-code request and logs an empty result once here, so callers
     * can simply return.
     */
    private Optional<String> getCodeFromIdentity() {
        Optional<String> optionalCodeFromIdentity = identityCommandService.getCode();
        if (optionalCodeFromIdentity.isEmpty()) {
            LOG.warn("Cannot open browser since request get-code failed");
            return optionalCodeFromIdentity;
        }
        return optionalCodeFromIdentity;
    }

    /**
     * Opens the storage settings page by filling the fixed SETTINGS_AREA template rather than the
     * configured login access path.
     */
    public void getSettingsStoragePageUrl() {
        Optional<String> codeFromIdentity = getCodeFromIdentity();
        if (codeFromIdentity.isEmpty()) {
            return;
        }
        String code = codeFromIdentity.get();
        String redirectURI = runtimeClientSettings.getBaseWebURI();
        String redirectURIJson = "{\"redirect_uri\":\"" + redirectURI + "/#settings?area=storage\"}";
        String redirectURIJsonEncoded = Base64.getEncoder().encodeToString(redirectURIJson.getBytes(StandardCharsets.UTF_8));
        String baseWebSettingsStoragePath = SETTINGS_AREA;
        baseWebSettingsStoragePath = baseWebSettingsStoragePath.replace("%CODE%", code);
        baseWebSettingsStoragePath = baseWebSettingsStoragePath.replace("%STATE%", redirectURIJsonEncoded);
        URI uri = UriComponentsBuilder.fromUriString(redirectURI + baseWebSettingsStoragePath).build().toUri();
        browserService.open(uri);
    }

    public void showMyData() {
        try {
            String legalLink = localizationService.getString("settings_export_mydata_link");
            URI uri = new URI(legalLink);
            browserService.open(uri);
        } catch (URISyntaxException ex) {
            LOG.error("settings_export_mydata_link", ex);
        }
    }

    /**
     * internalPath is appended to the base URI as it is inside the JSON, so it must carry its own
     * route marker; for example, "/#home" gives B/#home.
     */
    public void openBrowserWithRedirectUrl(final String internalPath) {
        Optional<String> codeFromIdentity = getCodeFromIdentity();
        if (!codeFromIdentity.isPresent()) {
            return;
        }
        String code = codeFromIdentity.get();
        String redirectURI = runtimeClientSettings.getBaseWebURI();
        String redirectURIJson = "{\"redirect_uri\":\"" + redirectURI + internalPath + "\"}";
        String redirectURIJsonEncoded = Base64.getEncoder().encodeToString(redirectURIJson.getBytes(StandardCharsets.UTF_8));
        String baseWebLoginAccessPath = runtimeClientSettings.getBaseWebLoginAccessCodePath();
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%CODE%", code);
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%STATE%", redirectURIJsonEncoded);
        URI uri = UriComponentsBuilder.fromUriString(redirectURI + baseWebLoginAccessPath).build().toUri();
        browserService.open(uri);
    }

    /**
     * The download address comes from runtime settings rather than localized resources, so it is
     * the same for every language and needs no login code.
     */
    public void openMyCLoudDownloadPage() {
        try {
            String downloadLink = runtimeClientSettings.getBaseWebDownloadURI();
            URI uri = new URI(downloadLink);
            browserService.open(uri);

        }catch (URISyntaxException e) {
            LOG.error("openMyCLoudDownloadPage", e);
        }

    }

    /**
     * Works like openBrowserWithRedirectUrl: tag is concatenated directly after the base URI in
     * the redirect JSON.
     */
    public void openBrowserWithTag(final String tag) {
        Optional<String> codeFromIdentity = getCodeFromIdentity();
        if (!codeFromIdentity.isPresent()) {
            return;
        }
        String code = codeFromIdentity.get();
        String redirectURI = runtimeClientSettings.getBaseWebURI();
        String redirectURIJson = "{\"redirect_uri\":\"" + redirectURI + tag + "\"}";
        String redirectURIJsonEncoded = Base64.getEncoder().encodeToString(redirectURIJson.getBytes(StandardCharsets.UTF_8));
        String baseWebLoginAccessPath = runtimeClientSettings.getBaseWebLoginAccessCodePath();
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%CODE%", code);
        baseWebLoginAccessPath = baseWebLoginAccessPath.replace("%STATE%", redirectURIJsonEncoded);
        URI uri = UriComponentsBuilder.fromUriString(redirectURI + baseWebLoginAccessPath).build().toUri();
        browserService.open(uri);
    }
}

/*
 * Implements the identity calls as synchronous HTTP GETs on a client taken from
 * IdentityHttpClientProvider. The target URIs come from RuntimeClientSettings, and the JSON bodies
 * are turned into response objects by SerializerUtils. getCode sends a plain request. me
 * additionally attaches a Device-Identifier header taken from the stored settings, and it rejects
 * any response that ClientHttpUtils does not recognise as coming from Identity. Neither method
 * throws on HTTP or parsing failures: each logs the problem and returns Optional.empty(), so
 * callers only have to distinguish present from absent.
 */
package ch.dorvovex.mycloud.desktop.client.identity;

import ch.dorvovex.mycloud.desktop.client.api.CodeIdentityResponse;
import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.IdentityHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.remote.RestUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.file.InputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerException;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import io.micrometer.common.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/** Commands to get to Identity token */
@Component
public class IdentityCommandServiceDefaultImpl implements IdentityCommandService {
    private static final Logger LOG = LoggerFactory.getLogger(IdentityCommandServiceDefaultImpl.class);

    private final IdentityHttpClientProvider identityHttpClientProvider;
    private final RuntimeClientSettings runtimeClientSettings;
    private final ClientHttpUtils clientHttpUtils;
    private final SerializerUtils serializerUtils;
    private final RestUtils restUtils;
    private final SettingsProvider settingsProvider;

    @Autowired
    public IdentityCommandServiceDefaultImpl(IdentityHttpClientProvider identityHttpClientProvider,
                                             RuntimeClientSettings runtimeClientSettings, ClientHttpUtils clientHttpUtils,
                                             SerializerUtils serializerUtils, RestUtils restUtils,
                                             SettingsProvider settingsProvider) {
        this.identityHttpClientProvider = identityHttpClientProvider;
        this.runtimeClientSettings = runtimeClientSettings;
        this.clientHttpUtils = clientHttpUtils;
        this.serializerUtils = serializerUtils;
        this.restUtils = restUtils;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Get code from Identity
     */
    @Override
    public Optional<String> getCode() {
        LOG.debug("GET Code from Identity");
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getIdentityServerCodeURI());
        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        // The timeouts are set on the request before it is executed, so they apply to this single
        // call.
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        CloseableHttpClient httpClient = identityHttpClientProvider.get();

        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
            HttpEntity responseEntity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // A 401 is logged at error level and other non-200 statuses at warn level, but both
            // give the same empty result.
            if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                LOG.error("Cannot request code from identity, statusCode: {}, response: {}", statusCode, response);
                return Optional.empty();
            }
            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("Cannot request code from identity, statusCode: {}, response: {}", statusCode, response);
                return Optional.empty();
            }

            // The body is read through a decorator labelled "Read-CodeIdentityResponse". The inner
            // try closes that stream before the outer try closes the response.
            try(InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-CodeIdentityResponse", responseEntity.getContent(),
                    httpGet)){
                CodeIdentityResponse codeIdentityResponse = serializerUtils.toObject(responseContent, CodeIdentityResponse.class);
                LOG.debug("Code: {}", codeIdentityResponse);
                // A body that parses but has no code field still counts as failure and returns
                // empty rather than Optional.of(null).
                if (codeIdentityResponse.code != null) {
                    return Optional.of(codeIdentityResponse.code);
                }
                return Optional.empty();
            }
        } catch (IOException e) {
            LOG.warn("Failed to get code", e);
            return Optional.empty();
        } catch (Exception e) {
            LOG.error("Unexpected exception", e);
            return Optional.empty();
        }
    }

    /**
     * Adds the uid from the client registration settings as the Device-Identifier header. Nothing
     * is added when the settings, the registration block or the uid is null or empty, so the
     * request is still sent, just without the header.
     */
    private void addDeviceIdentifierHeader(HttpGet httpGet) {
        Settings settings = settingsProvider.get();
        if (settings == null || settings.getClientRegistrationSettings2() == null || StringUtils.isEmpty(settings.getClientRegistrationSettings2().getUid())) {
            return;
        }
        String uid = settings.getClientRegistrationSettings2().getUid();
        httpGet.addHeader("Device-Identifier", uid);
        LOG.debug("Device-Identifier: {} added to request headers", uid);
    }

    /**
     * Get /me information from Identity
     */
    @Override
    public Optional<IdentityMeResponse> me() {
        LOG.debug("/me");
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getIdentityServerMeURI());
        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);

        CloseableHttpClient httpClient = identityHttpClientProvider.get();
        // The header is attached before execution, and only on /me; getCode sends no device
        // header.
        addDeviceIdentifierHeader(httpGet);
        try {
            try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // The origin check runs before the status check, so even a 200 from a server that
                // is not Identity is rejected and its body is never parsed.
                boolean isResponseFromIdentity = clientHttpUtils.isResponseFromIdentity(response);
                if (!isResponseFromIdentity) {
                    LOG.warn("Cannot call /me, response is not from Identity: {}", response);
                    return Optional.empty();
                }
                if (HttpStatus.SC_OK == statusCode) {

                    // The body is parsed under the "Read-IdentityMeResponse" label, and the result
                    // is logged at info level before it is returned.
                    try(InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-IdentityMeResponse", responseEntity.getContent(),
                            httpGet)) {
                        IdentityMeResponse responseMe = serializerUtils.toObject(responseContent, IdentityMeResponse.class);
                        LOG.info("/me response: {}", responseMe);
                        return Optional.of(responseMe);
                    }
                }
                // A 401 here means the bearer token was refused. It is logged separately from
                // other statuses, but the caller still just receives empty.
                if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                    LOG.warn("Unauthorized bearer token , statusCode: {}, response: {}", statusCode, response);
                    return Optional.empty();
                }
                LOG.warn("Cannot call /me, statusCode: {}, response: {}", statusCode, response);
                return Optional.empty();
            } catch (IOException | SerializerException | IllegalStateException e) {
                LOG.warn("Failed to call /me, problem: {}", e.getMessage());
                return Optional.empty();
            } catch (Exception e) {
                LOG.error("Unexpected exception", e);
                return Optional.empty();
            }
        } catch (Exception e) {
            LOG.warn("Failed to get /me", e);
            return restUtils.getResponseMessageOrRethrow(e, (type, message) -> Optional.empty());
        }
    }
}

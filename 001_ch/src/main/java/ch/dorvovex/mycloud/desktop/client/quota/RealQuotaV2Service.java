/*
 * Fetches quota usage from the server with a single HTTP GET and turns the reply into a
 * RestResponse. The request goes to the quota address from the runtime settings, uses the
 * short-request timeouts and runs on the background HTTP client. A 200 reply body is deserialized
 * into QuotaUsageV2DTO and wrapped in RequestQuotaV2Response. Any other status, or an I/O failure,
 * yields a RestResponse with no body. Spring builds this component from its four injected
 * collaborators.
 */
package ch.dorvovex.mycloud.desktop.client.quota;

import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.RestResponse;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealQuotaV2Service implements QuotaV2Service {
    private static final Logger LOG = LoggerFactory.getLogger(RealQuotaV2Service.class);
    private final RuntimeClientSettings runtimeClientSettings;
    private final ClientHttpUtils clientHttpUtils;
    private final BackgroundHttpClientProvider backgroundHttpClientProvider;
    private final SerializerUtils serializerUtils;

    @Autowired
    public RealQuotaV2Service(RuntimeClientSettings runtimeClientSettings,
                              ClientHttpUtils clientHttpUtils,
                              BackgroundHttpClientProvider backgroundHttpClientProvider,
                              SerializerUtils serializerUtils) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.clientHttpUtils = clientHttpUtils;
        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.serializerUtils = serializerUtils;
    }

    @Override
    public RestResponse<RequestQuotaV2Response> getUsageV2() {
        LOG.debug("/usageV2");
        HttpGet httpGet = new HttpGet(this.runtimeClientSettings.getQuotaV2ServerURI());
        // The timeouts must be set on the request before it is executed for them to apply to this
        // call.
        this.clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        // Try-with-resources closes the response on every path, while the client obtained from the
        // provider is left open here.
        try (CloseableHttpResponse response = this.clientHttpUtils.execute(httpClient, httpGet)) {
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                InputStream responseBody = response.getEntity().getContent();
                RequestQuotaV2Response requestQuotaV2Response = new RequestQuotaV2Response(this.serializerUtils.toObject(responseBody, QuotaUsageV2DTO.class));
                LOG.info("quotaResponse: {}", requestQuotaV2Response.getQuotaUsageV2DTO().toString());
                // On success the second argument is an empty string, whereas both failure paths
                // pass null.
                return new RestResponse<>(statusCode, "", requestQuotaV2Response);
            } else {
                // Any status other than 200, including other 2xx codes, is passed through with a
                // null body.
                return new RestResponse<>(statusCode, null, null);
            }
        } catch (IOException e) {
            LOG.warn("request /usageV2 Exception: ", e);
            // An IOException from executing the call or reading the body is reported as 404, so
            // callers cannot tell it apart from a real 404 reply.
            return new RestResponse<>(HttpStatus.SC_NOT_FOUND, null, null);
        }
    }
}

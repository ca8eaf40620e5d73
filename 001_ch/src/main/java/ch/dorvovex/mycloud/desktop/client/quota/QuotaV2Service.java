/*
 * Declares the contract for fetching current quota usage wrapped in a RestResponse.
 */
package ch.dorvovex.mycloud.desktop.client.quota;

import ch.dorvovex.mycloud.desktop.client.photouploader.responses.RestResponse;

public interface QuotaV2Service {
    RestResponse<RequestQuotaV2Response> getUsageV2();
}

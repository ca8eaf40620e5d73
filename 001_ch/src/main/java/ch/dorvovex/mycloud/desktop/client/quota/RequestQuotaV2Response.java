/*
 * Wraps the parsed quota usage so that RealQuotaV2Service can return it as a RestResponse body.
 */
package ch.dorvovex.mycloud.desktop.client.quota;

public class RequestQuotaV2Response {
    private final QuotaUsageV2DTO quotaUsageV2DTO;

    public QuotaUsageV2DTO getQuotaUsageV2DTO() {
        return quotaUsageV2DTO;
    }

    public RequestQuotaV2Response(QuotaUsageV2DTO quotaUsageV2DTO) {
        this.quotaUsageV2DTO = quotaUsageV2DTO;
    }
}

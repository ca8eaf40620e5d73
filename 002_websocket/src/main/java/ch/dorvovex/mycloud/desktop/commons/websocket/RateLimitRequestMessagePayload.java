/*
 * Payload carrying three rate-limit parameters: a maximum bucket size, a refill token count and a
 * refill interval. Jackson fills them through the no-arg constructor and the setters, which match
 * the JSON names maxBucketSize, refillTokens and refillInterval. Senders use the three-argument
 * constructor instead.
 */
package ch.dorvovex.mycloud.desktop.commons.websocket;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(MessagePayloadType.RATELIMIT_REQUEST)
public class RateLimitRequestMessagePayload implements MessagePayload {

    private long maxBucketSize;

    private long refillTokens;

    /**
     * Kept as text exactly as received; this class neither parses nor checks it.
     */
    private String refillInterval;

    /**
     * Leaves both counts at 0 and the interval null for any property the JSON omits.
     */
    public RateLimitRequestMessagePayload() {/* Needed by jackson */}

    public RateLimitRequestMessagePayload(long maxBucketSize, long refillTokens, String refillInterval) {
        this.maxBucketSize = maxBucketSize;
        this.refillTokens = refillTokens;
        this.refillInterval = refillInterval;
    }

    public long getMaxBucketSize() {
        return maxBucketSize;
    }

    public void setMaxBucketSize(long maxBucketSize) {
        this.maxBucketSize = maxBucketSize;
    }

    public long getRefillTokens() {
        return refillTokens;
    }

    public void setRefillTokens(long refillTokens) {
        this.refillTokens = refillTokens;
    }

    public String getRefillInterval() {
        return refillInterval;
    }

    public void setRefillInterval(String refillInterval) {
        this.refillInterval = refillInterval;
    }

    @Override
    public String getType() {
        return MessagePayloadType.RATELIMIT_REQUEST;
    }

    @Override
    public void accept(MessagePayloadVisitor visitor) {
        visitor.visit(this);
    }

}

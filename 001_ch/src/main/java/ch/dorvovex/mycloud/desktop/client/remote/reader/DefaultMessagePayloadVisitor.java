/*
 * Reacts to WebSocket messages pushed by the server through double dispatch, with each payload
 * type calling its own visit overload here. Ping and init payloads and rate-limit responses are
 * only logged. Rate-limit requests reconfigure or switch off the shared token bucket limiter.
 * Edition and user changes lead to at most one pending delayed edition check, and backup settings
 * changes trigger a backup settings check.
 */
package ch.dorvovex.mycloud.desktop.client.remote.reader;

import ch.dorvovex.mycloud.desktop.client.backup.BackupSettingsChecker;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.httpclient.TokenBucketRateLimiter;
import ch.dorvovex.mycloud.desktop.commons.websocket.BackupSettingsChangedRequestMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.EditionChangedRequestMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.InitRequestMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.InitResponseMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.MessagePayloadVisitor;
import ch.dorvovex.mycloud.desktop.commons.websocket.PingRequestMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.PingResponseMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.RateLimitRequestMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.RateLimitResponseMessagePayload;
import ch.dorvovex.mycloud.desktop.commons.websocket.UserChangedRequestMessagePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultMessagePayloadVisitor implements MessagePayloadVisitor {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultMessagePayloadVisitor.class);
    private final EditionChecker editionChecker;
    private final TokenBucketRateLimiter rateLimiter;
    private final BackupSettingsChecker backupSettingsChecker;

    public DefaultMessagePayloadVisitor(EditionChecker editionChecker, TokenBucketRateLimiter rateLimiter, BackupSettingsChecker backupSettingsChecker) {
        this.editionChecker = editionChecker;
        this.rateLimiter = rateLimiter;
        this.backupSettingsChecker = backupSettingsChecker;
    }

    @Override
    public void visit(PingRequestMessagePayload payload) {
        LOG.info("PingRequestMessagePayload received");
    }

    @Override
    public void visit(PingResponseMessagePayload payload) {
        LOG.info("PingResponseMessagePayload received");
    }

    @Override
    public void visit(InitRequestMessagePayload payload) {
        LOG.info("InitRequestMessagePayload received");
    }

    @Override
    public void visit(InitResponseMessagePayload payload) {
        LOG.info("InitResponseMessagePayload received");
    }

    @Override
    public void visit(RateLimitRequestMessagePayload payload) {
        LOG.info("RateLimitRequestMessagePayload received: maxBucketSize = {}, refillTokens = {}, refillInterval = {}", payload.getMaxBucketSize(), payload.getRefillTokens(), payload.getRefillInterval());
        // Only an all-zero request with an empty interval switches limiting off; any other
        // combination, even one with a single zero field, is applied as new limits.
        if (rateLimiterNeedsToBeDisabled(payload)) {
            rateLimiter.disable();
        } else {
            // Reconfiguring first means enable is called only after the new bucket size, refill
            // amount and interval have been passed in.
            rateLimiter.reconfigure(payload.getMaxBucketSize(), payload.getRefillTokens(), payload.getRefillInterval());
            rateLimiter.enable();
        }
    }

    @Override
    public void visit(RateLimitResponseMessagePayload payload) {
        LOG.info("RateLimitResponseMessagePayload received: statusCode = {}", payload.getStatusCode());
    }

    @Override
    public void visit(EditionChangedRequestMessagePayload payload) {
        LOG.info("EditionChangedRequestMessagePayload received");
        // Edition and user changes share the same guarded scheduling, so a burst of either message
        // queues a single check.
        scheduleEditionCheckIfRequired();
    }

    @Override
    public void visit(UserChangedRequestMessagePayload payload) {
        LOG.info("UserChangedRequestMessagePayload received");
        scheduleEditionCheckIfRequired();
    }

    @Override
    public void visit(BackupSettingsChangedRequestMessagePayload payload) {
        LOG.info("BackupSettingsChangedRequestMessagePayload received");
        // Called directly for every such message, with no scheduling guard, so each message causes
        // one check.
        backupSettingsChecker.checkNewBackupSettings();
    }

    /**
     * Asks the checker whether a check is already pending and schedules the delayed background
     * check only when none is, so repeated notifications before it runs do not stack up.
     */
    private void scheduleEditionCheckIfRequired() {
        if (!editionChecker.isEditionCheckScheduled()) {
            editionChecker.checkBackupFeatureInTheBackgroundDelayed();
            LOG.info("Scheduling edition check");
        } else {
            LOG.info("Will not schedule edition check, as there is already one");
        }
    }

    /**
     * True only when all three limits are empty. Example: (0, 0, empty interval) disables the
     * limiter, while (0, 5, empty interval) reconfigures it with a zero bucket size.
     */
    private boolean rateLimiterNeedsToBeDisabled(RateLimitRequestMessagePayload payload) {
        return payload.getMaxBucketSize() == 0 && payload.getRefillTokens() == 0 && payload.getRefillInterval().isEmpty();
    }
}

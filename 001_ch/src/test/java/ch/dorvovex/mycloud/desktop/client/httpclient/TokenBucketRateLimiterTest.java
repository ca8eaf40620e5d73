package ch.dorvovex.mycloud.desktop.client.httpclient;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TokenBucketRateLimiterTest {

    private final TokenBucketRateLimiter limiter = new TokenBucketRateLimiter();

    @Test
    void onceTheBucketIsEmptyConsumeWaitsForTheRefill() {
        long start = System.nanoTime();
        // The bucket holds 2 tokens, and 1 token comes back every 200 ms. Four consumes therefore
        // take at least 2 × 200 ms.
        limiter.reconfigure(2, 1, "PT0.2S");
        limiter.enable();

        for (int i = 0; i < 4; i++) {
            limiter.consume(1);
        }
        // Two tokens come from the full bucket, the other two from two refills of 200 ms.
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() >= 400);
    }

    @Test
    void reconfigureAndDisableReleaseWaitingConsumers() throws InterruptedException {
        // A one-hour refill period keeps the second consume waiting unless a reconfigure or
        // disable releases it.
        limiter.reconfigure(1, 1, "PT1H");
        limiter.enable();
        limiter.consume(1);
        Thread waiting = new Thread(() -> limiter.consume(1));
        waiting.start();
        waiting.join(200);
        // Still alive after 200 ms means the thread is blocked in consume.
        assertTrue(waiting.isAlive());

        // A new configuration starts with a full bucket.
        limiter.reconfigure(1, 1, "PT1H");
        waiting.join(1000);
        assertFalse(waiting.isAlive());

        // The bucket is empty again, but a disabled limiter does not wait.
        limiter.disable();
        assertTimeoutPreemptively(Duration.ofSeconds(1), () -> limiter.consume(1));
    }
}

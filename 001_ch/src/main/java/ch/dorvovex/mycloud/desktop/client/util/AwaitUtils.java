/*
 * Spring bean offering polling waits that recheck a condition every 10 ms.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class AwaitUtils {

    /**
     * Returns once the condition is true; if timeoutAfter ms pass first, or timeoutAfter is 0 or
     * less, runs timeoutAction instead.
     */
    public void waitForCondition(BooleanSupplier condition, long timeoutAfter, Runnable timeoutAction) {
        long endWaitTime = System.currentTimeMillis() + timeoutAfter;
        while (System.currentTimeMillis() < endWaitTime) {
            boolean isConditionMet = condition.getAsBoolean();
            if (isConditionMet) {
                return;
            }
            sleepShort();
        }
        timeoutAction.run();
    }

    public void sleepShort() {
        sleep(10);
    }

    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // left blank intentionally
        }
    }

    /**
     * Stops early when the condition turns false or on interrupt; time is counted as 10 ms per
     * step, so slow sleeps stretch the real wait.
     */
    public void sleep(long millis, Supplier<Boolean> conditionToSleep) {
        long i = 0;
        while (i < millis) {
            if (!conditionToSleep.get()) {
                return;
            }
            try {
                Thread.sleep(10);
                i = i + 10;
            } catch (InterruptedException ignore) {
                return;
            }
        }
    }
}

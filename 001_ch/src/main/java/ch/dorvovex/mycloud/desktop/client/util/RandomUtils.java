/*
 * Gives random UUID strings and bounded ints from one shared Random.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.util.Random;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class RandomUtils implements RandomUtilsInterface {
    private final Random random = new Random();

    @Override
    public String getRandomString() {
        return UUID.randomUUID().toString();
    }

    @Override
    public int getRandomInt(int bound) {
        // The result lies in 0..bound-1; a bound of zero or less throws IllegalArgumentException.
        return random.nextInt(bound);
    }
}

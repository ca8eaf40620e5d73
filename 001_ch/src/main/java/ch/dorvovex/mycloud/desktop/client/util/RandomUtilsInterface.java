/*
 * Contract for a random string and a random int below a given bound.
 */
package ch.dorvovex.mycloud.desktop.client.util;

public interface RandomUtilsInterface {
    String getRandomString();

    int getRandomInt(int bound);
}

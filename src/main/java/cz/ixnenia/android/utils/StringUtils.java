/*
 * Builds random strings from a character set the caller gives, using one shared java.util.Random.
 */
package cz.ixnenia.android.utils;

import java.util.Random;

public class StringUtils {

    private static final Random RANDOM = new Random();

    /**
     * Returns length characters, each drawn at random from alphabet.
     */
    public static String getRandomString(int length, String alphabet) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // An empty alphabet makes nextInt throw IllegalArgumentException whenever length is
            // above zero.
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}

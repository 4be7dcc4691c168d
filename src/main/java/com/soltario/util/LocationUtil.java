/*
 * Turns a latitude and longitude into a six-character Maidenhead grid locator: field letters, then
 * square digits, then lowercase subsquare letters.
 */
package com.soltario.util;

public abstract class LocationUtil {

    public static String encodeLocation(double latitude, double longitude) {
        // adjust to the positive quadrant
        latitude += 90;
        longitude += 180;
        int x = (int) longitude;
        int y = (int) latitude;

        // Example: 0, 0 shifts to 90 and 180, which gives JJ00aa.
        return ""
                + ((char) ((x / 20) + 65))
                + ((char) ((y / 10) + 65))
                + ((char) ((((x % 20) / 2) + 48)))
                + ((char) (((y % 10) + 48)))
                + ((char) ((int) (((longitude % 2d) * 60) / 5) + 97))
                + ((char) ((int) (((latitude % 1d) * 60) / 2.5) + 97));
    }
}

// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.common;

public class HIColor {
    public final String hex;

    private HIColor(String hex) {
        this.hex = hex;
    }

    public static HIColor initWithHexValue(String hex) {
        return new HIColor(hex);
    }
}

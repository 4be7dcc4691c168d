// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.common.hichartsclasses;

public class HISubtitle {
    public String text;

    public void setText(String text) {
        this.text = text;
    }
}

// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.common.hichartsclasses;

public class HIChart {
    public String type;

    public void setType(String type) {
        this.type = type;
    }
}

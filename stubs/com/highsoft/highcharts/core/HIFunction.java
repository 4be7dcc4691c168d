// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.core;

public final class HIFunction {
    public final HIConsumer<HIChartContext> consumer;
    public final String[] properties;

    public HIFunction(HIConsumer<HIChartContext> hiConsumer, String[] properties) {
        this.consumer = hiConsumer;
        this.properties = properties;
    }
}

// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.common.hichartsclasses;

import java.util.ArrayList;

public class HIOptions {
    public HITitle title;
    public HISubtitle subtitle;
    public HIExporting exporting;
    public HICredits credits;
    public HIChart chart;
    public HITooltip tooltip;
    public HILegend legend;
    public HIPlotOptions plotOptions;
    public ArrayList<HIXAxis> xAxis;
    public ArrayList<HIYAxis> yAxis;
    public ArrayList<String> colors;
    private ArrayList<HISeries> series;

    /**
     * Setters here only store the value, while in Highcharts Android the options objects also
     * notify their observers, so a chart that is shown updates.
     */
    public void setTitle(HITitle title) {
        this.title = title;
    }

    public void setSubtitle(HISubtitle subtitle) {
        this.subtitle = subtitle;
    }

    public void setExporting(HIExporting exporting) {
        this.exporting = exporting;
    }

    public void setCredits(HICredits credits) {
        this.credits = credits;
    }

    public void setChart(HIChart chart) {
        this.chart = chart;
    }

    public void setTooltip(HITooltip tooltip) {
        this.tooltip = tooltip;
    }

    public void setLegend(HILegend legend) {
        this.legend = legend;
    }

    public void setPlotOptions(HIPlotOptions plotOptions) {
        this.plotOptions = plotOptions;
    }

    public void setXAxis(ArrayList<HIXAxis> xAxis) {
        this.xAxis = xAxis;
    }

    public void setYAxis(ArrayList<HIYAxis> yAxis) {
        this.yAxis = yAxis;
    }

    public void setColors(ArrayList<String> colors) {
        this.colors = colors;
    }

    public ArrayList<HISeries> getSeries() {
        return series;
    }

    public void setSeries(ArrayList<HISeries> series) {
        this.series = series;
    }
}

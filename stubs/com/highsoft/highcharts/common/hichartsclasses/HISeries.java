// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.common.HIColor;

import java.util.ArrayList;

/**
 * Only stores options in fields; unlike Highcharts Android, these setters notify no observers when
 * an option changes.
 */
public class HISeries {
    public String name, cursor;
    public HIColor color;
    public Boolean allowPointSelect;
    public ArrayList<HIDataLabels> dataLabels;
    private ArrayList data;
    private HIPoint point;

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(HIColor color) {
        this.color = color;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setAllowPointSelect(Boolean allowPointSelect) {
        this.allowPointSelect = allowPointSelect;
    }

    public void setDataLabels(ArrayList<HIDataLabels> dataLabels) {
        this.dataLabels = dataLabels;
    }

    public ArrayList getData() {
        return data;
    }

    public void setData(ArrayList data) {
        this.data = data;
    }

    public HIPoint getPoint() {
        return point;
    }

    public void setPoint(HIPoint point) {
        this.point = point;
    }
}

// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.common.hichartsclasses;

import java.util.ArrayList;

public class HIXAxis {
    public String type;
    public ArrayList<String> categories;
    private HILabels labels;

    public void setType(String type) {
        this.type = type;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public HILabels getLabels() {
        return labels;
    }

    public void setLabels(HILabels labels) {
        this.labels = labels;
    }
}

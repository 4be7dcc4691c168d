// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.core.HIFunction;

public class HIEvents {
    public HIFunction select, unselect;

    public void setSelect(HIFunction select) {
        this.select = select;
    }

    public void setUnselect(HIFunction unselect) {
        this.unselect = unselect;
    }
}

// Stand-in for Highcharts Android (not served): holds the options it is given and draws nothing.
package com.highsoft.highcharts.core;

public interface HIConsumer<T> {
    void accept(T t);
}

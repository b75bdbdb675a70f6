/*
 * One sort key: a direction with a field and an out statistic.
 */
package com.esri.ads.dialect.featurelayer;

public interface IOrderBy {
    esriOrderByDirection getDirection();
    IField getField();
    IOutStatistic getOutStatistic();
}

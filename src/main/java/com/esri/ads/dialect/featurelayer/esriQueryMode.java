/*
 * Two query modes; the enum has no lookup or other behaviour.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriQueryMode {
    ARCGISSERVER, INSIGHTS
}

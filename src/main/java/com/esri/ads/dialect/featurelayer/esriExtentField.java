/*
 * Four constants naming the minimum and maximum X and Y of an extent.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriExtentField {
    XMIN, YMIN, XMAX, YMAX
}

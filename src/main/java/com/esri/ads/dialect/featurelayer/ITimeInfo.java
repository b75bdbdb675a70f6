/*
 * Start and end time fields of a layer, with export options.
 */
package com.esri.ads.dialect.featurelayer;

public interface ITimeInfo {
    IField getStartTimeField();
    IField getEndTimeField();
    ITimeExportOptions getExportOptions();
}

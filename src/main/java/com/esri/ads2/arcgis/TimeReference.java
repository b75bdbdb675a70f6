/*
 * Pairs a timezone name with a flag for whether daylight saving applies.
 */
package com.esri.ads2.arcgis;

public class TimeReference {


    private String timezone;

    private Boolean respectsDaylightSaving;


}

// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer;

/** The class-breaks methods. */
public enum esriClassificationType {
	esriClassifyEqualInterval, esriClassifyQuantile, esriClassifyNaturalBreaks, esriClassifyStandardDeviation, esriClassifyGeometricalInterval
}

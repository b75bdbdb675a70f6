// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer;

public enum esriNormalizationType {
	esriNormalizeByNothing, esriNormalizeByField, esriNormalizeByLog, esriNormalizeByPercentOfTotal
}

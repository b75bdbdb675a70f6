// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer;

public enum RendererErrorCode {
	CLASSIFICATION_QUERY_ERROR, FEQUENCY_QUERY_ERROR, INVALID_COLOR_RAMP, INVALID_CLASSIFICATION_DEF
}

// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer;

public class RendererException extends Exception {
	public RendererException(RendererErrorCode errorCode, Throwable cause) {
		super(errorCode.name(), cause);
	}

	public RendererException(RendererErrorCode errorCode, String message) {
		super(errorCode.name() + ": " + message);
	}
}

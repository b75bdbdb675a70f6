// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer;

public class RendererException extends Exception {
	private final RendererErrorCode errorCode;

	public RendererException(RendererErrorCode errorCode, Throwable cause) {
		super(errorCode.name(), cause);
		this.errorCode = errorCode;
	}

	public RendererException(RendererErrorCode errorCode, String message) {
		super(errorCode.name() + ": " + message);
		this.errorCode = errorCode;
	}

	public RendererErrorCode getErrorCode() {
		return errorCode;
	}
}

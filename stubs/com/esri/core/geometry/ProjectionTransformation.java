// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
package com.esri.core.geometry;

public final class ProjectionTransformation {

	final SpatialReference from;
	final SpatialReference to;

	private ProjectionTransformation(SpatialReference from, SpatialReference to) {
		this.from = from;
		this.to = to;
	}

	public static ProjectionTransformation create(SpatialReference from, SpatialReference to) {
		return new ProjectionTransformation(from, to);
	}

	/** The extent does not limit the transformation. */
	public static ProjectionTransformation create(SpatialReference from, SpatialReference to, Envelope extent) {
		return new ProjectionTransformation(from, to);
	}
}

// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
package com.esri.core.geometry;

public class MapGeometry {

	private final Geometry geometry;
	private final SpatialReference spatialReference;

	MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
}

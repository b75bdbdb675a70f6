// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Holds all points in one part; WKB/WKT export goes through JTS.
package com.esri.core.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

public class MultiPoint extends Geometry {

	@Override
	Geometry create() {
		return new MultiPoint();
	}

	@Override
	org.locationtech.jts.geom.Geometry toJts(GeometryFactory f) {
		return f.createMultiPointFromCoords(isEmpty() ? new Coordinate[0] : parts.get(0));
	}
}

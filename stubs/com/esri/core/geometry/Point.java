// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// A point is empty or holds one part of one vertex; WKB/WKT export goes through JTS.
package com.esri.core.geometry;

import org.locationtech.jts.geom.GeometryFactory;

public class Point extends Geometry {

	public Point() {
	}

	@Override
	Geometry create() {
		return new Point();
	}

	@Override
	org.locationtech.jts.geom.Geometry toJts(GeometryFactory f) {
		return isEmpty() ? f.createPoint() : f.createPoint(parts.get(0)[0]);
	}
}

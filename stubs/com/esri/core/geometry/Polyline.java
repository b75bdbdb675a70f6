// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Paths as parts; WKB/WKT export goes through JTS (LINESTRING for one path, MULTILINESTRING otherwise).
package com.esri.core.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

public class Polyline extends Geometry {

	@Override
	Geometry create() {
		return new Polyline();
	}

	/** The end points of the paths that are not closed. */
	@Override
	public Geometry getBoundary() {
		MultiPoint b = new MultiPoint();
		java.util.List<Coordinate> ends = new java.util.ArrayList<>();
		for (Coordinate[] path : parts) {
			if (path.length > 0 && !path[0].equals2D(path[path.length - 1])) {
				ends.add(new Coordinate(path[0]));
				ends.add(new Coordinate(path[path.length - 1]));
			}
		}
		if (!ends.isEmpty()) b.parts.add(ends.toArray(new Coordinate[0]));
		return b;
	}

	@Override
	org.locationtech.jts.geom.Geometry toJts(GeometryFactory f) {
		if (parts.size() == 1) return f.createLineString(parts.get(0));
		LineString[] l = new LineString[parts.size()];
		for (int i = 0; i < l.length; i++) {
			l[i] = f.createLineString(parts.get(i));
		}
		return f.createMultiLineString(l);
	}
}

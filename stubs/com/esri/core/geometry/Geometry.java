// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Geometries hold x/y vertices per part; WKB/WKT go through JTS, projection through proj4j.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

public abstract class Geometry {

	public enum Type { Unknown, Point, Line, MultiPoint, Polyline, Polygon }

	/** Point: 0 or 1 part of one vertex; MultiPoint: 0 or 1 part; Polyline: paths; Polygon: rings (exterior CW). */
	final List<Coordinate[]> parts = new ArrayList<>();

	abstract Geometry create();

	abstract org.locationtech.jts.geom.Geometry toJts(GeometryFactory f);

	public boolean isEmpty() {
		return parts.isEmpty();
	}

	public Geometry getBoundary() {
		return new MultiPoint();
	}

	double[] bounds() {
		double[] b = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
		for (Coordinate[] part : parts) {
			for (Coordinate c : part) {
				if (Double.isNaN(b[0]) || c.x < b[0]) b[0] = c.x;
				if (Double.isNaN(b[1]) || c.y < b[1]) b[1] = c.y;
				if (Double.isNaN(b[2]) || c.x > b[2]) b[2] = c.x;
				if (Double.isNaN(b[3]) || c.y > b[3]) b[3] = c.y;
			}
		}
		return b;
	}

	public void queryEnvelope(Envelope out) {
		double[] b = bounds();
		out.setCoords(b[0], b[1], b[2], b[3]);
	}

	public void queryEnvelope2D(Envelope2D out) {
		double[] b = bounds();
		out.xmin = b[0];
		out.ymin = b[1];
		out.xmax = b[2];
		out.ymax = b[3];
	}

	/** Only x and y are held (z and m are not read in), so there is nothing to drop. */
	public void dropAttribute(int semantics) {
	}

	public Geometry copy() {
		Geometry g = create();
		for (Coordinate[] part : parts) {
			g.parts.add(copy(part));
		}
		return g;
	}

	static Coordinate[] copy(Coordinate[] part) {
		Coordinate[] c = new Coordinate[part.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = new Coordinate(part[i].x, part[i].y);
		}
		return c;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) return false;
		List<Coordinate[]> p = ((Geometry) o).parts;
		if (p.size() != parts.size()) return false;
		for (int i = 0; i < p.size(); i++) {
			if (!java.util.Arrays.equals(p.get(i), parts.get(i))) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = getClass().hashCode();
		for (Coordinate[] part : parts) {
			h = 31 * h + java.util.Arrays.hashCode(part);
		}
		return h;
	}
}

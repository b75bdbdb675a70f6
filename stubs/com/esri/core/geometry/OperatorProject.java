// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Every vertex goes through a proj4j transform built per call; vertices that do not project are dropped.
// Envelopes are densified and come back as the envelope of their projected edges.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

public class OperatorProject extends Operator {

	private static final int EDGE_POINTS = 16;

	public Geometry execute(Geometry geometry, ProjectionTransformation transformation, ProgressTracker progressTracker) {
		return project(geometry, transformation.from, transformation.to);
	}

	static Geometry project(Geometry g, SpatialReference from, SpatialReference to) {
		if (from.crs == null || to.crs == null) {
			if (from.equals(to)) return g.copy();
			throw new IllegalArgumentException("Cannot project from " + from.toJson() + " to " + to.toJson());
		}
		CoordinateTransform t = new CoordinateTransformFactory().createTransform(from.crs, to.crs);
		boolean clamp = to.isMercator() && from.crs.isGeographic();
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			Polyline edges = new Polyline();
			if (!e.isEmpty()) {
				double w = e.getXMax() - e.getXMin(), h = e.getYMax() - e.getYMin();
				Coordinate[] c = new Coordinate[4 * EDGE_POINTS];
				for (int i = 0; i < EDGE_POINTS; i++) {
					double f = (double) i / EDGE_POINTS;
					c[i] = new Coordinate(e.getXMin() + f * w, e.getYMin());
					c[EDGE_POINTS + i] = new Coordinate(e.getXMax(), e.getYMin() + f * h);
					c[2 * EDGE_POINTS + i] = new Coordinate(e.getXMax() - f * w, e.getYMax());
					c[3 * EDGE_POINTS + i] = new Coordinate(e.getXMin(), e.getYMax() - f * h);
				}
				edges.parts.add(c);
			}
			Envelope out = new Envelope();
			project(edges, t, clamp).queryEnvelope(out);
			return out;
		}
		return project(g, t, clamp);
	}

	private static Geometry project(Geometry g, CoordinateTransform t, boolean clamp) {
		Geometry r = g.create();
		ProjCoordinate out = new ProjCoordinate();
		for (Coordinate[] part : g.parts) {
			List<Coordinate> l = new ArrayList<>();
			for (Coordinate c : part) {
				double y = clamp ? Math.max(-SpatialReference.MERCATOR_MAX_LAT, Math.min(SpatialReference.MERCATOR_MAX_LAT, c.y)) : c.y;
				try {
					t.transform(new ProjCoordinate(c.x, y), out);
				} catch (Proj4jException e) {
					continue;
				}
				if (Double.isFinite(out.x) && Double.isFinite(out.y)) l.add(new Coordinate(out.x, out.y));
			}
			if (!l.isEmpty()) r.parts.add(l.toArray(new Coordinate[0]));
		}
		return r;
	}
}

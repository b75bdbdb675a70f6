// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Rings are held ungrouped in the JSON orientation (exteriors clockwise, holes counter-clockwise); the OGC
// form for WKB/WKT (exteriors counter-clockwise, each with the holes it contains) is built with JTS.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Area;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;

public class Polygon extends Geometry {

	@Override
	Geometry create() {
		return new Polygon();
	}

	@Override
	public Geometry getBoundary() {
		Polyline b = new Polyline();
		for (Coordinate[] ring : parts) {
			b.parts.add(copy(ring));
		}
		return b;
	}

	static boolean isCw(Coordinate[] ring) {
		return Area.ofRingSigned(ring) >= 0;
	}

	static Coordinate[] orient(Coordinate[] ring, boolean cw) {
		if (isCw(ring) == cw) return ring;
		Coordinate[] r = ring.clone();
		CoordinateArrays.reverse(r);
		return r;
	}

	/** OGC input: the first ring is the exterior, the others are its holes, whatever their orientation. */
	void addOgc(List<Coordinate[]> rings) {
		for (int i = 0; i < rings.size(); i++) {
			parts.add(orient(rings.get(i), i == 0));
		}
	}

	/** JSON input: clockwise rings are exteriors; with none, rings nested in an odd number of others are holes. */
	void addJson(List<Coordinate[]> rings) {
		boolean anyCw = rings.stream().anyMatch(Polygon::isCw);
		for (Coordinate[] r : rings) {
			int depth = 0;
			for (Coordinate[] o : rings) {
				if (!anyCw && o != r && PointLocation.isInRing(r[0], o)) depth++;
			}
			parts.add(anyCw ? r : orient(r, depth % 2 == 0));
		}
	}

	@Override
	org.locationtech.jts.geom.Geometry toJts(GeometryFactory f) {
		List<Coordinate[]> shells = new ArrayList<>();
		List<List<LinearRing>> holes = new ArrayList<>();
		for (Coordinate[] r : parts) {
			if (isCw(r)) {
				shells.add(r);
				holes.add(new ArrayList<>());
			}
		}
		for (Coordinate[] r : parts) {
			if (isCw(r)) continue;
			int best = -1;
			for (int i = 0; i < shells.size(); i++) {
				if (PointLocation.isInRing(r[0], shells.get(i))
						&& (best < 0 || Area.ofRing(shells.get(i)) < Area.ofRing(shells.get(best)))) best = i;
			}
			if (best < 0) {
				shells.add(r);
				holes.add(new ArrayList<>());
			} else {
				holes.get(best).add(f.createLinearRing(orient(r, true)));
			}
		}
		org.locationtech.jts.geom.Polygon[] p = new org.locationtech.jts.geom.Polygon[shells.size()];
		for (int i = 0; i < p.length; i++) {
			p[i] = f.createPolygon(f.createLinearRing(orient(shells.get(i), false)), holes.get(i).toArray(new LinearRing[0]));
		}
		return p.length == 0 ? f.createPolygon() : p.length == 1 ? p[0] : f.createMultiPolygon(p);
	}
}

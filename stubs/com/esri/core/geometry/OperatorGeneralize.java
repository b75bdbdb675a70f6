// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Douglas-Peucker on each path and ring on its own; end points are kept, and each ring keeps at least its
// farthest vertex from the start, so no part disappears.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Distance;
import org.locationtech.jts.geom.Coordinate;

public class OperatorGeneralize extends Operator {

	public Geometry execute(Geometry geom, double maxDeviation, boolean removeDegenerateParts, ProgressTracker progressTracker) {
		if (!(geom instanceof Polyline || geom instanceof Polygon) || !(maxDeviation > 0)) return geom;
		Geometry r = geom.create();
		for (Coordinate[] part : geom.parts) {
			if (part.length < 3) {
				r.parts.add(Geometry.copy(part));
				continue;
			}
			boolean[] keep = new boolean[part.length];
			keep[0] = keep[part.length - 1] = true;
			split(part, 0, part.length - 1, geom instanceof Polygon ? -1 : maxDeviation, maxDeviation, keep);
			List<Coordinate> l = new ArrayList<>();
			for (int i = 0; i < part.length; i++) {
				if (keep[i]) l.add(new Coordinate(part[i].x, part[i].y));
			}
			r.parts.add(l.toArray(new Coordinate[0]));
		}
		return r;
	}

	private static void split(Coordinate[] p, int i, int j, double threshold, double d, boolean[] keep) {
		int far = i;
		double max = threshold;
		for (int k = i + 1; k < j; k++) {
			double dist = Distance.pointToSegment(p[k], p[i], p[j]);
			if (dist > max) {
				max = dist;
				far = k;
			}
		}
		if (far == i) return;
		keep[far] = true;
		split(p, i, far, d, d, keep);
		split(p, far, j, d, d, keep);
	}
}

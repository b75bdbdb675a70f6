// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Reads the geometry JSON format by hand on org.json; projection and WKT go to OperatorProject and JTS.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public final class GeometryEngine {

	private GeometryEngine() {
	}

	/** The geometry is null when the object has none of the geometry keys; so is the reference when absent. */
	public static MapGeometry jsonToGeometry(String json) {
		JSONObject o = new JSONObject(json);
		JSONObject s = o.optJSONObject("spatialReference");
		SpatialReference sr = null;
		if (s != null && s.has("wkt") && !s.isNull("wkt")) {
			sr = SpatialReference.create(s.getString("wkt"));
		} else if (s != null && s.has("latestWkid") && !s.isNull("latestWkid")) {
			try {
				sr = SpatialReference.create(s.getInt("latestWkid"));
			} catch (IllegalArgumentException e) {
				sr = SpatialReference.create(s.getInt("wkid"));
			}
		} else if (s != null && s.has("wkid") && !s.isNull("wkid")) {
			sr = SpatialReference.create(s.getInt("wkid"));
		}
		Geometry g = null;
		if (o.has("x")) {
			g = new Point();
			double x = o.optDouble("x"), y = o.optDouble("y");
			if (!Double.isNaN(x) && !Double.isNaN(y)) g.parts.add(new Coordinate[] { new Coordinate(x, y) });
		} else if (o.has("points")) {
			g = new MultiPoint();
			Coordinate[] c = coordinates(o.getJSONArray("points"));
			if (c.length > 0) g.parts.add(c);
		} else if (o.has("paths")) {
			g = new Polyline();
			JSONArray a = o.getJSONArray("paths");
			for (int i = 0; i < a.length(); i++) {
				Coordinate[] c = coordinates(a.getJSONArray(i));
				if (c.length > 0) g.parts.add(c);
			}
		} else if (o.has("rings")) {
			List<Coordinate[]> rings = new ArrayList<>();
			JSONArray a = o.getJSONArray("rings");
			for (int i = 0; i < a.length(); i++) {
				Coordinate[] c = coordinates(a.getJSONArray(i));
				if (c.length > 0 && !c[0].equals2D(c[c.length - 1])) {
					c = java.util.Arrays.copyOf(c, c.length + 1);
					c[c.length - 1] = new Coordinate(c[0]);
				}
				if (c.length > 0) rings.add(c);
			}
			Polygon p = new Polygon();
			p.addJson(rings);
			g = p;
		} else if (o.has("xmin")) {
			g = new Envelope(o.optDouble("xmin"), o.optDouble("ymin"), o.optDouble("xmax"), o.optDouble("ymax"));
		}
		return new MapGeometry(g, sr);
	}

	private static Coordinate[] coordinates(JSONArray a) {
		Coordinate[] c = new Coordinate[a.length()];
		for (int i = 0; i < c.length; i++) {
			c[i] = new Coordinate(a.getJSONArray(i).getDouble(0), a.getJSONArray(i).getDouble(1));
		}
		return c;
	}

	/** Returns the same instance when either reference is missing or both are equal. */
	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		if (from == null || to == null || from.equals(to)) return geometry;
		return OperatorProject.project(geometry, from, to);
	}

	public static Geometry geometryFromWkt(String wkt, int importFlags, Geometry.Type type) {
		try {
			return OperatorImportFromWkb.as(type, OperatorImportFromWkb.fromJts(new WKTReader().read(wkt)));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid WKT: " + wkt, e);
		}
	}
}

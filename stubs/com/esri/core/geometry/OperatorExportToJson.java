// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Writes the geometry JSON format by hand: x/y, points, paths, rings (exterior clockwise) or xmin/ymin/xmax/ymax,
// and "spatialReference" only when one is given. "numberOfDecimalsXY" rounds x and y half-up.
package com.esri.core.geometry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;

public class OperatorExportToJson extends Operator {

	private static final String[] ENVELOPE_KEYS = { "xmin", "ymin", "xmax", "ymax" };

	public static OperatorExportToJson local() {
		return new OperatorExportToJson();
	}

	public String execute(SpatialReference sr, Geometry geometry) {
		return execute(sr, geometry, null);
	}

	public String execute(SpatialReference sr, Geometry geometry, Map<String, Object> exportProperties) {
		Object d = exportProperties == null ? null : exportProperties.get("numberOfDecimalsXY");
		int decimals = d == null ? -1 : ((Number) d).intValue();
		StringBuilder s = new StringBuilder("{");
		if (geometry instanceof Envelope) {
			double[] b = geometry.bounds();
			for (int i = 0; i < 4; i++) {
				s.append(i > 0 ? ",\"" : "\"").append(ENVELOPE_KEYS[i]).append("\":").append(num(b[i], decimals));
			}
		} else if (geometry instanceof Point) {
			Coordinate c = geometry.isEmpty() ? new Coordinate(Double.NaN, Double.NaN) : geometry.parts.get(0)[0];
			s.append("\"x\":").append(num(c.x, decimals)).append(",\"y\":").append(num(c.y, decimals));
		} else if (geometry instanceof MultiPoint) {
			s.append("\"points\":");
			points(s, geometry.isEmpty() ? new Coordinate[0] : geometry.parts.get(0), decimals);
		} else {
			s.append(geometry instanceof Polygon ? "\"rings\":[" : "\"paths\":[");
			for (int i = 0; i < geometry.parts.size(); i++) {
				if (i > 0) s.append(',');
				points(s, geometry.parts.get(i), decimals);
			}
			s.append(']');
		}
		if (sr != null) s.append(",\"spatialReference\":").append(sr.toJson());
		return s.append('}').toString();
	}

	private static void points(StringBuilder s, Coordinate[] part, int decimals) {
		s.append('[');
		for (int i = 0; i < part.length; i++) {
			s.append(i > 0 ? ",[" : "[").append(num(part[i].x, decimals)).append(',').append(num(part[i].y, decimals)).append(']');
		}
		s.append(']');
	}

	private static String num(double v, int decimals) {
		if (!Double.isFinite(v)) return "null";
		return JSONObject.numberToString(decimals < 0 ? v : BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).doubleValue());
	}
}

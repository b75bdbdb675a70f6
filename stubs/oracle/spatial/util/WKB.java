// Stand-in (small working replacement) for Oracle's spatial Java library, written from the project's callers.
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;

/** Converts between OGC WKB (2D) and JGeometry (SDO element info and ordinates). */
public class WKB {

	/** Points, lines and polygons (and their multi forms); exterior rings CCW, holes CW as Oracle requires. */
	public JGeometry toJGeometry(byte[] wkb) throws GeometryExceptionWithContext {
		Geometry g;
		try {
			g = new WKBReader().read(wkb);
		} catch (ParseException e) {
			throw new GeometryExceptionWithContext(e.getMessage());
		}
		if (g instanceof Point) {
			return new JGeometry(2001, 0, new double[] {g.getCoordinate().x, g.getCoordinate().y}, null, null);
		}
		List<Integer> elem = new ArrayList<>();
		List<Double> ord = new ArrayList<>();
		int type;
		if (g instanceof MultiPoint) {
			type = 5;
			add(elem, ord, 1, g.getNumGeometries(), g.getCoordinates());
		} else if (g instanceof LineString || g.getGeometryType().equals(Geometry.TYPENAME_MULTILINESTRING)) {
			type = g instanceof LineString ? 2 : 6;
			for (int i = 0; i < g.getNumGeometries(); i++) {
				add(elem, ord, 2, 1, g.getGeometryN(i).getCoordinates());
			}
		} else if (g instanceof Polygon || g.getGeometryType().equals(Geometry.TYPENAME_MULTIPOLYGON)) {
			type = g instanceof Polygon ? 3 : 7;
			for (int i = 0; i < g.getNumGeometries(); i++) {
				Polygon p = (Polygon) g.getGeometryN(i);
				add(elem, ord, 1003, 1, oriented(p.getExteriorRing(), true));
				for (int h = 0; h < p.getNumInteriorRing(); h++) {
					add(elem, ord, 2003, 1, oriented(p.getInteriorRingN(h), false));
				}
			}
		} else {
			throw new GeometryExceptionWithContext("unsupported geometry type " + g.getGeometryType());
		}
		return new JGeometry(2000 + type, 0, null, elem.stream().mapToInt(Integer::intValue).toArray(),
				ord.stream().mapToDouble(Double::doubleValue).toArray());
	}

	private static Coordinate[] oriented(LinearRing ring, boolean ccw) {
		Coordinate[] c = ring.getCoordinates();
		return Orientation.isCCW(c) == ccw ? c : ring.reverse().getCoordinates();
	}

	private static void add(List<Integer> elem, List<Double> ord, int etype, int interpretation, Coordinate[] cs) {
		elem.add(ord.size() + 1);
		elem.add(etype);
		elem.add(interpretation);
		// Only X and Y are copied, so any Z value in the input WKB is dropped and the result
		// always gets a 2D gtype (2000 + type); Oracle's own WKB converter keeps 3D coordinates.
		for (Coordinate c : cs) {
			ord.add(c.x);
			ord.add(c.y);
		}
	}

	/** SDO points, multipoints, lines and polygons (including optimized rectangles) as 2D little-endian WKB. */
	public byte[] fromJGeometry(JGeometry j) {
		GeometryFactory f = new GeometryFactory();
		double[] pt = j.getPoint();
		if (j.isPoint() && pt != null) {
			return write(f.createPoint(new Coordinate(pt[0], pt[1])));
		}
		int[] e = j.getElemInfo();
		double[] o = j.getOrdinatesArray();
		int d = j.getDimensions();
		List<Coordinate> points = new ArrayList<>();
		List<LineString> lines = new ArrayList<>();
		List<LinearRing> shells = new ArrayList<>();
		List<List<LinearRing>> holes = new ArrayList<>();
		for (int i = 0; i < e.length; i += 3) {
			int start = e[i] - 1, end = i + 3 < e.length ? e[i + 3] - 1 : o.length, etype = e[i + 1], interp = e[i + 2];
			List<Coordinate> cs = new ArrayList<>();
			for (int k = start; k + 1 < end; k += d) {
				cs.add(new Coordinate(o[k], o[k + 1]));
			}
			if (etype == 1) {
				points.addAll(cs);
			} else if (etype == 2 && interp == 1) {
				lines.add(f.createLineString(cs.toArray(new Coordinate[0])));
			} else if ((etype == 1003 || etype == 2003) && (interp == 1 || interp == 3)) {
				if (interp == 3) {
					Coordinate a = cs.get(0), b = cs.get(1), c = new Coordinate(b.x, a.y), h = new Coordinate(a.x, b.y);
					cs = etype == 1003 ? List.of(a, c, b, h, a.copy()) : List.of(a, h, b, c, a.copy());
				}
				LinearRing ring = f.createLinearRing(cs.toArray(new Coordinate[0]));
				if (etype == 1003) {
					shells.add(ring);
					holes.add(new ArrayList<>());
				} else {
					holes.get(holes.size() - 1).add(ring);
				}
			} else {
				throw new IllegalArgumentException("unsupported SDO element (" + etype + "," + interp + ")");
			}
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++) {
			polygons[i] = f.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
		}
		switch (j.getType()) {
			case 1:
				return write(f.createPoint(points.get(0)));
			case 5:
				return write(f.createMultiPointFromCoords(points.toArray(new Coordinate[0])));
			case 2:
				return write(lines.get(0));
			case 6:
				return write(f.createMultiLineString(lines.toArray(new LineString[0])));
			case 3:
				return write(polygons[0]);
			case 7:
				return write(f.createMultiPolygon(polygons));
			default:
				throw new IllegalArgumentException("unsupported SDO geometry type " + j.getType());
		}
	}

	private static byte[] write(Geometry g) {
		return new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(g);
	}
}

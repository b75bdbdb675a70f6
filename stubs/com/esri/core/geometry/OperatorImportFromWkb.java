// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// JTS reads the WKB (either byte order, ISO or EWKB Z/M flags); only x and y are kept.
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.Lineal;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

public class OperatorImportFromWkb extends Operator {

	public static OperatorImportFromWkb local() {
		return new OperatorImportFromWkb();
	}

	public Geometry execute(int importFlags, Geometry.Type type, ByteBuffer wkb, ProgressTracker progressTracker) {
		return as(type, fromJts(read(wkb)));
	}

	/** A geometry collection gives one structure per member, any other geometry a single one. */
	public OGCStructure executeOGC(int importFlags, ByteBuffer wkb, ProgressTracker progressTracker) {
		org.locationtech.jts.geom.Geometry g = read(wkb);
		boolean collection = g.getClass() == GeometryCollection.class;
		OGCStructure root = new OGCStructure();
		for (int i = 0; i < (collection ? g.getNumGeometries() : 1); i++) {
			OGCStructure s = new OGCStructure();
			s.m_geometry = fromJts(collection ? g.getGeometryN(i) : g);
			root.m_structures.add(s);
		}
		return root;
	}

	private static org.locationtech.jts.geom.Geometry read(ByteBuffer wkb) {
		byte[] b = new byte[wkb.remaining()];
		wkb.duplicate().get(b);
		try {
			return new WKBReader().read(b);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid WKB", e);
		}
	}

	static Geometry fromJts(org.locationtech.jts.geom.Geometry j) {
		Geometry g;
		if (j instanceof org.locationtech.jts.geom.Point || j instanceof org.locationtech.jts.geom.MultiPoint) {
			g = j instanceof org.locationtech.jts.geom.Point ? new Point() : new MultiPoint();
			if (!j.isEmpty()) g.parts.add(Geometry.copy(j.getCoordinates()));
		} else if (j instanceof Lineal) {
			g = new Polyline();
			for (int i = 0; i < j.getNumGeometries(); i++) {
				if (!j.getGeometryN(i).isEmpty()) g.parts.add(Geometry.copy(j.getGeometryN(i).getCoordinates()));
			}
		} else if (j instanceof Polygonal) {
			Polygon p = new Polygon();
			for (int i = 0; i < j.getNumGeometries(); i++) {
				org.locationtech.jts.geom.Polygon jp = (org.locationtech.jts.geom.Polygon) j.getGeometryN(i);
				if (jp.isEmpty()) continue;
				List<Coordinate[]> rings = new ArrayList<>();
				rings.add(Geometry.copy(jp.getExteriorRing().getCoordinates()));
				for (int k = 0; k < jp.getNumInteriorRing(); k++) {
					rings.add(Geometry.copy(jp.getInteriorRingN(k).getCoordinates()));
				}
				p.addOgc(rings);
			}
			g = p;
		} else {
			throw new IllegalArgumentException("Unsupported geometry type " + j.getGeometryType());
		}
		return g;
	}

	/** Checks the imported geometry against the requested type; one point and a multipoint convert both ways. */
	static Geometry as(Geometry.Type type, Geometry g) {
		if (type == Geometry.Type.Point && g instanceof MultiPoint && !g.isEmpty() && g.parts.get(0).length == 1
				|| type == Geometry.Type.MultiPoint && g instanceof Point) {
			Geometry r = type == Geometry.Type.Point ? new Point() : new MultiPoint();
			r.parts.addAll(g.parts);
			return r;
		}
		Geometry.Type found = Geometry.Type.valueOf(g.getClass().getSimpleName());
		if (type != Geometry.Type.Unknown && found != (type == Geometry.Type.Line ? Geometry.Type.Polyline : type)) {
			throw new IllegalArgumentException("Expected " + type + " but found " + found);
		}
		return g;
	}
}

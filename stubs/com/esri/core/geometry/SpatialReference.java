// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Codes resolve through proj4j (EPSG, then ESRI); WKT is kept as text unless it names a top-level EPSG authority.
package com.esri.core.geometry;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.proj.MercatorProjection;
import org.locationtech.proj4j.util.CRSCache;

public final class SpatialReference {

	public enum Type { Geographic, Projected }

	static final double MERCATOR_MAX_LAT = 85.0511287798066;
	private static final CRSCache CRS_CACHE = new CRSCache();
	/** Vendor codes proj4j does not know, mapped to their current EPSG codes. */
	private static final Map<Integer, Integer> LATEST = Map.of(102100, 3857, 102113, 3785);
	private static final Pattern EPSG_AUTHORITY = Pattern.compile("AUTHORITY\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]\\s*\\]$", Pattern.CASE_INSENSITIVE);

	private final int id;
	private final int latestId;
	private final String wkt;
	final CoordinateReferenceSystem crs;

	private SpatialReference(int id, int latestId, String wkt, CoordinateReferenceSystem crs) {
		this.id = id;
		this.latestId = latestId;
		this.wkt = wkt;
		this.crs = crs;
	}

	public static SpatialReference create(int wkid) {
		int latest = LATEST.getOrDefault(wkid, wkid);
		if (latest > 0) {
			for (String authority : new String[] { "EPSG:", "ESRI:" }) {
				try {
					return new SpatialReference(wkid, latest, null, CRS_CACHE.createFromName(authority + latest));
				} catch (RuntimeException e) {
					// try the next authority
				}
			}
		}
		throw new IllegalArgumentException("Unknown spatial reference: " + wkid);
	}

	public static SpatialReference create(String wkt) {
		String t = wkt == null ? "" : wkt.trim();
		Matcher m = EPSG_AUTHORITY.matcher(t);
		if (m.find()) return create(Integer.parseInt(m.group(1)));
		int depth = 0;
		for (char c : t.toCharArray()) {
			depth += c == '[' ? 1 : c == ']' ? -1 : 0;
			if (depth < 0) break;
		}
		if (depth != 0 || !t.matches("(?is)(GEOGCS|PROJCS)\\s*\\[.*\\]")) {
			throw new IllegalArgumentException("Invalid spatial reference text: " + wkt);
		}
		return new SpatialReference(0, 0, t, null);
	}

	public int getID() {
		return id;
	}

	public int getLatestID() {
		return latestId;
	}

	public Type getCoordinateSystemType() {
		boolean geographic = crs != null ? crs.isGeographic() : wkt.regionMatches(true, 0, "GEOGCS", 0, 6);
		return geographic ? Type.Geographic : Type.Projected;
	}

	/** 1 mm in the unit of the coordinate system. */
	public double getTolerance() {
		if (getCoordinateSystemType() == Type.Geographic) return 8.983152841195215E-9;
		return crs == null ? 0.001 : 0.001 * crs.getProjection().getFromMetres();
	}

	boolean isMercator() {
		return crs != null && crs.getProjection() instanceof MercatorProjection;
	}

	public Envelope2D getFullWorldExtent() {
		Envelope2D e = new Envelope2D();
		if (getCoordinateSystemType() == Type.Geographic) {
			new Envelope(-180, -90, 180, 90).queryEnvelope2D(e);
		} else if (crs == null) {
			throw new UnsupportedOperationException("No projection known for " + wkt);
		} else {
			org.locationtech.proj4j.proj.Projection p = crs.getProjection();
			Envelope lonLat = isMercator() ? new Envelope(-180, -90, 180, 90)
					: new Envelope(p.getMinLongitudeDegrees(), p.getMinLatitudeDegrees(), p.getMaxLongitudeDegrees(), p.getMaxLatitudeDegrees());
			OperatorProject.project(lonLat, create(4326), this).queryEnvelope2D(e);
		}
		return e;
	}

	/** Geographic systems: the whole world in themselves; others: the world (Mercator's latitude range) in 4326. */
	public MapGeometry getAreaOfUse() {
		if (getCoordinateSystemType() == Type.Geographic) return new MapGeometry(new Envelope(-180, -90, 180, 90), this);
		double lat = isMercator() ? 85.06 : 90;
		return new MapGeometry(new Envelope(-180, -lat, 180, lat), create(4326));
	}

	String toJson() {
		return wkt != null ? "{\"wkt\":" + JSONObject.quote(wkt) + "}" : "{\"wkid\":" + id + ",\"latestWkid\":" + latestId + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpatialReference)) return false;
		SpatialReference s = (SpatialReference) o;
		return wkt == null ? s.wkt == null && latestId == s.latestId : s.wkt != null && norm(wkt).equals(norm(s.wkt));
	}

	@Override
	public int hashCode() {
		return wkt == null ? latestId : norm(wkt).hashCode();
	}

	private static String norm(String text) {
		return text.replaceAll("\\s+", "").toUpperCase();
	}
}

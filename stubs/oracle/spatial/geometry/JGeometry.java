// Stand-in (small working replacement) for Oracle's spatial Java library, written from the project's callers.
package oracle.spatial.geometry;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.jdbc.OracleConnection;

/**
 * An SDO_GEOMETRY: SDO_GTYPE (dimension * 1000 + type), SRID (0 for none), optional SDO_POINT (x, y[, z]),
 * SDO_ELEM_INFO triplets (offset, etype, interpretation) and SDO_ORDINATES.
 */
public class JGeometry {
	private final int gtype;
	private int srid;
	private final double[] point;
	private final int[] elemInfo;
	private final double[] ordinates;

	public JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
		this.gtype = gtype;
		this.srid = srid;
		this.point = point;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	/**
	 * Decodes the pickled image the driver returns for an SDO_GEOMETRY column. That format is written only by an Oracle
	 * server and has no public description, so this stand-in cannot decode it.
	 */
	public static JGeometry load(byte[] image) {
		throw new UnsupportedOperationException("decoding a pickled SDO_GEOMETRY image needs Oracle's spatial library");
	}

	/** Reads an MDSYS.SDO_GEOMETRY struct. */
	public static JGeometry loadJS(Struct st) throws SQLException {
		Object[] a = st.getAttributes();
		double[] point = null;
		if (a[2] != null) {
			Object[] p = ((Struct) a[2]).getAttributes();
			if (p[0] != null) {
				point = doubles(p[2] == null ? new Object[] {p[0], p[1]} : p);
			}
		}
		return new JGeometry(((Number) a[0]).intValue(), a[1] == null ? 0 : ((Number) a[1]).intValue(), point,
				a[3] == null ? null : ints((Object[]) ((Array) a[3]).getArray()),
				a[4] == null ? null : doubles((Object[]) ((Array) a[4]).getArray()));
	}

	/** Writes an MDSYS.SDO_GEOMETRY struct for binding. */
	public static Object storeJS(Connection c, JGeometry g) throws SQLException {
		OracleConnection oc = c.unwrap(OracleConnection.class);
		Object point = null;
		if (g.point != null) {
			point = c.createStruct("MDSYS.SDO_POINT_TYPE", new Object[] {BigDecimal.valueOf(g.point[0]), BigDecimal.valueOf(g.point[1]),
					g.point.length > 2 ? BigDecimal.valueOf(g.point[2]) : null});
		}
		return c.createStruct("MDSYS.SDO_GEOMETRY", new Object[] {BigDecimal.valueOf(g.gtype), g.srid == 0 ? null : BigDecimal.valueOf(g.srid), point,
				g.elemInfo == null ? null : oc.createOracleArray("MDSYS.SDO_ELEM_INFO_ARRAY", g.elemInfo),
				g.ordinates == null ? null : oc.createOracleArray("MDSYS.SDO_ORDINATE_ARRAY", g.ordinates)});
	}

	private static int[] ints(Object[] a) {
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = ((Number) a[i]).intValue();
		}
		return r;
	}

	private static double[] doubles(Object[] a) {
		double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = ((Number) a[i]).doubleValue();
		}
		return r;
	}

	/** {minX, minY, maxX, maxY} over the point and the ordinates. */
	public double[] getMBR() {
		double[] m = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
		if (point != null) {
			m = new double[] {point[0], point[1], point[0], point[1]};
		}
		int d = getDimensions();
		for (int i = 0; ordinates != null && i + 1 < ordinates.length; i += d) {
			m[0] = Math.min(m[0], ordinates[i]);
			m[1] = Math.min(m[1], ordinates[i + 1]);
			m[2] = Math.max(m[2], ordinates[i]);
			m[3] = Math.max(m[3], ordinates[i + 1]);
		}
		return m;
	}

	/** The geometry type digit of SDO_GTYPE: 1 point, 2 line, 3 polygon, 4 collection, 5-7 multi, 8-9 solids. */
	public int getType() {
		return gtype % 100;
	}

	/** From SDO_GTYPE; a gtype without the dimension digit is taken as 2D. */
	public int getDimensions() {
		return Math.max(2, gtype / 1000);
	}

	public boolean isPoint() {
		return getType() == 1;
	}

	public int[] getElemInfo() {
		return elemInfo;
	}

	public double[] getOrdinatesArray() {
		return ordinates;
	}

	public double[] getPoint() {
		return point;
	}

	public void setSRID(int srid) {
		this.srid = srid;
	}
}

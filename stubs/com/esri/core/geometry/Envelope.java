// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// An axis-aligned box; NaN bounds mean empty. WKB/WKT export goes through JTS as a 5-point polygon.
package com.esri.core.geometry;

import java.util.Arrays;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

public class Envelope extends Geometry {

	private double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	public double getXMin() { return xmin; }
	public double getYMin() { return ymin; }
	public double getXMax() { return xmax; }
	public double getYMax() { return ymax; }
	public void setXMin(double v) { xmin = v; }
	public void setYMin(double v) { ymin = v; }
	public void setXMax(double v) { xmax = v; }
	public void setYMax(double v) { ymax = v; }

	@Override
	Geometry create() {
		return new Envelope();
	}

	/** The box as a polygon with one clockwise ring (the JSON orientation of an exterior). */
	Polygon toPolygon() {
		Polygon p = new Polygon();
		if (!isEmpty()) {
			p.parts.add(new Coordinate[] { new Coordinate(xmin, ymin), new Coordinate(xmin, ymax),
					new Coordinate(xmax, ymax), new Coordinate(xmax, ymin), new Coordinate(xmin, ymin) });
		}
		return p;
	}

	@Override
	org.locationtech.jts.geom.Geometry toJts(GeometryFactory f) {
		return toPolygon().toJts(f);
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin);
	}

	@Override
	public Geometry getBoundary() {
		return toPolygon().getBoundary();
	}

	@Override
	double[] bounds() {
		return new double[] { xmin, ymin, xmax, ymax };
	}

	@Override
	public Geometry copy() {
		return new Envelope(xmin, ymin, xmax, ymax);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Envelope && Arrays.equals(bounds(), ((Envelope) o).bounds());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bounds());
	}
}

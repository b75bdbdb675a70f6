// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Writes 2D OGC WKT with JTS.
package com.esri.core.geometry;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTWriter;

public class OperatorExportToWkt extends Operator {

	public String execute(int exportFlags, Geometry geometry, ProgressTracker progressTracker) {
		return new WKTWriter(2).write(geometry.toJts(new GeometryFactory()));
	}
}

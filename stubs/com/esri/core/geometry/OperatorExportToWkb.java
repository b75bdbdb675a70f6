// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// Writes little-endian 2D OGC WKB with JTS into an exact-size array-backed buffer.
package com.esri.core.geometry;

import java.nio.ByteBuffer;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;

public class OperatorExportToWkb extends Operator {

	public ByteBuffer execute(int exportFlags, Geometry geometry, ProgressTracker progressTracker) {
		return ByteBuffer.wrap(new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(geometry.toJts(new GeometryFactory())));
	}
}

// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
package com.esri.core.geometry;

public class Envelope2D {

	public double xmin, ymin, xmax, ymax;
}

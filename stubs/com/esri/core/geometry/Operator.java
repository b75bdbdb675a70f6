// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
package com.esri.core.geometry;

public abstract class Operator {

	public enum Type { Project, ExportToJson, ImportFromWkb, ExportToWkb, ExportToWkt, Generalize }
}

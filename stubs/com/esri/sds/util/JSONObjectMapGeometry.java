// Stand-in (small working replacement) for the outside sds.util library, written from the project's callers.
package com.esri.sds.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.SpatialReference;

import java.util.Map;

/** A geometry with its spatial reference, written as geometry JSON. */
public class JSONObjectMapGeometry {
	private final Geometry geometry;
	private final SpatialReference sr;
	private final Map<String, Object> exportProperties;

	public JSONObjectMapGeometry(Geometry geometry, SpatialReference sr, Map<String, Object> exportProperties, JSONFormat format) {
		this.geometry = geometry;
		this.sr = sr;
		this.exportProperties = exportProperties;
	}

	public String toJSONString() {
		return OperatorExportToJson.local().execute(sr, geometry, exportProperties);
	}
}

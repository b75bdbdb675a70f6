// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public class OGCStructure {

	public List<OGCStructure> m_structures = new ArrayList<>();
	public Geometry m_geometry;
}

/*
 * A result row whose geometry is an Optional: when no geometry is given it is empty rather than
 * null.
 */
package com.esri.ads.dialect.results;

import java.util.Map;
import java.util.Optional;

import com.esri.core.geometry.Geometry;

/**
 * A row: optional geometry and attributes by field name.
 */
public class Feature
{
	public final Optional<Geometry> geometry;
	public final Map<String, Object> attributes;

	public Feature(Map<String, Object> attributes)
	{
		this(null, attributes);
	}

	public Feature(Geometry geometry, Map<String, Object> attributes)
	{
		// Optional.ofNullable turns a null geometry, including the one the attributes-only
		// constructor passes, into Optional.empty().
		this.geometry = Optional.ofNullable(geometry);
		this.attributes = attributes;
	}
}

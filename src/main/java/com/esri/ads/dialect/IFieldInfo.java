/*
 * Column metadata shared by catalog and layer fields; the boxed return types leave room for absent
 * values, and spatial getters apply to geometry columns.
 */
package com.esri.ads.dialect;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * Column metadata.
 */
public interface IFieldInfo
{
	String getAlias();

	esriFieldType getType();

	Boolean getNullable();

	Integer getLength();

	Integer getScale();

	Integer getPrecision();

	SpatialReference getSpatialReference();

	esriGeometryType getGeometryType();

	Envelope getExtent();
}

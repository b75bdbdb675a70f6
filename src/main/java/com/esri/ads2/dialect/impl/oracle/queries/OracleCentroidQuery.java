/*
 * Specialises the centroid query for Oracle by choosing the geometry expression that CentroidQuery
 * places on each row. Polygons use an ST_Centroid translation and polylines or multipoints use
 * EnvelopeCentroid. Any other geometry type passes the qualified column through unchanged. For
 * SDO_GEOMETRY fields, the layer's DIMINFO value from the field info is added as a statement
 * parameter to the function expression.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.impl.oracle.OracleTypes;
import com.esri.ads2.queries.impl.centroid.CentroidQuery;

/**
 * <p>
 * This query extends CentroidQuery and specialises it for Oracle
 * </p>
 * {@link CentroidQuery}
 */
public class OracleCentroidQuery extends CentroidQuery {

	public OracleCentroidQuery(FunctionDialect dialect, ICentroidParameters params, IAbstractView iView) {
		super(dialect, params, iView);
	}

	@Override
	protected SQLPart getGeometryExpression(final IGeometryField geometryField) {
		SQLPart geomName = qualifyUtil.qualify(geometryField.getName());
		IPropertySet fieldInfo = (IPropertySet) geometryField.getFieldInfo();
		// Only MDSYS SDO_GEOMETRY columns get DIMINFO parameters; other data types use the
		// function translation with no added parameters.
		boolean isSDOGeometry = fieldInfo.getString("dataType").contentEquals(OracleTypes.MDSYS_SDO_GEOMETRY_TYPE);
		if(geometryField.getGeometryType() == esriGeometryType.esriGeometryPolygon) {
			IFunction centroidExp = dialect.getFunctionForDataType(geometryField, "ST_Centroid");
			SQLPart geomExpression = centroidExp.translate(geomName);
			if(isSDOGeometry) {
				// DIMINFO is added once as a statement parameter on the ST_Centroid expression.
				Object diminfo = fieldInfo.get("DIMINFO");
				geomExpression.parameters().add(new StatementParameter(diminfo));
			}
			return geomExpression;
		} else if(geometryField.getGeometryType() == esriGeometryType.esriGeometryPolyline ||
				geometryField.getGeometryType() == esriGeometryType.esriGeometryMultipoint) {
			IFunction centroidExp = dialect.getFunctionForDataType(geometryField, "EnvelopeCentroid");
			SQLPart geomExpression = centroidExp.translate(geomName);
			if(isSDOGeometry) {
				// The same DIMINFO value is added twice, in order, to the EnvelopeCentroid
				// expression.
				Object diminfo = fieldInfo.get("DIMINFO");
				geomExpression.parameters().add(new StatementParameter(diminfo));
				geomExpression.parameters().add(new StatementParameter(diminfo));
			}
			return geomExpression;
		} else {
			// Points and any other types yield a plain Expression built from the qualified
			// column's SQL text, so no function call and no parameters are added.
			return new Expression(geomName.SQL());
		}
	}
}

/*
 * Chooses the SQL expression that the centroid query uses for a HANA geometry column. Polygons go
 * through the dialect's ST_Centroid function, and polylines and multipoints go through
 * EnvelopeCentroid. Each is given the qualified column plus transform suffixes to apply before and
 * after. Other geometry types return the column itself. For geographic spatial references, the
 * suffixes move the geometry to SRID 1000004326 and back to the field's own SRID.
 */
package com.esri.ads2.dialect.impl.hana.queries;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.impl.centroid.CentroidQuery;
import com.esri.core.geometry.SpatialReference;

/**
 * Must override getGeometry to account for non cartesian geometries
 */
public class HANACentroidQuery extends CentroidQuery
{
	public HANACentroidQuery( FunctionDialect dialect, ICentroidParameters params, IAbstractView relatedViews )
	{
		super( dialect, params, relatedViews );
	}


	/**
	 * Must override getGeometry to account for non cartesian geometries
	 * @param geometry IGeometryField
	 * @return Hana workable geometry
	 */
	@Override
	protected SQLPart getGeometryExpression( IGeometryField geometry )
	{
		SQLPart geomName = qualifyUtil.qualify( geometry.getName() );
		IPropertySet fieldInfo = (IPropertySet) geometry.getFieldInfo();

		boolean isRoundEarth = geometry.getSpatialReference().getCoordinateSystemType() == SpatialReference.Type.Geographic;
		// The srid string from the field info is spliced as-is into the reverse ST_Transform call.
		// The field info must be an IPropertySet.
		String srid = fieldInfo.getString( "srid" );

		// Empty expressions keep the same three-argument call when no transform is needed.
		SQLPart projectBefore = new Expression( "" );
		SQLPart projectAfter = new Expression( "" );

		if ( isRoundEarth )
		{
			projectBefore = new Expression( ".ST_Transform(1000004326)" );
			projectAfter = new Expression( ".ST_Transform(" + srid + ")" );
		}

		if ( geometry.getGeometryType() == esriGeometryType.esriGeometryPolygon )
		{
			IFunction centroidExp = dialect.getFunctionForDataType( geometry, "ST_Centroid" );
			return centroidExp.translate( geomName, projectBefore, projectAfter );
		}
		else if ( geometry.getGeometryType() == esriGeometryType.esriGeometryPolyline
				  || geometry.getGeometryType() == esriGeometryType.esriGeometryMultipoint )
		{
			IFunction centroidExp = dialect.getFunctionForDataType( geometry, "EnvelopeCentroid" );
			return centroidExp.translate( geomName, projectBefore, projectAfter );
		}

		// Points and any other type fall through unchanged and return just the qualified column
		// text.
		return new Expression( geomName.SQL() );
	}
}

/*
 * Produces the SQL Server buffer expression for a geometry column. The shape is moved into
 * GEOGRAPHY through WKB, buffered there, and moved back into GEOMETRY with the same spatial
 * reference ID.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.queries.impl.buffer.BufferQuery;

public class BufferQuerySQLServer extends BufferQuery
{
    public BufferQuerySQLServer(FunctionDialect dialect, IBufferParameters bufferParameters, IAbstractView iView )
    {
        super( dialect, bufferParameters, iView );
	}

    /*
     *	geog = GEOGRAPHY::STGeomFromWKB(g.STAsBinary(),sr);
     *	geom = GEOMETRY::STGeomFromWKB(geog.STBuffer(size).STAsBinary(),sr);
     */
    @Override
    public String createBufferExpression(IGeometryField geometryField, double bufferSize ) {
        // %1$s is the qualified column, %2$s is the SRID and is used for both conversions, and
        // %3$s is the buffer size.
        String geogExpression = "GEOMETRY::STGeomFromWKB(GEOGRAPHY::STGeomFromWKB(%1$s.STAsBinary(),%2$s).STBuffer(%3$s).STAsBinary(),%2$s)";

        if( geometryField.getGeometryType().equals( esriGeometryType.esriGeometryPolygon ) )
        {
            // For polygons, the shape is first unioned with itself, and only then converted and
            // buffered.
            geogExpression = "GEOMETRY::STGeomFromWKB(GEOGRAPHY::STGeomFromWKB(%1$s.STUnion(%1$s).STAsBinary(),%2$s).STBuffer(%3$s).STAsBinary(),%2$s)";
        }


        String geomName = qualifyUtil.qualify( geometryField.getName() ).SQL();
        // The latest ID of the field's spatial reference is used as the SRID for both the
        // GEOGRAPHY and the GEOMETRY constructor.
        int srid = geometryField.getSpatialReference().getLatestID();

	    return String.format(geogExpression, geomName, srid, bufferSize);
    }
}

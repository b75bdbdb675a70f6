package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.impl.buffer.BufferQuery;

/**
 * Class to create a buffer query for PostgreSQL.
 *
 * Geometries whose srid is not longitude & latitude are transformed
 * to WGS84 (4326) before ST_Buffer is applied.
 */
public class BufferQueryPostgreSQL extends BufferQuery {

    public BufferQueryPostgreSQL(FunctionDialect dialect
                                        ,IBufferParameters bufferParameters
                                        ,IAbstractView iView) {
        super(dialect ,bufferParameters ,iView);
    }

    @Override
    public String createBufferExpression(IGeometryField geometryField ,double bufferSize) {
        // The output stays in the input srid when that srid is already long/lat. Otherwise it is
        // in 4326.
        IFunction   bufferFunction  = dialect.getFunctionForDataType(geometryField, "ST_BUFFER");
        int         inputSrid       = geometryField.getSpatialReference().getLatestID();
        SQLPart     geom            = qualifyUtil.qualify(geometryField.getName());

        // check whether the input srid is longitude & latitude
        boolean isLatLonCoordinate = (dialect.getLongLatSrids().contains(inputSrid));

        if (!isLatLonCoordinate) {
            // Transform the geometry to the longitude & latitude
            IFunction transformFunction = dialect.getFunctionForDataType(geometryField
                                                                    ,"ST_TRANSFORM");

            geom = transformFunction.translate(geom ,new Expression("4326"));
        }

        // add the buffer size
        SQLPart bSize = new ValueExpression("?", new StatementParameter(bufferSize));

        return bufferFunction.translate(geom, bSize).SQL();
    }

}

/*
 * Turns a geometry held in a bound parameter into an Oracle JGeometry with an SRID, and returns it
 * as a new bound parameter behind a ? placeholder. The geometry is exported to WKB with the
 * geometry library's ExportToWkb operator and read back with Oracle's WKB converter.
 */
package com.esri.ads2.dialect.impl.oracle.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;

import java.nio.ByteBuffer;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.spatial.util.WKB;

public class ImportJGeometry implements IFunction {

    @Override
    public SQLPart translate(SQLPart... parts) {
        // Exactly two parts are accepted, the geometry and the SRID; any other count throws
        // ADSInternalException.
        if(parts.length == 2) {
            final SQLPart 
                    geomPart = parts[0],
                    sridPart = parts[1];

            // The geometry part must carry its value as the first statement parameter, and that
            // value must be a Geometry.
            final StatementParameter parameter = (StatementParameter) geomPart.parameters().get(0);
            final OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
            OperatorExportToWkb operatorExport = (OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb);

            final ByteBuffer byteBuffer = operatorExport.execute(0, (Geometry) parameter.value, null);
            final byte [] wkbGeom = (byte []) byteBuffer.array();
            final WKB wkb = new WKB();

            JGeometry j_geom = null;
            try {
                j_geom = wkb.toJGeometry(wkbGeom);
                
                int srid;
                // The SRID comes from the bound parameter, read as a String, when the part is a ?
                // placeholder, and otherwise from the part's SQL text; either must parse as an
                // integer.
                if("?".equals(sridPart.SQL())){
                    srid = Integer.valueOf((String) ((StatementParameter) sridPart.parameters().get(0)).value);
                }
                else {
                    srid = Integer.valueOf(sridPart.SQL());
                }
                
                j_geom.setSRID(srid);

                return new ValueExpression("?", new StatementParameter(j_geom));
            } catch (GeometryExceptionWithContext geometryExceptionWithContext) {
                // Conversion failures are rethrown as ADSInternalException with the original as
                // cause.
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR,geometryExceptionWithContext );
            }
        }
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR,"Could not translate jGeometry");
    }
}

/*
 * Estimates a table's extent. generate builds a query that takes the envelope aggregate over a
 * 10,000-row TABLESAMPLE of one spatial column. handleResultSet then reads the single WKB value
 * that the query returns and turns it into an Envelope.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OGCStructure;
import com.esri.core.geometry.OperatorImportFromWkb;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public class EnvelopSample {

    /**
     * TABLESAMPLE picks about 10,000 rows, so the resulting envelope covers only the sampled rows.
     */
    private final TemplatedSQL template=new TemplatedSQL("SELECT $0 FROM $1 TABLESAMPLE (10000 ROWS)" );;
    private final QualifyUtil qualifyUtil;
    private final String table;
    private final  String column;
    private final String schema;
    private final String dataType;
    private final FunctionDialect dialect;

    public EnvelopSample(FunctionDialect dialect, QualifyUtil qu, String schema, String table, String column, String dataType) {
        this.qualifyUtil=qu;
        this.schema=schema;
        this.table=table;
        this.column=column;
        this.dataType=dataType;
        this.dialect=dialect;
    }
    //--- SELECT geometry::EnvelopeAggregate(wkb).STAsBinary() FROM roads TABLESAMPLE (10000 ROWS)
    public SQLPart generate() {
        SQLPart sourcePart = qualifyUtil.combineWithDots( schema, table);
        SQLPart columnPart = qualifyUtil.qualify( column);
        // For geography columns, the value is rebuilt as geometry from its WKB and SRID through
        // the dialect's functions. This is needed because the aggregate below is called through
        // the geometry type.
        if ("geography".equalsIgnoreCase(dataType)) {
            IFunction stAsbinary = dialect.getFunction("ST_ASBINARY");
            IFunction stSrid = dialect.getFunction("ST_SRID");
            IFunction stGeomFromWKB = dialect.getFunctionForDataType("geometry", "ST_GeomFromWKB");
            columnPart = stGeomFromWKB.translate(stAsbinary.translate(columnPart), stSrid.translate(columnPart));
        }
        TemplatedSQL envAgg=new TemplatedSQL("geometry::EnvelopeAggregate($0).STAsBinary()");
        columnPart =envAgg.translate(columnPart);
        // The aggregate expression fills $0 and the schema-qualified table fills $1.
        return template.translate(columnPart, sourcePart);
    }

    /**
     * Only the first column of the first row is read. A null result set, an empty one, or a SQL
     * NULL all give Optional.empty().
     */
    public static Optional<Envelope> handleResultSet(ResultSet resultSet) throws SQLException {
        if (resultSet!=null && resultSet.next()) {
            byte[] bytes=resultSet.getBytes(1);
            if (resultSet.wasNull())
                return Optional.empty();
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            OGCStructure ogcStructure = OperatorImportFromWkb.local().executeOGC(0, byteBuffer, null);
            // The first parsed structure's geometry is used, and its bounding box is copied into a
            // new Envelope.
            Geometry geometry = ogcStructure.m_structures.get(0).m_geometry;
            Envelope env = new Envelope();
            geometry.queryEnvelope(env);
            return Optional.of(env);
        }
        return Optional.empty();
    }
}

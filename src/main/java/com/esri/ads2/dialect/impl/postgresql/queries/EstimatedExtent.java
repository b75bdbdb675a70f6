/*
 * Builds PostGIS SQL for the bounding box of a spatial column and reads the result into an
 * Envelope. extentOf chooses ST_ESTIMATEDEXTENT, which relies on table statistics, or an exact
 * ST_EXTENT over roughly a 10% TABLESAMPLE SYSTEM page sample. Both queries return xmin, xmax,
 * ymin, ymax, the layout handleResultSet expects.
 */
package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.Envelope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public class EstimatedExtent {

  private SQLPart    schema;
  private SQLPart    table;
  private SQLPart    spatialField;
  private boolean    useTableSample;

  private static final TemplatedSQL SQL_ESTIMATEDEXTENT =
    new TemplatedSQL("SELECT ST_XMIN(EXTENT), ST_XMAX(EXTENT),"
      + "ST_YMIN(EXTENT), ST_YMAX(EXTENT) "
      + "FROM (SELECT ST_ESTIMATEDEXTENT('$0', '$1', '$2') AS EXTENT) result;");

  private static final TemplatedSQL SQL_TABLESAMPLE =
    new TemplatedSQL("SELECT ST_XMIN(EXTENT), ST_XMAX(EXTENT),"
      + "ST_YMIN(EXTENT), ST_YMAX(EXTENT) "
      + "FROM (SELECT ST_EXTENT(\"$2\") AS EXTENT FROM "
      + "\"$0\".\"$1\" TABLESAMPLE SYSTEM (10)) result;");


  /**
   * Names are wrapped verbatim: $0 schema, $1 table and $2 field are substituted inside quotes in
   * either template.
   */
  public EstimatedExtent(String schema, String table, String spatialField,
                         boolean useTableSample) {
    this.schema = new Expression(schema);
    this.table = new Expression(table);
    this.spatialField = new Expression(spatialField);
    this.useTableSample = useTableSample;
  }

  public SQLPart extentOf() {
    if (useTableSample) {
      return SQL_TABLESAMPLE.translate(schema, table, spatialField);
    } else {
      return SQL_ESTIMATEDEXTENT.translate(schema, table, spatialField);
    }
  }


  /**
   * Exactly one row is read, with columns in xmin, xmax, ymin, ymax order. Envelope takes xmin,
   * ymin, xmax, ymax. JDBC getDouble returns 0 for SQL NULL, so a null extent is detected with
   * wasNull and yields an empty Optional.
   */
  static public Optional<Envelope> handleResultSet(ResultSet rs) throws SQLException {
    // A null result set or one with no row raises a general error rather than returning an empty
    // extent.
    if (rs == null || !rs.next()) {
      throw new ADSException(MessageCodes.GENERAL_ERROR);
    }
    Optional<Envelope> extent;
    double xmin = rs.getDouble(1);
    double xmax = rs.getDouble(2);
    double ymin = rs.getDouble(3);
    double ymax = rs.getDouble(4);
    if (rs.wasNull()) {
      return Optional.empty();
    }

    Envelope env = new Envelope(xmin, ymin, xmax, ymax);
    extent = Optional.of(env);
    return extent;
  }
}

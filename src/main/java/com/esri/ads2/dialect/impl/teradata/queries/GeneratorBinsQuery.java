/*
 * Adjusts histogram bin generation for Teradata by casting values to a fixed-precision decimal and
 * by giving table-less statements a FROM clause over a one-row derived table.
 */
package com.esri.ads2.dialect.impl.teradata.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.impl.histogram.GeneratorBinsQueryBase;

public class GeneratorBinsQuery extends GeneratorBinsQueryBase {

  private static final String DUMMY = "DUMMY";

  public GeneratorBinsQuery(FunctionDialect dialect, IHistogramParameters histogramInfo) throws ADSInternalException {
    super(dialect, histogramInfo);
  }

  @Override
  protected String addCast(String value) {
    // Precision 38 with scale 15 leaves 23 integer digits; for example, "a" becomes "cast( a as
    // decimal(38,15))".
    return "cast( " + value + " as decimal(38,15))";
  }

  @Override
  protected SQLPart addFromDual(SQLPart stmt) {

    SQLPart complete = new CompoundExpression(stmt);

    // Produces FROM ( SELECT 'X' AS DUMMY ) AS X; the derived table yields a single row, so the
    // statement's select list is evaluated once.
    complete.append(SQL.FROM)
        .append(SQL.LEFT_BRACKET)
        .append(SQL.SELECT)
        .append("'X'").append(SQL.AS).append(DUMMY)
        .append(SQL.RIGHT_BRACKET).append(SQL.AS).append("X");
    return complete;
  }

}

/*
 * Produces a row identifier expression: the constant 1 when no parts are given, otherwise an
 * integer ROW_NUMBER ordered by all parts joined with commas.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;

public class DefaultOIDGenerator implements IFunction {
  private final static TemplatedSQL rowNumber = new TemplatedSQL("CAST ( ROW_NUMBER ( ) OVER ( ORDER BY $args ) AS INT ) ", ", ");


  public SQLPart translate(SQLPart... parts) {
    if (parts.length == 0) {
      return new CompoundExpression().append("1");
    }
    return rowNumber.translate(parts);
  }
}

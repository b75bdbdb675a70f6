/*
 * Renders TRIM with one, two or three parts: TRIM ( p0 ), TRIM ( p0 FROM p1 ), or TRIM ( p0 p1
 * FROM p2 ).
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;

public class TrimFunction implements IFunction {
  public SQLPart translate(SQLPart... parts) {
    SQLPart expr = new CompoundExpression().append("TRIM");
    // Any other part count, including zero, yields a bare TRIM with no brackets or arguments.
    if (parts.length == 3) {
      expr.append(SQL.LEFT_BRACKET).append(parts[0]).append(parts[1]).append(SQL.FROM).append(parts[2]).append(SQL.RIGHT_BRACKET);
    } else if (parts.length == 2) {
      expr.append(SQL.LEFT_BRACKET).append(parts[0]).append(SQL.FROM).append(parts[1]).append(SQL.RIGHT_BRACKET);
    } else if (parts.length == 1) {
      expr.append(SQL.LEFT_BRACKET).append(parts[0]).append(SQL.RIGHT_BRACKET);
    }
    return expr;
  }

}

/*
 * Renders a two-argument call as name ( a , b ) from a fixed function name and the first two
 * parts; any parts after those are ignored.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;

public class BinaryFunction implements IFunction {
  private final String name;

  public BinaryFunction(String name) {
    this.name = name;
  }

  public SQLPart translate(SQLPart... parts) {
    return new CompoundExpression()
        .append(name)
        .append(SQL.LEFT_BRACKET)
        .append(parts[0])
        .append(SQL.COMMA)
        .append(parts[1])
        .append(SQL.RIGHT_BRACKET);
  }


}

/*
 * Renders SUBSTRING-style calls in either comma form, name ( s , start [, len] ), or keyword form,
 * name ( s FROM start [FOR len] ), as chosen by fromSyntax.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;

public class SubstringFunction implements IFunction {
  private final String name;
  private final boolean fromSyntax;

  public SubstringFunction(String name, boolean fromSyntax) {
    this.name = name;
    this.fromSyntax = fromSyntax;
  }

  public SubstringFunction(String name) {
    this(name, false);
  }

  public SQLPart translate(SQLPart... parts) {
    SQLPart expr = new CompoundExpression()
        .append(name)
        .append(SQL.LEFT_BRACKET)
        .append(parts[0])
        .append(fromSyntax ? SQL.FROM : SQL.COMMA)
        .append(parts[1]);
    // A length argument is added only when exactly three parts are given; with four or more parts,
    // the extra parts are dropped.
    if (parts.length == 3) {
      expr.append(fromSyntax ? SQL.FOR : SQL.COMMA).append(parts[2]);
    }
    expr.append(SQL.RIGHT_BRACKET);
    return expr;
  }


}

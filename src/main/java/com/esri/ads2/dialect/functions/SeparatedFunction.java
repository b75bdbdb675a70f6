/*
 * Renders name ( first separator second ) for functions whose two arguments are joined by a
 * keyword instead of a comma, such as CAST with AS.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;

public class SeparatedFunction implements IFunction {

  private final String name;
  private final String separator;
  private final boolean reverseOrder;

  public SeparatedFunction(String name, String separator) {
    this(name, separator, false);
  }

  public SeparatedFunction(String name, String separator, boolean reverseOrder) {
    this.name = name;
    this.separator = separator;
    this.reverseOrder = reverseOrder;
  }

  public SQLPart translate(SQLPart... parts) {
    // With reverseOrder the first two parts swap, so parts (a, b) yield name ( b separator a );
    // parts after index 1 are ignored.
    SQLPart first = reverseOrder ? parts[1] : parts[0];
    SQLPart second = reverseOrder ? parts[0] : parts[1];
    return new CompoundExpression()
        .append(name)
        .append(SQL.LEFT_BRACKET)
        .append(first)
        .append(separator)
        .append(second)
        .append(SQL.RIGHT_BRACKET);
  }
}

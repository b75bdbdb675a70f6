/*
 * Builds a SQL CASE expression from alternating condition and result parts, with an optional
 * trailing default value.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;

public class CaseWhenStatement implements IFunction {

  public SQLPart translate(SQLPart... parts) {
    CompoundExpression result = new CompoundExpression();
    result.append("CASE");
    int i;
    for (i = 0; i < parts.length - 1; i += 2) {
      result.append("WHEN").append(parts[i]).append("THEN").append(parts[i + 1]);
    }
    result.append("ELSE");
    // An odd part count leaves i on the last index, so that part becomes the ELSE value: three
    // parts give WHEN p0 THEN p1 ELSE p2, while two (or zero) parts give ELSE NULL.
    if (i == parts.length - 1) {
      result.append(parts[parts.length - 1]);
    } else {
      result.append("NULL");
    }
    result.append("END");
    return result;
  }
}

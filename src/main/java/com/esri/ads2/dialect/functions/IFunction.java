/*
 * Common contract that turns argument SQL fragments into one SQL fragment.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.sql.SQLPart;

public interface IFunction {

  SQLPart translate(SQLPart... parts);
}

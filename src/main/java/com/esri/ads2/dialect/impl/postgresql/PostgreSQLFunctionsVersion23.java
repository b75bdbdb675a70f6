/*
 * Variant of the PostgreSQL dialect whose ST_BUFFER template, registered after the base PostGIS
 * set, asks ST_Buffer for 128 segments per quarter circle.
 */
package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads2.dialect.functions.TemplatedSQL;

public class PostgreSQLFunctionsVersion23 extends PostgreSQLFunctions {

  @Override
  protected void registerPostGISFunctions() {
    super.registerPostGISFunctions();
    registerFunction("ST_BUFFER", new TemplatedSQL("ST_Buffer($0::geography, $1,"
                                                   + " 'quad_segs=128')"));

  }
}

/*
 * Extends the base PostgreSQL function registry: ST_BUFFER now casts its first argument to
 * geography and asks for 128 segments per quarter circle, and ST_Centroid is passed straight
 * through.
 */
package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads2.dialect.functions.TemplatedSQL;

public class PostgreSQLFunctionsVersion24 extends PostgreSQLFunctions {

  @Override
  protected void registerPostGISFunctions() {
    super.registerPostGISFunctions();

    registerFunction("ST_BUFFER",new TemplatedSQL("ST_Buffer($0::geography, $1, 'quad_segs=128')"));

    registerFunction("ST_Centroid", new TemplatedSQL("ST_Centroid($0)"));

  }


}

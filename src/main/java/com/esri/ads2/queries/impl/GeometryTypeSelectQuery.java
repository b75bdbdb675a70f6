/*
 * Holds only public string constants used as names; it has no state and no methods.
 */
package com.esri.ads2.queries.impl;

public class GeometryTypeSelectQuery {

  public static final String GEOMETRY_TYPE = "type";
  public static final String SRID = "srid";
  public static final String AUTH_NAME = "auth_name";
  public static final String AUTH_SRID = "auth_srid";
  public static final String SRTEXT = "srtext";

}

/*
 * Builds the PostgreSQL connection URL by appending the server name, then an optional :port and an
 * optional /database, to the URL template, with each value read from the admin and user property
 * maps.
 */
package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads2.factory.PooledDataSourceDialectFactory;

import java.util.Map;

public class PooledDataSourcePostgreSQLFactory extends PooledDataSourceDialectFactory {
  private static final String SEPARATOR = "/";

  @Override
  protected String makeConnectionString(String urlTemplate, Map<String, Object> adminProperties,
                                        Map<String, Object> userProperties) {

    StringBuilder urlBuilder = new StringBuilder(urlTemplate);
    urlBuilder.append(getString("serverName", adminProperties, userProperties));
    // With serverName db, portNumber 5432 and no databaseName, the result is the template followed
    // by db:5432.
    if (has("portNumber", adminProperties, userProperties)) {
      urlBuilder.append(":")
          .append(getInt("portNumber", adminProperties, userProperties));
    }
    if (has("databaseName", adminProperties, userProperties)) {
      urlBuilder.append(SEPARATOR).append(getString("databaseName", adminProperties, userProperties));
    }
    return urlBuilder.toString();
  }
}

/*
 * Builds a Teradata-style JDBC URL by appending the server name to the URL template. If any
 * options remain, it then adds a slash and a comma-separated list of upper-cased KEY=value
 * options, taken from the user properties and from the parsed connectionProperties string. The
 * server name, password and username are dropped from that option list.
 */
package com.esri.ads2.factory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.tomcat.jdbc.pool.PoolProperties;

public class PooledDataSourceTeradataFactory extends PooledDataSourceDialectFactory {

  @Override
  protected String makeConnectionString(final String urlTemplate, final Map<String, Object> adminProperties, final Map<String, Object> userProperties) {

    final StringBuilder sb = new StringBuilder(urlTemplate);

    sb.append(getString("serverName", adminProperties, userProperties));

    final Map<String, String> connectionProperties;

    // The string is split on ';' into pairs and each pair on '='; a pair without '=' throws
    // ArrayIndexOutOfBoundsException, and a repeated key throws IllegalStateException from toMap.
    if (has("connectionProperties", adminProperties, userProperties) && !getString("connectionProperties", adminProperties, userProperties).isEmpty()) {
      connectionProperties = (HashMap) Arrays.asList(getString("connectionProperties", adminProperties, userProperties).split(";"))
        .stream()
        .map(s -> s.split("=")).collect(Collectors.toMap(e -> e[0], e -> e[1])); // NOSONAR
    } else {
      connectionProperties = null;
    }

    final Map<String, Object> merged = new HashMap<>(userProperties);

    if (connectionProperties != null && !connectionProperties.isEmpty()) {
      // User properties win because putIfAbsent keeps an existing key; parsed keys are upper-cased
      // first, so only an upper-case user key blocks them.
      connectionProperties.forEach((key, value) -> merged.putIfAbsent(key.toUpperCase(), value));
    }

    merged.remove("serverName");
    merged.remove("password");
    merged.remove("username");

    if (!merged.isEmpty()) {
      sb.append("/");
      addProperties(sb, merged);
    }

    return sb.toString();
  }

  @Override
  protected void setDBProperties(Map<String, Object> adminProperties, Map<String, Object> userProperties, PoolProperties poolProperties) {

  }

  private void addProperties(final StringBuilder sb, final Map<String, Object> properties) {
    if (!properties.isEmpty()) {
      // Each pair gets a trailing comma and the last one is removed, so {charset=UTF8, tmode=ANSI}
      // gives CHARSET=UTF8,TMODE=ANSI, in HashMap iteration order.
      properties.forEach((key, value) -> sb.append(key.toUpperCase()).append("=").append(String.valueOf(value)).append(","));
      sb.deleteCharAt(sb.length() - 1);
    }
  }
}

package com.esri.ads.sql.format;

import com.esri.ads.sql.SQLPart;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Inserts a single space between the fragments of the SQL statement
 * as it is assembled from its constituent parts.  No other formatting
 * is attempted and no assumptions are made as to whether the SQL parts
 * already have whitespace at the start or end of their fragments.
 */
public class SimpleSQLFormatter implements SQLFormatter {

   public SimpleSQLFormatter () {}

   @Override
   public String format(List<SQLPart> sqlParts) {
      // Each part's string form is joined with a single space, and any whitespace already inside
      // the parts is kept. An empty list gives an empty string.
      return StringUtils.join(sqlParts, " ");
   }

}

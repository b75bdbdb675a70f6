package com.esri.ads.sql.format;

import com.esri.ads.sql.SQLPart;

import java.util.List;

/**
 * Interface for formatting or beautifying a complete SQL statement
 * as it is assembled from its constituent parts.
 */
public interface SQLFormatter {
   /**
    * Accepts a list of SQL fragments (or parts) of which the
    * SQL statement is assembled and extracts the text from each part
    * in order and formats the SQL to produce a SQL script that is easier
    * to read.  The implementation may choose to ignore some or all
    * whitespace changes (White space characters include space and newline).
    *
    * @param sqlParts sql parts to be formatted.
    * @return formatted SQL.
    */
   String format(List<SQLPart> sqlParts);
}

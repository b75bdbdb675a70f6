package com.esri.ads.sql.format;

import com.esri.ads.sql.SQLPart;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Formats SELECT, FROM and WHERE statements, including their internal
 * sub-statements, or 'clauses'.  Formatting of other parts of the statement
 * is minimal.  The result is readable but whitespace may be not preserved.
 */
public class IndentedSQLFormatter implements SQLFormatter {

   /**
    * The formatter keeps its mode, indentation and previous part between calls and never resets
    * them, so one instance carries state into the next format call. Every part is prefixed with a
    * space, so the output starts with one.
    */
   @Override
   public String format(List<SQLPart> sqlParts) {
      StringBuffer buf = new StringBuffer();
      for (SQLPart fragment : sqlParts) {
         buf.append(adjust(fragment.SQL()));
      }
      return buf.toString();
   }

   // Used as a look back variable to inform current indentation
   private String prevSql = "";

   /* Enum with state to inform how to indent for clause keywords */
   private enum Mode {
      SELECT_STATEMENT, COLUMN_LIST, FROM, WHEREHAVING }

   private Mode mode = Mode.SELECT_STATEMENT;

   /**
    * prevSql is updated only after the indentation decision, because the handlers compare the
    * current part with the one before it.
    */
   private String adjust(String sql) {
      // First, we determine how much indentation we need
      String formatted = adjustIndentation(sql);
      // And remember the old value for future use
      prevSql = sql;
      return formatted;
   }

   private int tabs = 0;

   private final int spacesPerTab = 4;

   private int open = 0;

   private int closed = 0;

   // Hold a state to remember whether or not to add newline before any keyword
   private boolean newline = false;

   /**
    * newline is cleared for each part, and only the handler for the current mode can set it. Parts
    * are matched whole and case-insensitively, so a keyword inside a longer fragment triggers
    * nothing.
    */
   private String adjustIndentation(String sql) {
      // In most cases we will default to not inserting a newline
      newline = false;

      // We determine the mode and adjust accordingly
      switch (mode) {
      case SELECT_STATEMENT:
         handleSelectStatement(sql);
         break;
      case COLUMN_LIST:
         handleColumnList(sql);
         break;
      case FROM:
         handleFROM(sql);
         break;
      case WHEREHAVING:
         handleWhereOrHaving(sql);
         break;
      default:
         break;
      }

      // If we have a newline then the current indentation is added with spaces
      return addWhitespace(sql);
   }

   /**
    * Example: with tabs at 2 and newline set, part "a" becomes a line separator, eight spaces,
    * then " a".
    */
   private String addWhitespace(String sql) {
      String line = "";

      if (newline) {
         line += System.lineSeparator() + StringUtils.repeat(" ", tabs * spacesPerTab);
      }
      line += " " + sql;

      return line;
   }

   private void handleSelectStatement(String sql) {
      // Saw a SELECT, DECLARE or SET
      if (sql.equalsIgnoreCase("SELECT") || sql.equalsIgnoreCase("SET") || sql.equalsIgnoreCase("DECLARE")) {
         newline = true;
      }

      // The part following a SELECT starts the column list
      if (prevSql.equalsIgnoreCase("SELECT")) {
         // The part after SELECT starts the column list and adds one level of indentation. That
         // level is removed again when FROM is seen in handleColumnList.
         mode = Mode.COLUMN_LIST;
         tabs++;
         newline = true;
      }

      // Saw a opening paren after a FROM clause
      if (prevSql.equalsIgnoreCase("FROM") && sql.equals("(")) {
         tabs++;
         newline = true;
      }
   }

   private void handleFROM(String sql) {
      // Handle a complex join that involves a nested subquery
      if (sql.equals("(")) {
         // An opening paren in FROM goes back to SELECT_STATEMENT with one more tab, so a nested
         // SELECT is laid out like the outer one.
         tabs++;
         mode = Mode.SELECT_STATEMENT;
      }

      // Closing a subquery always is indented
      if (sql.equals(")")) {
         // Goes back one tab level and puts the closing paren on its own line.
         tabs--;
         newline = true;
      }

      // The counters are reset so that parentheses are counted separately for each WHERE or HAVING
      // clause.
      if (sql.equalsIgnoreCase("WHERE") || sql.equalsIgnoreCase("HAVING")) {
         mode = Mode.WHEREHAVING;
         newline = true;
         open = 0;
         closed = 0;
      }

      if (sql.equalsIgnoreCase("LEFT") || sql.equalsIgnoreCase("RIGHT") || sql.equalsIgnoreCase("FULL")
            || sql.equalsIgnoreCase("INNER") || sql.equalsIgnoreCase("GROUP BY") || sql.equalsIgnoreCase("ORDER BY")
            || sql.equalsIgnoreCase("LIMIT") || sql.equalsIgnoreCase("OFFSET") || sql.equalsIgnoreCase("QUALIFY")) {
         newline = true;
      }
   }

   private void handleWhereOrHaving(String sql) {
      // We should exit out of this clause if we saw another join type or clause
      if (sql.equalsIgnoreCase("LEFT") || sql.equalsIgnoreCase("RIGHT") || sql.equalsIgnoreCase("FULL")
            || sql.equalsIgnoreCase("INNER") || sql.equalsIgnoreCase("GROUP BY") || sql.equalsIgnoreCase("ORDER BY")
            || sql.equalsIgnoreCase("LIMIT") || sql.equalsIgnoreCase("OFFSET") || sql.equalsIgnoreCase("QUALIFY")) {
         newline = true;
         mode = Mode.FROM;
      }

      // Count parentheses to find where the clause ends
      if (sql.equals("(")) {
         open++;
      }

      // Once all parentheses are closed we go back to the FROM mode
      if (sql.equals(")")) {
         // Example: "(", "(", ")", ")" returns to FROM on the second ")", when closed reaches open
         // at 2.
         closed++;
         if (closed == open) {
            mode = Mode.FROM;
         } else if (closed > open) {
            // This paren closes the enclosing subquery rather than one opened in the clause
            mode = Mode.FROM;
            handleFROM(sql);
         }
      }
   }

   private void handleColumnList(String sql) {
      // Going from the column list of a SELECT to the main clause of a SELECT
      if (sql.equalsIgnoreCase("FROM")) {
         mode = Mode.FROM;
         tabs--;
         newline = true;
      }

      // New row per column in select
      if (sql.equals(",")) {
         newline = true;
      }
   }

}

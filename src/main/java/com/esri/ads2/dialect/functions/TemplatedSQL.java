/*
 * Fills the $N and $args placeholders of a SQL template with argument SQL text and collects the
 * arguments' bound parameters in matching order. The constructor scans the placeholders once.
 * translate first substitutes the numbered placeholders in template order, then joins every
 * argument not referenced by number into $args using the delimiter.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Allows to create SQL fragment created from a template and argument.
 * Allowed placeholders in that template :$0, $1, $2, .., $args
 * User can provide string separator if usage of $args needed
 */
public class TemplatedSQL implements IFunction {
  private static final String ARGS = "$args";

  private final String delim;
  private final String templateString;
  private final List<String> placeHolders;
  private final boolean hasVarArgs;

  public TemplatedSQL(String template, String argsDelimiter) {
    delim = argsDelimiter;
    templateString = template;
    hasVarArgs = templateString.indexOf(ARGS) >= 0;
    // Placeholders are recorded in template order, so the parameter list built in translate
    // follows their position in the text.
    Pattern pattern = Pattern.compile("\\$(\\d+|args)");
    Matcher matcher = pattern.matcher(templateString);
    placeHolders = new Vector<String>();
    while (matcher.find()) {
      final String placeholder = matcher.group();
      placeHolders.add(placeholder);
    }
  }

  public TemplatedSQL(String template) {
    this(template, "");
  }

  public SQLPart translate(SQLPart... args) {
    String sql = templateString;
    List<StatementParameter> parameters = new ArrayList<StatementParameter>();
    boolean[] hasPlaceHolder = new boolean[args.length];
    Arrays.fill(hasPlaceHolder, false);

    List<String> varArgSql = new ArrayList<String>();
    List<StatementParameter> varArgParameters = new ArrayList<StatementParameter>();
    int argsParameterIndex = 0;
    for (String placeHolder : placeHolders) {
      if (ARGS.equals(placeHolder)) {
        // Records how many parameters come before $args, so the unnamed arguments' parameters can
        // later be inserted at that point and stay aligned with the SQL text.
        argsParameterIndex = parameters.size();
      } else {
        final int index = Integer.parseInt(placeHolder.substring(1));
        // A placeholder number beyond the supplied parts throws ArrayIndexOutOfBoundsException.
        final SQLPart arg = args[index];
        final String argSql = arg.SQL();
        // replaceFirst with an escaped $ replaces the earliest remaining occurrence, and
        // quoteReplacement stops a $ or backslash in the argument SQL from being read as a group
        // reference.
        sql = sql.replaceFirst("\\" + placeHolder, Matcher.quoteReplacement(argSql));
        parameters.addAll(arg.parameters());
        hasPlaceHolder[index] = true;
      }
    }
    if (hasVarArgs) {
      // For example, template $0 IN ( $args ) with parts (x, 1, 2) and delimiter " , ": index 0 is
      // already marked, so $args becomes 1 , 2.
      for (int i = 0; i < args.length; i++) {
        if (!hasPlaceHolder[i]) {
          varArgSql.add(args[i].SQL());
          varArgParameters.addAll(args[i].parameters());
        }
      }
      final String variatePart = StringUtils.join(varArgSql.iterator(), delim);
      sql = sql.replace(ARGS, variatePart);
      parameters.addAll(argsParameterIndex, varArgParameters);
    }
    return new Expression(sql, parameters);
  }
}

/*
 * Builds a PostgreSQL SELECT statement from the parts an AbstractSelectQuery exposes, appending
 * them to one CompoundExpression in fixed clause order: variables, WITH, SELECT, INTO, FROM,
 * WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET, footer. Both public assemble overloads
 * delegate to one private method. The single-argument overload includes the variables. Optional
 * parts are skipped when null, and the list-valued ones also when empty, so a keyword is not
 * emitted without its content.
 */
package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.impl.postgresql.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Assembles select queries for PostgreSQL, including SELECT ... INTO for materialize queries.
 * */
public class PostgreSQLQueryAssembler implements IQueryAssembler {

  public PostgreSQLQueryAssembler() {
  }

  @Override
  public SQLPart assemble(final AbstractSelectQuery ctx) throws ADSInternalException {
    // Includes the query's global variables by default.
    return performAssembly(ctx, true);
  }

  @Override
  public SQLPart assemble(final AbstractSelectQuery ctx, final boolean includeVariables) throws ADSInternalException {
    return performAssembly(ctx, includeVariables);
  }


  /**
   * All parts are read from the query up front; only the column list is appended without a null
   * check, so it must be present.
   */
  private SQLPart performAssembly(final AbstractSelectQuery ctx, final boolean includeVariables) throws ADSInternalException {
    final List<SQLPart> columns = ctx.columns();
    final List<SQLPart> globalVariables = ctx.getAllVariables();
    final SQLPart fromExpr = ctx.from();
    final List<SQLPart> groupBys = ctx.groupBys();
    final List<SQLPart> orderBys = ctx.orderBys();
    final SQLPart havingExpr = ctx.having();
    final SQLPart offsetExpr = ctx.offset();
    final SQLPart limitExpr = ctx.limit();
    final SQLPart whereExpr = ctx.where();
    final SQLPart footer = ctx.footer();
    final List<SQLPart> withs = ctx.getAllWiths();

    final SQLPart statement = new CompoundExpression();

    // Variables are placed before everything else, including any WITH clause; passing false omits
    // them entirely.
    if (includeVariables && globalVariables != null) {
      statement.append(new CompoundExpression(globalVariables));
    }

    if (CollectionUtils.isNotEmpty(withs)) {
      statement.append(SQL.WITH);

      statement.append(CompoundExpression.join(withs, SQL.COMMA));
    }

    statement.append(SQL.SELECT);

    statement.append(CompoundExpression.join(columns, SQL.COMMA));

    // Only materialize queries get INTO, placed between the column list and FROM as SELECT ...
    // INTO syntax requires.
    if (ctx instanceof FeatureServiceMaterializeQuery) {
      statement.append(SQL.INTO)
          .append(((FeatureServiceMaterializeQuery) ctx).into());
    }

    if (fromExpr != null) {
      statement.append(SQL.FROM);
      statement.append(fromExpr);
    }

    // WHERE needs a non-null and non-empty expression, so an empty compound condition does not
    // leave a bare WHERE keyword.
    if ((whereExpr != null) && !CompoundExpression.isEmpty(whereExpr)) {
      statement.append(SQL.WHERE);
      statement.append(whereExpr);
    }

    if (groupBys != null && !groupBys.isEmpty()) {
      statement.append(SQL.GROUP_BY);
      statement.append(CompoundExpression.join(groupBys, SQL.COMMA));
    }

    // HAVING is checked only for null, unlike WHERE.
    if (havingExpr != null) {
      statement.append(SQL.HAVING);
      statement.append(havingExpr);
    }

    if (orderBys != null && !orderBys.isEmpty()) {
      statement.append(SQL.ORDER_BY);
      statement.append(CompoundExpression.join(orderBys, SQL.COMMA));
    }

    if (limitExpr != null) {
      statement.append(SQL.LIMIT);
      statement.append(limitExpr);
    }

    if (offsetExpr != null) {
      statement.append(SQL.OFFSET);
      statement.append(offsetExpr);
    }

    // The footer is appended last with no keyword of its own.
    if (footer != null) {
      statement.append(footer);
    }

    return statement;
  }
}

/*
 * Turns one AbstractSelectQuery into a single SELECT statement by reading each clause from the
 * query and appending it, in fixed SQL order, to one CompoundExpression. Both public overloads end
 * in performAssembly. Optional clauses are skipped when their part is null or empty, so only
 * columns and from always appear. Child queries are not visited here; AbstractSelectQuery
 * assembles each child through this assembler before the parent.
 */
package com.esri.ads2.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Will assemble SelectContexts into a single SQLPart representing a SELECT
 * statement based upon their individual parts.
 *
 */
public class BaseQueryAssembler implements IQueryAssembler {

    public BaseQueryAssembler() {
    }

    @Override
    public SQLPart assemble(AbstractSelectQuery ctx) throws ADSInternalException {
        // Defaults to including the collected variable declarations, the same as the two-argument
        // call with true.
        return performAssembly(ctx, true);
    }
    
    @Override
    public SQLPart assemble(AbstractSelectQuery ctx, boolean includeVariables)
            throws ADSInternalException {
        return performAssembly(ctx, includeVariables);
    }
    
    private SQLPart performAssembly(AbstractSelectQuery ctx, boolean includeVariables)
            throws ADSInternalException {
        List<SQLPart> columns = ctx.columns();
        // Variables and withs come from the lists gathered over the whole query tree, while every
        // other clause comes from this query alone.
        List<SQLPart> globalVariables = ctx.getAllVariables();
        SQLPart fromExpr = ctx.from();
        List<SQLPart> groupBys = ctx.groupBys();
        List<SQLPart> orderBys = ctx.orderBys();
        SQLPart havingExpr = ctx.having();
        SQLPart offsetExpr = ctx.offset();
        SQLPart limitExpr = ctx.limit();
        SQLPart whereExpr = ctx.where();
        SQLPart footer = ctx.footer();

        List<SQLPart> withs = ctx.getAllWiths();

        // Build the SQL Statement for this context
        SQLPart statement = new CompoundExpression();

        // Declarations go first so they precede WITH and SELECT; a child assembled with
        // includeVariables false gets none.
        if (includeVariables && globalVariables != null) {
            statement.append(new CompoundExpression(globalVariables));
        }

        if (CollectionUtils.isNotEmpty(withs)) {
            statement.append(SQL.WITH);
            statement.append(CompoundExpression.join(withs, SQL.COMMA));
        }

        statement.append(SQL.SELECT);
        statement.append(CompoundExpression.join(columns, SQL.COMMA));

        statement.append(SQL.FROM);
        statement.append(fromExpr);

        // A where part that is present but empty would leave a bare WHERE keyword, so both checks
        // are needed.
        if (whereExpr != null && !CompoundExpression.isEmpty(whereExpr)) {
            statement.append(SQL.WHERE);
            statement.append(whereExpr);
        }

        if (groupBys != null && groupBys.size() > 0) {
            statement.append(SQL.GROUP_BY);
            statement.append(CompoundExpression.join(groupBys, SQL.COMMA));
        }

        if (havingExpr != null) {
            statement.append(SQL.HAVING);
            statement.append(havingExpr);
        }

        if (orderBys != null && orderBys.size() > 0) {
            statement.append(SQL.ORDER_BY);
            statement.append(CompoundExpression.join(orderBys, SQL.COMMA));
        }

        // LIMIT is emitted before OFFSET; for limit 10 and offset 20 the tail reads LIMIT 10
        // OFFSET 20.
        if (limitExpr != null) {
            statement.append(SQL.LIMIT);
            statement.append(limitExpr);
        }

        if (offsetExpr != null) {
            statement.append(SQL.OFFSET);
            statement.append(offsetExpr);
        }

        // The footer is this query's own, appended after every clause.
        if (footer != null) {
            statement.append(footer);
        }

        return statement;
    }
}

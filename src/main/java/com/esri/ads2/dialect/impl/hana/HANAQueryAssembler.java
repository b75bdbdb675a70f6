/*
 * Builds one SAP HANA SELECT statement from the parts held by an AbstractSelectQuery, appending
 * them to a single CompoundExpression in fixed clause order: optional variables, WITH, SELECT
 * columns, FROM, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET and footer. Both assemble
 * overloads lead to performAssembly, and the one-argument form always includes variables. Null or
 * empty parts are skipped, except the column list and FROM, which are always written.
 */
package com.esri.ads2.dialect.impl.hana;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class HANAQueryAssembler implements IQueryAssembler  
{
    @Override
    public SQLPart assemble(AbstractSelectQuery ctx) throws ADSInternalException
    {
        // Default path: variable declarations are written unless a caller opts out through the
        // two-argument overload.
        return performAssembly(ctx, true);
    }

    @Override
    public SQLPart assemble(AbstractSelectQuery ctx, boolean includeVariables) throws ADSInternalException
    {
        return performAssembly(ctx, includeVariables);
    }

    private SQLPart performAssembly(AbstractSelectQuery ctx, boolean includeVariables) throws ADSInternalException

    {
        List<SQLPart> columns = ctx.columns();
        List<SQLPart> globalVariables = ctx.getAllVariables();
        List<SQLPart> withs = ctx.getAllWiths();


        SQLPart fromExpr = ctx.from();
        List<SQLPart> groupBys = ctx.groupBys();
        List<SQLPart> orderBys = ctx.orderBys();
        SQLPart havingExpr = ctx.having();
        SQLPart offsetExpr = ctx.offset();
        SQLPart limitExpr = ctx.limit();
        SQLPart whereExpr = ctx.where();
        SQLPart footer = ctx.footer();

        // Each append adds after what is already there, so the order of the blocks below is the
        // order of the clauses in the SQL text.
        SQLPart statement = new CompoundExpression();

        if (includeVariables)
        {
            if (globalVariables != null)
            {
                statement.append(new CompoundExpression(globalVariables));
            }
        }

        // isNotEmpty is false for both null and an empty list, so no bare WITH keyword is emitted.
        if (CollectionUtils.isNotEmpty(withs))
        {
            statement.append(SQL.WITH);
            statement.append(CompoundExpression.join(withs, SQL.COMMA));
        }

        statement.append(SQL.SELECT);
        
        statement.append(CompoundExpression.join(columns, SQL.COMMA));        
        
        if (fromExpr != null)
        {
            statement.append(SQL.FROM);
            statement.append(fromExpr);
        }
        else
        {
            // without a source, select from the DUMMY table
            statement.append(SQL.FROM);
            statement.append("dummy");
        }

        // A WHERE whose compound has no content is skipped, so an empty filter leaves no dangling
        // WHERE keyword.
        if (whereExpr != null && !CompoundExpression.isEmpty(whereExpr))
        {
            statement.append(SQL.WHERE);
            statement.append(whereExpr);
        }

        if (groupBys != null && groupBys.size() > 0)
        {
            statement.append(SQL.GROUP_BY);
            statement.append(CompoundExpression.join(groupBys, SQL.COMMA));
        }

        if (havingExpr != null)
        {
            statement.append(SQL.HAVING);
            statement.append(havingExpr);
        }

        if (orderBys != null && orderBys.size() > 0)
        {
            statement.append(SQL.ORDER_BY);
            statement.append(CompoundExpression.join(orderBys, SQL.COMMA));
        }

        if (limitExpr != null)
        {
            statement.append(SQL.LIMIT);
            statement.append(limitExpr);
        }

        // Example: an offset of 20 with no limit yields LIMIT NULL OFFSET 20, while a limit of 10
        // yields LIMIT 10 OFFSET 20.
        if (offsetExpr != null)
        {
            // an OFFSET is always preceded by a LIMIT; use LIMIT NULL when none is supplied
            if (limitExpr == null)
            {
                statement.append(SQL.LIMIT).append(SQL.NULL);
            }
            statement.append(SQL.OFFSET);
            statement.append(offsetExpr);
        }

        // The footer is appended last, after any LIMIT and OFFSET, with no keyword of its own.
        if (footer != null)
        {
            statement.append(footer);
        }

        return statement;
    }
}

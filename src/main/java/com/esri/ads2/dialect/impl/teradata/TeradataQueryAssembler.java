/*
 * Stitches the parts supplied by an AbstractSelectQuery into one Teradata SELECT statement. Both
 * assemble overloads delegate to performAssembly; the one-argument form always includes global
 * variables. Parts are appended in a fixed order: variables, WITH list, SELECT with optional TOP,
 * columns, FROM, WHERE, GROUP BY, HAVING, ORDER BY, QUALIFY ROW_NUMBER() paging and finally the
 * footer. Empty or null parts are skipped, so the query decides which clauses appear.
 */
package com.esri.ads2.dialect.impl.teradata;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class TeradataQueryAssembler implements IQueryAssembler
{

    @Override
    public SQLPart assemble(AbstractSelectQuery ctx) throws ADSInternalException
    {
        return performAssembly(ctx, true);
    }

    @Override
    public SQLPart assemble(AbstractSelectQuery ctx, boolean includeVariables) throws ADSInternalException
    {
        return performAssembly(ctx, includeVariables);
    }

    private SQLPart performAssembly(AbstractSelectQuery ctx, boolean includeVariables) throws ADSInternalException
    {
        // Construct a query - stitching together all the partials provided
        List<SQLPart> columns = ctx.columns();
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

        // SQL template below:
        //
        // [global variables] [WITH [withs]]
        //
        // SELECT [TOP limit] [columns] FROM
        // [fromExpr] WHERE [whereClause] [GROUP BY [groupBys]] [HAVING [havingExpr]]
        // [ORDER_BY [orderBys]
        //
        // [QUALIFY offset/limit] [footer]


        SQLPart statement = new CompoundExpression();

        // Variables appear only when the caller asks for them and the query returns a list, and
        // they always precede the WITH clause.
        if (includeVariables && globalVariables != null)
        {
            statement.append(new CompoundExpression(globalVariables));
        }
        // The WITH keyword is written once and the parts are joined with commas, so each part must
        // carry its own name and AS body.
        if (CollectionUtils.isNotEmpty(withs))
        {
            statement.append(SQL.WITH);
            statement.append(CompoundExpression.join(withs, SQL.COMMA));
        }

        // A limit without offset is expressed with TOP; an offset is expressed with QUALIFY ROW_NUMBER() below
        statement.append(SQL.SELECT);
        // TOP is used only for a limit with no offset; for example, a limit of 10 gives SELECT TOP
        // 10. When there is an offset, paging is done by QUALIFY instead.
        if (CompoundExpression.isEmpty(offsetExpr) && !CompoundExpression.isEmpty(limitExpr))
        {
            statement.append(SQL.TOP).append(limitExpr);
        }
        statement.append(CompoundExpression.join(columns, SQL.COMMA));

        if (fromExpr != null)
        {
            statement.append(SQL.FROM);
            statement.append(fromExpr);
        }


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

        // Unlike WHERE, only null is checked here before HAVING is written.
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


        // Paging numbers the rows with ROW_NUMBER() over the same ORDER BY list used above, so the
        // query's orderBys determine which rows fall in the page.
        if (!CompoundExpression.isEmpty(offsetExpr))
        {
            statement.append(SQL.QUALIFY).append("ROW_NUMBER()").append(SQL.OVER).
                    append(SQL.LEFT_BRACKET).append(SQL.ORDER_BY).append(CompoundExpression.join(orderBys, SQL.COMMA)).append(SQL.RIGHT_BRACKET);

            if (!CompoundExpression.isEmpty(limitExpr))
            {
                // Offset and limit must render as plain integers or parseInt throws
                // NumberFormatException; for offset 20 and limit 10, fromrec is 21 and torec is 21
                // + 10 - 1 = 30.
                Integer fromrec = Integer.parseInt(offsetExpr.toString()) + 1;
                Integer torec = fromrec + Integer.parseInt(limitExpr.toString()) - 1;
                statement.append(SQL.BETWEEN).append(new Expression(fromrec.toString())).
                        append(SQL.AND).append(new Expression(torec.toString()));
            } else
            {
                // With only an offset, every row numbered above it is kept; for example, an offset
                // of 20 keeps rows 21 onward.
                Integer fromrec = Integer.parseInt(offsetExpr.toString());
                statement.append(SQL.GREATER).append(new Expression(fromrec.toString()));
            }

        }

        // The footer goes last, after any QUALIFY paging clause.
        if (footer != null)
        {
            statement.append(footer);
        }

        return statement;
    }
}

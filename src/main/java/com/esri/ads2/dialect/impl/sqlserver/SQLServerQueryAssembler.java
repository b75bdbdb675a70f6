/*
 * Turns an AbstractSelectQuery into one SQL Server statement as a SQLPart. Nested assembly emits
 * the SELECT and its clauses in T-SQL order and picks TOP or OFFSET/FETCH from the limit and
 * offset. Top-most assembly puts variable declarations and a single WITH list of CTEs in front of
 * that statement and appends footers after it.
 */
package com.esri.ads2.dialect.impl.sqlserver;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.impl.sqlserver.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;

import java.util.List;

import static com.esri.ads.sql.CompoundExpression.isEmpty;
import static com.esri.ads.sql.CompoundExpression.join;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Assemble a SQL Server query. For the top-most query, DECLAREs and CTEs are placed at the front
 * and footers at the end.
 */
public class SQLServerQueryAssembler implements IQueryAssembler {

    /**
     * The flag alone chooses the path; only the top-most path adds declarations, CTEs and footers.
     */
    private SQLPart performAssembly(AbstractSelectQuery ctx, boolean isTopMostQuery) {

        if( isTopMostQuery ) {
            return assembleTopMost(ctx);
        }

        return assembleNested(ctx);
    }

    private SQLPart assembleNested(AbstractSelectQuery ctx) {

        List<SQLPart> columns = ctx.columns();
        SQLPart fromExpr = ctx.from();
        List<SQLPart> groupBys = ctx.groupBys();
        List<SQLPart> orderBys = ctx.orderBys();
        SQLPart havingExpr = ctx.having();
        SQLPart limitExpr = ctx.limit();
        SQLPart offsetExpr = ctx.offset();
        SQLPart whereExpr = ctx.where();

        SQLPart statement = new CompoundExpression();

        statement.append(SQL.SELECT);

        // T-SQL does not allow TOP together with OFFSET/FETCH, so TOP is used only when a limit
        // has no offset: limit 10 gives SELECT TOP 10 columns.
        if( isEmpty(offsetExpr) && !isEmpty(limitExpr)) {
            statement.append(SQL.TOP).append(limitExpr);
        }

        statement.append(join(columns, SQL.COMMA));

        // For a materialize query, the INTO target follows the column list, as SELECT ... INTO
        // requires.
        if (ctx instanceof FeatureServiceMaterializeQuery) {
            FeatureServiceMaterializeQuery query = (FeatureServiceMaterializeQuery) ctx;
            statement.append(SQL.INTO).append(query.into());
        }

        // A null from clause yields a SELECT with no FROM.
        if (fromExpr != null) {
            statement.append(SQL.FROM);
            statement.append(fromExpr);
        }

        if (!isEmpty(whereExpr)) {
            statement.append(SQL.WHERE);
            statement.append(whereExpr);
        }

        if (groupBys != null && !groupBys.isEmpty()) {
            statement.append(SQL.GROUP_BY);
            statement.append(join(groupBys, SQL.COMMA));
        }

        if (!isEmpty(havingExpr)) {
            statement.append(SQL.HAVING);
            statement.append(havingExpr);
        }

        if (orderBys != null && !orderBys.isEmpty()) {
            statement.append(SQL.ORDER_BY);
            statement.append(join(orderBys, SQL.COMMA));
        }

        // An offset alone gives OFFSET n ROWS, and an offset with a limit adds FETCH NEXT m ROWS
        // ONLY. SQL Server accepts OFFSET only after ORDER BY, so a query with an offset needs
        // order-by entries.
        if (!isEmpty(offsetExpr) && isEmpty(limitExpr) ) {
            statement.append(SQL.OFFSET).append(offsetExpr).append("ROWS");
        } else if (!isEmpty(offsetExpr) && !isEmpty(limitExpr) ) {
            statement.append(SQL.OFFSET).append(offsetExpr).append("ROWS")
                    .append("FETCH").append("NEXT").append(limitExpr).append("ROWS").append("ONLY");
        }

        return statement;
    }

    /**
     * A non-null declaration list is appended even when it is empty. The CTEs share one WITH
     * keyword and are separated by commas, and footers are joined with spaces after the whole
     * select.
     */
    private SQLPart assembleTopMost( AbstractSelectQuery ctx ) {

        List<SQLPart> declares = ctx.getAllVariables();

        List<SQLPart> withs = ctx.getAllWiths();

        List<SQLPart> footers = ctx.getAllFooters();

        SQLPart statement = new CompoundExpression();

        if( declares != null) {
            statement.append( new CompoundExpression( declares ) );
        }

        if( isNotEmpty( withs ) ) {
            statement.append( SQL.WITH );
            statement.append( join(withs, SQL.COMMA));
        }

        statement.append( assembleNested( ctx ) );

        if( isNotEmpty( footers ) ) {
            statement.append( join( footers , " " ) );
        }

        return statement;
    }

    /**
     * The single-argument form treats the query as nested, so it emits no declarations, CTEs or
     * footers.
     */
    @Override
    public SQLPart assemble(AbstractSelectQuery ctx) { return performAssembly(ctx,false); }

    @Override
    public SQLPart assemble(AbstractSelectQuery ctx, boolean isTopMostQuery) { return performAssembly(ctx, isTopMostQuery); }

}

/*
 * Turns the clause parts of an AbstractSelectQuery into one Oracle SELECT statement, appending
 * WITH, SELECT, FROM, WHERE, GROUP BY, HAVING and ORDER BY in that order, followed by a paging
 * step. The paging step depends on dbRelease. For ORARelease11 the statement is wrapped in an
 * outer SELECT filtered on ROWNUM, rn_ or the OID column; for any other release, OFFSET and FETCH
 * clauses are appended. Feature-service selects also get extra select columns that the release-11
 * outer filter relies on. Both assemble overloads delegate to performAssembly.
 */
package com.esri.ads2.dialect.impl.oracle;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.impl.CalculationQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class OracleQueryAssembler implements IQueryAssembler {
    /**
     * Only ORARelease11 is tested for; every other value takes the OFFSET/FETCH path.
     */
    final DBRelease dbRelease;
    /**
     * May be null, in which case the OID column falls back to the qualified name esri_oid.
     */
    final IAbstractView view;
    
    public OracleQueryAssembler(DBRelease dbRelease, IAbstractView view) {
        this.dbRelease = dbRelease;
        this.view = view;
    }
    
    /**
     * Builds everything in one CompoundExpression. The release-11 paging path returns a new
     * wrapping expression early, so the footer is appended only when that path is not taken.
     */
    private SQLPart performAssembly(AbstractSelectQuery ctx, boolean includeVariables) throws ADSInternalException {
        
        List<SQLPart> 
            columns = ctx.columns(),
            declares = ctx.getAllVariables(),
            withs = ctx.getAllWiths();
        
        SQLPart 
            fromExpr = ctx.from();
        
        List<SQLPart> 
            groupBys = ctx.groupBys(),
            orderBys = ctx.orderBys();
        
        SQLPart
            havingExpr = ctx.having(),
            limitExpr = ctx.limit(),
            offsetExpr = ctx.offset(),
            whereExpr = ctx.where();
        
        SQLPart
            footer = ctx.footer();
        
        SQLPart statement = new CompoundExpression();
        
        // A null declarations list is skipped even when variables were requested.
        if (includeVariables && (declares != null)) {
            statement.append(new CompoundExpression(declares));
        }
        if (CollectionUtils.isNotEmpty(withs)) {
            statement.append(SQL.WITH);
            statement.append(CompoundExpression.join(withs, SQL.COMMA));
        }
        
        statement.append(SQL.SELECT);
        statement.append(CompoundExpression.join(columns, SQL.COMMA));

        // The OID column is rendered once so it can be matched against select columns by text and
        // reused in the ROW_NUMBER ordering and the outer OID filter.
        String oidColumn = view != null ? ctx.qualifyUtil.qualify(view.getOIDFieldName()).SQL() : ctx.qualifyUtil.qualify("esri_oid").SQL();
        // True only for a FeatureServiceSelectQuery that is not also a CalculationQuery; these
        // queries add paging columns to their own select list instead of being wrapped in a ROWNUM
        // layer.
        boolean selectCarriesPagingColumns = !(ctx instanceof CalculationQuery) && ctx instanceof FeatureServiceSelectQuery;
        if(selectCarriesPagingColumns){
            if(this.dbRelease == DBRelease.ORARelease11){  
                // Offset without limit: the outer filter compares the OID column with the offset,
                // so that column is appended to the select list unless a column already renders as
                // exactly the same text.
                if(!CompoundExpression.isEmpty(offsetExpr) && CompoundExpression.isEmpty(limitExpr)){
                    boolean isOID = false; 
                    for(int i=0; i<columns.size(); i++){
                        if(columns.get(i).SQL().equals(oidColumn)){
                            isOID = true;
                        }
                    }
                    if(!isOID){
                        String temp = ", "+ oidColumn;                    
                        statement.append(temp);
                    }
                }
                else if(!CompoundExpression.isEmpty(offsetExpr) && !CompoundExpression.isEmpty(limitExpr)){
                    // Offset with limit: rows are numbered into rn_ by the query's ORDER BY terms,
                    // or by the OID column when there are none; for ORDER BY name this appends
                    // ,ROW_NUMBER() OVER (ORDER BY name) AS rn_.
                    statement.append(",ROW_NUMBER() OVER (ORDER BY ");
                    if(orderBys != null && orderBys.size()>0){
                       for( int i=0; i<orderBys.size(); i++){
                           if(i>0)
                               statement.append(",");
                           statement.append(orderBys.get(i).toString()); 
                       }
                    }
                    else{
                        statement.append(oidColumn); 
                    }
                    statement.append(") AS rn_");
                }
            }
        }
        
        // Without a FROM part the select reads from dual, since Oracle requires a FROM clause.
        if (fromExpr != null) {
            statement.append(SQL.FROM);
            statement.append(fromExpr);
        } else {
            statement.append(SQL.FROM);
            statement.append("dual");
        }
          
        if (!CompoundExpression.isEmpty(whereExpr)) {
            statement.append(SQL.WHERE);
            statement.append(whereExpr);
        }
        
        if (groupBys != null && groupBys.size() > 0) {
            statement.append(SQL.GROUP_BY);
            statement.append(CompoundExpression.join(groupBys, SQL.COMMA));
        }
        
        if (!CompoundExpression.isEmpty(havingExpr)) {
            statement.append(SQL.HAVING);
            statement.append(havingExpr);
        }
        
        if (orderBys != null && orderBys.size() > 0) {
            statement.append(SQL.ORDER_BY);
            statement.append(CompoundExpression.join(orderBys, SQL.COMMA));
        }
        if (this.dbRelease == DBRelease.ORARelease11) {
            // With neither offset nor limit, the statement is left unwrapped and continues to the
            // footer.
            if (CompoundExpression.isEmpty(offsetExpr) && CompoundExpression.isEmpty(limitExpr)) {
                // do nothing.
            } else {
                SQLPart tempSQL = new CompoundExpression();
                SQLPart inner = statement;
                // Queries whose select list does not carry rn_ or the OID column are numbered
                // here, in the sorted order of the inner query, whenever they have an offset.
                if (!selectCarriesPagingColumns && !CompoundExpression.isEmpty(offsetExpr)) {
                    inner = new CompoundExpression();
                    inner.append(SQL.SELECT).append("t_.*, ROWNUM AS rn_").append(SQL.FROM).append(SQL.LEFT_BRACKET).append(statement).append(SQL.RIGHT_BRACKET).append("t_");
                }
                // The outer SELECT * applies its row filter to the rows the inner query produces
                // after its own ORDER BY.
                tempSQL.append(SQL.SELECT).append(SQL.ASTERISK).append(SQL.FROM).append(SQL.LEFT_BRACKET).append(inner).append(SQL.RIGHT_BRACKET).append(SQL.WHERE);
                // Limit alone keeps the first rows by ROWNUM: a limit of 10 gives WHERE ROWNUM <=
                // 10, and a limit whose text is exactly 1 gives ROWNUM = 1.
                if (CompoundExpression.isEmpty(offsetExpr) && !CompoundExpression.isEmpty(limitExpr)) {
                        if(limitExpr.toString().equals("1"))
                            tempSQL.append(" ROWNUM = 1");
                        else{                        
                            tempSQL.append(" ROWNUM <= ");
                            tempSQL.append(limitExpr);
                        }
                } else if (!selectCarriesPagingColumns && CompoundExpression.isEmpty(limitExpr)) {
                    // Without the OID column, an offset on its own skips that many rows.
                    tempSQL.append("rn_").append(SQL.GREATER).append(offsetExpr);
                } else if (!CompoundExpression.isEmpty(offsetExpr) && CompoundExpression.isEmpty(limitExpr)) {
                    // Here the offset is compared with OID values rather than counted as rows, and
                    // the result is re-sorted by the OID column.
                    tempSQL.append(oidColumn).append(SQL.GREATER).append(offsetExpr).append(SQL.ORDER_BY).append(oidColumn);
                } else if (!CompoundExpression.isEmpty(offsetExpr) && !CompoundExpression.isEmpty(limitExpr)) {
                    // Offset and limit must render as plain integers, since Integer.parseInt
                    // throws on any other text.
                    int
                        lowOffset = Integer.parseInt(offsetExpr.toString()),
                        highOffset,
                        tempOffset = Integer.parseInt(limitExpr.toString());
                    // Offset 10 and limit 5 give highOffset 16, so rn_ > 10 AND rn_ < 16 keeps
                    // rows 11 to 15; a limit of 4001 instead gives offset + 4001, so offset 0
                    // keeps rows 1 to 4000.
                    if(tempOffset == 4001){
                        highOffset = lowOffset+ tempOffset;
                    }                    
                    else{
                        highOffset = tempOffset+lowOffset+1;
                    }
                    tempSQL.append("rn_").append(SQL.GREATER).append(String.valueOf(lowOffset)).append(SQL.AND).append("rn_").append(SQL.LESS).append(String.valueOf(highOffset));
                }
                return tempSQL;
            }
        } else {
            // On other releases, a limit of exactly "1" with no GROUP BY or ORDER BY becomes
            // ROWNUM = 1, joined with AND when a WHERE clause exists; any other limit becomes
            // FETCH FIRST n ROWS ONLY.
            if (CompoundExpression.isEmpty(offsetExpr) && !CompoundExpression.isEmpty(limitExpr)) {
                if(limitExpr.toString().equals("1") && (groupBys == null || groupBys.isEmpty()) && (orderBys == null || orderBys.isEmpty())){
                    if(CompoundExpression.isEmpty(whereExpr))
                        statement.append(" WHERE ROWNUM = 1");
                    else
                        statement.append(" AND ROWNUM = 1");
                }
                else{
                    // Any other limit, or a limit of 1 with grouping or sorting, is appended after
                    // the ORDER BY.
                    statement.append("FETCH").append("FIRST").append(limitExpr).append("ROWS").append("ONLY");
                }
            }
            if (!CompoundExpression.isEmpty(offsetExpr) && CompoundExpression.isEmpty(limitExpr)) {
                statement.append(SQL.OFFSET).append(offsetExpr).append("ROWS");
            } else if (!CompoundExpression.isEmpty(offsetExpr) && !CompoundExpression.isEmpty(limitExpr)) {
                // Offset with limit skips offset rows and then returns at most limit rows.
                statement.append(SQL.OFFSET).append(offsetExpr).append("ROWS").append("FETCH").append("NEXT").append(limitExpr).append("ROWS").append("ONLY");
            }
        }
        // A null footer is skipped; otherwise it becomes the last part of the statement.
        if (footer != null) {
            statement.append(footer);
        }

        return statement;
    }
    
    @Override
    public SQLPart assemble(AbstractSelectQuery ctx) throws ADSInternalException {
        return performAssembly(ctx, false);
    }
    
    @Override
    public SQLPart assemble(AbstractSelectQuery ctx, boolean includeVariables) throws ADSInternalException {
        return performAssembly(ctx, includeVariables);
    }
}

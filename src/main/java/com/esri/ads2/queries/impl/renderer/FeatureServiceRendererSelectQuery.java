/*
 * Widens the renderer query's WHERE clause so the classification parameters' own filter applies
 * together with the parent's conditions. Each part is wrapped in brackets before the parts are
 * joined with AND, so operator precedence inside either part cannot leak into the other.
 */
package com.esri.ads2.queries.impl.renderer;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;

import java.util.ArrayList;
import java.util.List;

public class FeatureServiceRendererSelectQuery extends RendererSelectQuery {

    public FeatureServiceRendererSelectQuery(FunctionDialect dialect, IView view,
            IClassificationParameters classificationParameters) throws ADSInternalException {
        super(dialect, view, classificationParameters);
    }

    @Override
    public SQLPart where() throws ADSInternalException {
        List<SQLPart> conditions = new ArrayList<SQLPart>();

        SQLPart base_where = super.where();
        // The parent's conditions are skipped when they are null or render as an empty string.
        if (base_where != null && !base_where.toString().isEmpty()) {
            conditions.add(new CompoundExpression().
                    append(SQL.LEFT_BRACKET).
                    append(base_where).
                    append(SQL.RIGHT_BRACKET));
        }

        // whereExpr is built in the parent constructor from the classification parameters' filter,
        // with fields prefixed by the subquery alias.
        if (whereExpr != null) {
            conditions.add(new CompoundExpression().
                    append(SQL.LEFT_BRACKET).
                    append(whereExpr).
                    append(SQL.RIGHT_BRACKET));
        }

        // Yields null when there is neither a base condition nor a filter; with both present the
        // result has the form (base) AND (filter).
        return conditions.size() != 0 ? CompoundExpression.join(conditions, SQL.AND) : null;
    }
}

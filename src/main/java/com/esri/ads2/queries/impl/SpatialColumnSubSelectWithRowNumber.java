/*
 * Picks a single geometry value by wrapping SpatialColumnRowNumber, which yields each geometry
 * with a generated row number, as a subquery aliased SCRN and keeping only rows whose "row" equals
 * 1. The constructor registers the inner query as the child context "spatialRowNumber", and from()
 * resolves it by that name. Only the geometry column is selected from SCRN.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

public class SpatialColumnSubSelectWithRowNumber extends AbstractSelectQuery {
    private static final String SUB_QUERY_ALIAS = "SCRN";
    private static final TemplatedSQL SUB_QUERY = new TemplatedSQL("( $0 ) $1");
    private final IGeometryField geometryField;

    public SpatialColumnSubSelectWithRowNumber(FunctionDialect dialect, IView iView) {
        super(dialect);
        this.geometryField = iView.getGeometryField();
        // The inner query is built from the same view, so its geometry column and "row" alias
        // match what columns() and where() reference here.
        addChildSelectContext("spatialRowNumber", new SpatialColumnRowNumber(dialect, iView));
    }

    @Override
    public List<SQLPart> columns() {
        final List<SQLPart> columns = new ArrayList<>();

        // add the table-qualified spatial column
        SQLPart columnSQL;
        // The column name is chosen exactly as the inner query chooses it, so SCRN.<name> resolves
        // to the inner GEOTABLE.<name> output.
        if (geometryField.getEntity() instanceof ICatalogEntity) {
            columnSQL = qualifyUtil.combineWithDots(SUB_QUERY_ALIAS, ((IPropertySet) geometryField.getFieldInfo()).getString("sqlColumn"));
        } else {
            IViewEntity viewEntity = (IViewEntity)geometryField.getEntity();
            columnSQL = qualifyUtil.combineWithDots(SUB_QUERY_ALIAS, viewEntity.getView().getGeometryField().getName());
        }
        columns.add(columnSQL);

        return columns;
    }

    @Override
    public SQLPart from() {
        return SUB_QUERY.translate(this.getResolvedContext("spatialRowNumber"), qualifyUtil.qualify(SUB_QUERY_ALIAS));
    }

    @Override
    public SQLPart where() {
        // The filter uses the "row" alias produced by SpatialColumnRowNumber, not qualified with
        // SCRN, compared with the literal 1.
        return dialect.getFunction(ConditionOperators.EQ).translate(qualifyUtil.qualify("row"), new Expression("1"));
    }
}

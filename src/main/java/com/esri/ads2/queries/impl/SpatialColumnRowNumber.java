/*
 * Builds a SELECT that returns a view's geometry column together with a generated row number
 * computed from the geometry's key fields. The source is aliased GEOTABLE. For a catalog entity it
 * is the entity's table; for a view entity it is a subquery chosen by SubQueryOptimizer, which the
 * constructor registers as the child context "spatialSource" and from() resolves later. The WHERE
 * clause matches each GEOTABLE key column to the same-named field of GQ. GQ is not defined here,
 * so the result only works as a subquery correlated with an enclosing query that uses that alias.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.OIDOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

public class SpatialColumnRowNumber extends AbstractSelectQuery {

    private final IGeometryField geometryField;
    private static final String GEOTABLE = "GEOTABLE";
    /**
     * $0 receives the resolved subquery SQL and $1 the qualified alias, giving "( subquery )
     * GEOTABLE".
     */
    private static final TemplatedSQL SUB_QUERY = new TemplatedSQL("( $0 ) $1");

    public SpatialColumnRowNumber(FunctionDialect dialect, IView iView) {
        super(dialect);
        this.geometryField = iView.getGeometryField();

        // add a subquery; if the geo column is an IViewEntity then it's a subselect
        if (geometryField.getEntity() instanceof IViewEntity) {
            // The subquery must expose every key field and the geometry, because columns() and
            // where() read both from GEOTABLE.
            final Set<IField> spatialFields = new HashSet<>(geometryField.getKeyFields());
            spatialFields.add(geometryField);
            final AbstractSelectQuery spatialJoinQuery = SubQueryOptimizer.getOptimalEntitySubQuery(dialect, iView, iView.getGeometryField().getEntity(), spatialFields, Collections.emptySet(), iView.getGeometryField(), Collections.emptyMap(), Optional.empty());
            // from() resolves this context by the same name, and it only does so under the same
            // view-entity test.
            addChildSelectContext("spatialSource", spatialJoinQuery);
        }
    }

    @Override
    public List<SQLPart> columns() {

        final List<SQLPart> columns = new ArrayList<>();

        // add the table-qualified spatial column
        SQLPart columnSQL;
        // A catalog entity supplies its physical column through the "sqlColumn" property. Any
        // other entity is cast to IViewEntity, and the name of its view's geometry field is used
        // instead.
        if (geometryField.getEntity() instanceof ICatalogEntity) {
            columnSQL = qualifyUtil.combineWithDots(GEOTABLE, ( (IPropertySet) geometryField.getFieldInfo()).getString("sqlColumn"));
        } else {
            IViewEntity viewEntity = (IViewEntity)geometryField.getEntity();
            columnSQL = qualifyUtil.combineWithDots(GEOTABLE, viewEntity.getView().getGeometryField().getName());
        }
        columns.add(columnSQL);

        // add the row number
        IFunction rowNumber = dialect.getFunction(OIDOperators.GENERATE_OID);

        // Holds one qualified column per key field, so the array length equals the key field
        // count.
        SQLPart[] keyFieldParts = new SQLPart[geometryField.getKeyFields().size()];

        IntStream.range(0, geometryField.getKeyFields().size()).forEach(idx -> {
            final IEntityField entityField = geometryField.getKeyFields().get(idx);
            SQLPart part = null;

            // Catalog key fields use their "sqlColumn". View key fields use the name of the field
            // their ViewFieldInfo references.
            if (entityField.getEntity() instanceof ICatalogEntity) {
                part = qualifyUtil.combineWithDots(GEOTABLE, ((IPropertySet) entityField.getFieldInfo()).getString("sqlColumn"));
            } else {
                // get the referenced field
                part = qualifyUtil.combineWithDots(GEOTABLE, ((ViewFieldInfo) entityField.getFieldInfo()).referencedField.getName());
            }
            // Filling by index keeps the key order, so keys [K1, K2] produce
            // translate(GEOTABLE.<K1 column>, GEOTABLE.<K2 column>).
            keyFieldParts[idx] = part;
        });

        // The alias "row" is the name SpatialColumnSubSelectWithRowNumber filters on.
        columns.add(rowNumber.translate(keyFieldParts).as(qualifyUtil.qualify("row")));

        return columns;
    }

    @Override
    public SQLPart from() {
        // The test matches the one in the constructor, so "spatialSource" is only resolved when it
        // was registered.
        if (geometryField.getEntity() instanceof IViewEntity) {
            return SUB_QUERY.translate(this.getResolvedContext("spatialSource"), qualifyUtil.qualify(GEOTABLE));
        }
        return qualifyUtil.fullEntity(geometryField.getEntity()).append(qualifyUtil.qualify(GEOTABLE));
    }

    @Override
    public SQLPart where() {
        // With keys A and B this builds "GEOTABLE.<A column> = GQ.A AND GEOTABLE.<B column> =
        // GQ.B". With no key fields the expression stays empty.
        final SQLPart where = new CompoundExpression();

        // join the key fields
        IntStream.range(0, geometryField.getKeyFields().size()).forEach(idx -> {
            IEntityField entityField = geometryField.getKeyFields().get(idx);

            // AND is written only between terms, never before the first one.
            if (idx > 0) {
                where.append(" AND ");
            }

            if (entityField.getEntity() instanceof ICatalogEntity) {
                where.append(qualifyUtil.combineWithDots(GEOTABLE, ((IPropertySet) entityField.getFieldInfo()).getString("sqlColumn")));
            } else {
                // get the referenced field
                where.append(qualifyUtil.combineWithDots(GEOTABLE, ((ViewFieldInfo) entityField.getFieldInfo()).referencedField.getName()));
            }
            where.append(" = ").append(qualifyUtil.combineWithDots("GQ", entityField.getName()));
        });

        return where;
    }
}

/*
 * Turns fields and entities into plain, non-aggregated SQL fragments for calculations. Entity
 * fields become entity-qualified columns, calculated fields become the SQL of their expression,
 * and advanced view fields become just their qualified name.
 */
package com.esri.ads2.queries.qualifiers;

import com.esri.ads.dialect.featurelayer.IAdvancedViewField;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.QualifyUtil;

public class CalculationQualifier implements IQualifier {

    private final FunctionDialect dialect;
    private final QualifyUtil qualifyUtil;

    public CalculationQualifier(FunctionDialect dialect) {
        this.dialect = dialect;
        this.qualifyUtil = new QualifyUtil(dialect);
    }

    @Override
    public SQLPart qualify(IField field) throws ADSInternalException {

        if (field instanceof IEntityField) {
            return qualifyUtil.entityColumn((IEntityField) field);
        }
        if (field instanceof ICalculatedField) {
            // A statistic on the field is not applied here, unlike in AnalyticQualifier.
            return Expressions.toCalculationSQLPart(dialect, this, ((ICalculatedField) field).getExpression());
        }
        // Advanced view fields are referenced by name alone, without an entity prefix.
        if (field instanceof IAdvancedViewField) {
            return qualifyUtil.qualify(field.getName());
        }
        // Any other kind of field yields null, so callers must handle a missing fragment.
        return null;
    }

    @Override
    public SQLPart qualify(IEntity entity) throws ADSInternalException {
        return qualifyUtil.fullEntity(entity);
    }
}

/*
 * Turns fields and entities into SQL fragments for analytic queries. A field becomes either its
 * entity-qualified column or the SQL of its calculation expression. If the field carries a
 * statistic, that fragment is then wrapped in the dialect's aggregate function of the same name.
 * Entities become their fully qualified table reference through QualifyUtil.
 */
package com.esri.ads2.queries.qualifiers;

import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.QualifyUtil;

public class AnalyticQualifier implements IQualifier {

    private final QualifyUtil qualifyUtil;
    private final FunctionDialect dialect;

    public AnalyticQualifier(FunctionDialect dialect) {
        this.dialect = dialect;
        this.qualifyUtil = new QualifyUtil(dialect);
    }

    @Override
    public SQLPart qualify(IField field) throws ADSInternalException {
        SQLPart part;

        if (field instanceof IEntityField) {
            part = qualifyUtil.entityColumn((IEntityField) field);
        } else {
            // Any field that is not an entity field is cast to ICalculatedField, and this
            // qualifier is passed along with its expression.
            part = Expressions.toCalculationSQLPart(dialect, this, ((ICalculatedField) field).getExpression());
        }

        esriStatisticType statisticType = field.getStatistic();
        if (statisticType != null) {
            // The aggregate is looked up by the statistic type's string form, and the result is
            // that function applied to the column or expression. A missing function aborts with an
            // internal exception rather than falling back to the bare column.
            IFunction aggregateFunction = dialect.getFunction(statisticType.toString());
            if (aggregateFunction != null) {
                part = aggregateFunction.translate(part);
            } else {
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find aggregate function: " + statisticType.toString());
            }
        }
        return part;
    }

    @Override
    public SQLPart qualify(IEntity entity) throws ADSInternalException {
        return qualifyUtil.fullEntity(entity);
    }
}

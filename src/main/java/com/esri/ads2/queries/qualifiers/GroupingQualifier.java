/*
 * Qualifies fields against a single table alias given at construction, for queries that group or
 * aggregate over another result. Calculated object id fields are rendered as their expression.
 * Every other field is referenced as alias.name, and is wrapped in the dialect's aggregate
 * function when it carries a statistic. Entities cannot be qualified here.
 */
package com.esri.ads2.queries.qualifiers;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.QualifyUtil;

public class GroupingQualifier implements IQualifier {

    private final QualifyUtil qualifyUtil;
    /**
     * Alias prefixed to every field that is not expanded; combineWithDots qualifies it like any
     * other name part.
     */
    private final String tableIdentifer;
    private final FunctionDialect dialect;

    public GroupingQualifier(FunctionDialect dialect, String tableIdentifier) {
        this.qualifyUtil = new QualifyUtil(dialect);
        this.dialect = dialect;
        this.tableIdentifer = tableIdentifier;
    }

    @Override
    public SQLPart qualify(IField field) throws ADSInternalException {

        // Only calculated fields of OID type are expanded into their expression; any other
        // calculated field is referenced by its name under the alias.
        if (field.getType() == esriFieldType.esriFieldTypeOID
                && field instanceof ICalculatedField) {
            ICalculatedField oidField = (ICalculatedField) field;
            ITerm expression = oidField.getExpression();
            return Expressions.toCalculationSQLPart(dialect, this, expression);
        }
        if (field.getStatistic() != null) {
            // Example: alias t and a field pop with a statistic give the qualified t.pop, which is
            // passed to the aggregate function found under that statistic's string form. If no
            // such function exists, an exception is thrown.
            SQLPart part = qualifyUtil.combineWithDots(tableIdentifer, field.getName());
            esriStatisticType statisticType = field.getStatistic();
            if (statisticType != null) {
                IFunction aggregateFunction = dialect.getFunction(statisticType.toString());
                if (aggregateFunction != null) {
                    part = aggregateFunction.translate(part);
                } else {
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find aggregate function: " + statisticType.toString());
                }
            }
            return part;

        } else {
            return qualifyUtil.combineWithDots(tableIdentifer, field.getName());
        }
    }

    @Override
    public SQLPart qualify(IEntity iEntity) throws ADSInternalException {
        throw new UnsupportedOperationException();
    }
}

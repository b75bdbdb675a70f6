/*
 * Builds the SELECT and GROUP BY lists for an outStatistics request. The constructor qualifies
 * each group-by field into both lists. It then appends one aggregate column per statistic, aliased
 * to its output name. Callers afterwards read the columns, the group-bys and whether the object id
 * field is involved.
 */
package com.esri.ads2.queries.util;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.util.WebUtil;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OutStatisticsHelper {

    ArrayList<String> projectedColumnNames = new ArrayList<String>();
    CompoundExpression select = new CompoundExpression();
    CompoundExpression groupby = new CompoundExpression();
    /**
     * Set when any group-by or statistic field name contains oidname as a substring, not only on
     * an exact match.
     */
    boolean isIncludeESRI_OID = false;

    /**
     * Output names must start with a letter and continue with letters, digits or underscores. For
     * example, avg_pop passes, while 2pop and pop-avg are rejected.
     */
    private static Pattern idValid = Pattern.compile("^[\\p{L}]+[\\p{L}\\p{N}_]*[\\p{L}\\p{N}]*$",
            Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);

    public static boolean validateID(String id) {
        return idValid.matcher(id).matches();
    }

    public OutStatisticsHelper(List<IOutStatistic> statistics,
            List<String> grbyfields, FunctionDialect dialect, String oidname) throws ADSInternalException {
        if (grbyfields != null) {
            for (String field : grbyfields) {
                select.append(dialect.getQualifyFunction().qualify(field));
                groupby.append(dialect.getQualifyFunction().qualify(field));
                projectedColumnNames.add(field);
                if (field.contains(oidname)) {
                    isIncludeESRI_OID = true;
                }
            }
        }
        esriStatisticType statType = null;
        String field = null;
        IOutStatistic rec = null;
        String outName = null;
        IFunction func = null;
        for (int i = 0; i < statistics.size(); i++) {
            rec = statistics.get(i);
            statType = rec.getStatisticType();
            field = rec.getOnStatisticField().getName();
            if (field.contains(oidname)) {
                isIncludeESRI_OID = true;
            }
            outName = rec.getOutStatisticFieldName();
            // A blank output name defaults to the statistic type's string form, an underscore and
            // the field name. For a type T on field pop that gives T_pop, which must still pass
            // validateID.
            if (WebUtil.isBlank(outName)) {
                outName = statType + "_" + field;
            }

            if (!OutStatisticsHelper.validateID(outName)) {
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Not a valid outStatistic field name: " + outName);
            }
            projectedColumnNames.add(outName);
            func = dialect.getFunction(statType.toString());
            // The qualified field is wrapped in a plain Expression for the dialect function to
            // translate, and the output name is qualified before AS like any other identifier.
            Expression fieldex = new Expression(dialect.getQualifyFunction().qualify(field).SQL());
            select.append(func.translate(fieldex)
                    .append(SQL.AS)
                    .append(dialect.getQualifyFunction().qualify(outName)).SQL());

        }
    }

    public List<SQLPart> getColumns() {
        return this.select.toSQLPartList();
    }

    public List<SQLPart> getGroupBys() {
        return this.groupby.toSQLPartList();
    }

    public boolean isIncludeOID() {
        return this.isIncludeESRI_OID;
    }
}

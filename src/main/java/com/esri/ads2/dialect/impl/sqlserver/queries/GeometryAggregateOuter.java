/*
 * Builds a two-level SQL Server query that reports the combined extent of a feature layer, plus an
 * optional row count and field statistics. The inner GeometryAggregate, registered as the child
 * context EnvelopeResults, selects geometry::EnvelopeAggregate over the layer's shape as env_agg,
 * COUNT(*) as count, and one aggregate per requested statistic. This class wraps that query as a
 * derived table and turns env_agg into four coordinate columns using ST_POINTN with ST_X and ST_Y.
 * Column names read here must match the aliases the inner query writes, and any where clause is
 * applied only inside the inner query.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Class to return an aggregate of all Geometries.
 *
 */
public final class GeometryAggregateOuter extends AbstractSelectQuery
{

    // ---------------------------------------------------------------------------
    //  Static Members
    // ---------------------------------------------------------------------------
    public static final String ENVELOPE_AGGREGATE_ALIAS = "env_agg";
    public static final String COUNT_AGGREGATE_ALIAS = "count";
    public static final String SUMMARY_ALIAS = "SummaryResults";
    public static final String ENVELOPE_RESULTS = "EnvelopeResults";

    // ---------------------------------------------------------------------------
    //  Private Members
    // ---------------------------------------------------------------------------
    private GeometryAggregate gagg;
    private IFeatureLayer flinfo;
    private IFeatureLayerParameters flparam;
    private final Set<ICondition> conditionsToPassDown;
    private final Map<Geometry, String> allVars;

    /**
     * @param dialect the dialect of the database
     * @param flinfo a wrapper for the feature layer that will be queried against
     * @param flparam a wrapper for the feature layer parameters
     * @param conditionsToPassDown restrictions that can apply to sub queries
     * @param allVars variables declared in the subquery
     */
    public GeometryAggregateOuter(
            FunctionDialect dialect,
            IFeatureLayer flinfo,
            IFeatureLayerParameters flparam,
            Set<ICondition> conditionsToPassDown,
            Map<Geometry, String> allVars)
            throws ADSInternalException
    {
        // The four fields must be assigned before setParameters runs, because it passes them to
        // the inner GeometryAggregate. That constructor throws ADSInternalException when the layer
        // has no geometry field, and the exception propagates out of here.
        super(dialect);
        this.flinfo = flinfo;
        this.flparam = flparam;
        this.conditionsToPassDown = conditionsToPassDown;
        this.allVars = allVars;
        setParameters();
    }

    // ---------------------------------------------------------------------------
    //  Overrides
    // ---------------------------------------------------------------------------
 
    
    @Override
    public List<SQLPart> columns() throws ADSInternalException
    {
        List<SQLPart> columns = buildEnvelopAggColumns();
        return columns;
    }

    @Override
    public SQLPart from() throws ADSInternalException
    {
        // The resolved EnvelopeResults context is the inner GeometryAggregate's SQL. Wrapping it
        // in brackets under the same alias lets the columns below qualify names as
        // EnvelopeResults.<alias>.
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(this.getResolvedContext(ENVELOPE_RESULTS))
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AS)
                .append(ENVELOPE_RESULTS);
    }

    public void setWhere(SQLPart where)
    {
        // Forwarded to the inner query, whose where() returns it, so rows are filtered before the
        // envelope, count and statistics are aggregated.
        this.gagg.setWhere(where);
    }


    /**
     * Gets the parameters for the query.
     */
    public void setParameters() throws ADSInternalException
    {
        // Registers the inner query under EnvelopeResults, the same name that from() resolves, so
        // the two must stay in step.
        this.gagg = new GeometryAggregate(dialect, flinfo, flparam, this.conditionsToPassDown, this.allVars);
        addChildSelectContext(ENVELOPE_RESULTS, gagg);
    }

    // ---------------------------------------------------------------------------
    //  Private Methods
    // ---------------------------------------------------------------------------
    
    /**
     * Builds the envelop agg columns.
     */
    private List<SQLPart> buildEnvelopAggColumns() throws ADSInternalException
    {
        List<SQLPart> columns = new ArrayList<>();

        // The count column comes first when requested. It reads the inner count alias, which
        // GeometryAggregate adds only under the same isReturnCountOnly flag.
        if (flparam.isReturnCountOnly()) {
            SQLPart count = new CompoundExpression()
                    .append(new Expression(ENVELOPE_RESULTS).concat(COUNT_AGGREGATE_ALIAS, SQL.PERIOD));
            columns.add(count);
        }

        IFunction stx = dialect.getFunction("ST_X");
        IFunction sty = dialect.getFunction("ST_Y");

        // SummarySelectQuery pairs point 1 with MIN and point 3 with MAX, so these four come out
        // in the same xmin, ymin, xmax, ymax order as its extent columns.
        columns.add(getExtentColumn("1", stx));
        columns.add(getExtentColumn("1", sty));
        columns.add(getExtentColumn("3", stx));
        columns.add(getExtentColumn("3", sty));

        // Add field statistic.
        if (!CollectionUtils.isEmpty(flparam.getOutStatistics())) {
            for (IOutStatistic stat : flparam.getOutStatistics()) {
                // The name is rebuilt with the same format GeometryAggregate uses for its alias. A
                // statistic whose type prints as SUM with output name total is read as
                // EnvelopeResults.SUM_total, so changing either format alone breaks the reference.
                SQLPart column = new Expression(ENVELOPE_RESULTS).concat(
                        String.format("%s_%s", stat.getStatisticType().toString(), stat.getOutStatisticFieldName()), SQL.PERIOD);
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * Gets the x or y coordinate of the given point of the aggregated envelope.
     */
    private SQLPart getExtentColumn(String index, IFunction xOrY)
    {
        SQLPart col = new CompoundExpression()
                .append(new Expression(ENVELOPE_RESULTS).concat(ENVELOPE_AGGREGATE_ALIAS, SQL.PERIOD));
        IFunction stPointn = this.dialect.getFunction("ST_POINTN");
        // Composes ST_X or ST_Y over ST_POINTN(EnvelopeResults.env_agg, index), as translated by
        // the dialect. No MIN or MAX is applied because env_agg is already the envelope aggregate
        // over the inner rows.
        col = stPointn.translate(col, new Expression(index));
        return xOrY.translate(col);
    }
}

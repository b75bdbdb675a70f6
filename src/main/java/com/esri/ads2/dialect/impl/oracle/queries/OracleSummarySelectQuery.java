/*
 * Builds the Oracle SQL for summary requests that return only a row count and/or only a layer
 * extent. getInstance chooses between a geometry-aggregate query and this wrapper. The wrapper
 * creates a SummarySelectQuery2, registers it as the child context "summarySelect" and hands each
 * clause method it overrides to that inner query, so the SQL comes entirely from the inner query.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.GeometryField;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.core.geometry.Geometry;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class OracleSummarySelectQuery extends AbstractSelectQuery
{

    private SummarySelectQuery2 summarySelectQuery;

    private OracleSummarySelectQuery(FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters flparam, Set<ICondition> conditionsToPassDown, Map<Geometry, String> allVars )
    {
        super(dialect);
        summarySelectQuery = new SummarySelectQuery2(dialect, featureLayer, flparam, conditionsToPassDown, allVars);
        addChildSelectContext("summarySelect", summarySelectQuery);
    }

    /**
     * GeometryAggregateOuter2 is returned only when the layer's geometry is aggregated directly
     * and an extent-only result is requested; every other combination, count-only included, gets
     * the wrapper.
     */
    public static AbstractSelectQuery getInstance(FunctionDialect dialect, IFeatureLayer flinfo, IFeatureLayerParameters flparam, Set<ICondition> conditionsToPassDown, Map<Geometry, String> allVars )
    {
        if (useGeometryAggregate(flinfo) && flparam.isReturnExtentOnly())
            return new GeometryAggregateOuter2(dialect, flinfo, flparam, conditionsToPassDown, allVars);
        else
            return new OracleSummarySelectQuery(dialect, flinfo, flparam, conditionsToPassDown, allVars);
    }

    /**
     * True only when the layer has a geometry field whose useExtentFields flag is off; the cast
     * requires that field to be a GeometryField.
     */
    private static boolean useGeometryAggregate(IFeatureLayer flinfo)
    {
        if (flinfo.getGeometryField() != null) {
            GeometryField geometryField = (GeometryField) flinfo.getGeometryField();
            return (geometryField != null && !geometryField.useExtentFields());
        }
        else return false;
    }

    /**
     * Each clause below is taken unchanged from the inner query, so for example where() yields the
     * inner query's null.
     */
    @Override 
    public List<SQLPart> columns()         { return summarySelectQuery.columns();   }
    @Override 
    public SQLPart from()                  { return summarySelectQuery.from();      }
    @Override 
    public SQLPart where()                 { return summarySelectQuery.where();     }
    @Override 
    public SQLPart having()                { return summarySelectQuery.having();    }
    @Override 
    public SQLPart offset()                { return summarySelectQuery.offset();    }
    @Override 
    public SQLPart limit()                 { return summarySelectQuery.limit();     }
    @Override 
    public List<SQLPart> orderBys()        { return summarySelectQuery.orderBys();  }
    @Override 
    public List<SQLPart> groupBys()        { return summarySelectQuery.groupBys();  }
}

/*
 * Produces the SQL Server parts of a find-nearest query. createGeog prepares each side's shape.
 * lateralJoinStatement opens a CROSS APPLY subquery that measures distances between aliases l and
 * ad. applyParameters then adds the filters and ordering and closes that subquery as alias a, so
 * the two must be appended in that order.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IFindNearestParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.impl.findnearest.FindNearestQuery;

import java.util.ArrayList;
import java.util.List;

public class FindNearestQuerySQLServer extends FindNearestQuery
{
    public FindNearestQuerySQLServer( FunctionDialect dialect, IFindNearestParameters fnInfo
                            , IAbstractView fromView
                            , IAbstractView toView
    ){

        super(dialect, fnInfo, fromView, toView );
    }

    @Override
    protected String createGeog(IGeometryField geomField, boolean useGeography, boolean applyCentroid)
    {
        // The format arguments are the field name, the SRID, and ".STEnvelope()" when a centroid
        // is requested. For shape, 4326 and a centroid, the result is
        // GEOGRAPHY::STGeomFromWKB(shape.STEnvelope().STCentroid().STAsBinary(),4326).
        String geog;
        if (useGeography) {
            geog = applyCentroid
                ? "GEOGRAPHY::STGeomFromWKB(%1$s%3$s.STCentroid().STAsBinary(),%2$s)"
                : "GEOGRAPHY::STGeomFromWKB(%1$s.STAsBinary(),%2$s)";
        } else {
            // Requesting a centroid without geography throws. Without a centroid, the column name
            // is returned unchanged.
            if (applyCentroid)
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Centroid is not supported in Geography");
            geog = "%1$s";
        }
        String fromExtent = applyCentroid ? ".STEnvelope()" : "";

        return String.format(geog, geomField.getName(), geomField.getSpatialReference().getLatestID(), fromExtent);
    }

    @Override
    public SQLPart lateralJoinStatement(SQLPart lateralJoinFrom )
    {
        CompoundExpression lateralJoin=new CompoundExpression();
        // The bracket opened here stays open. The closing bracket and the alias a are appended by
        // applyParameters.
        lateralJoin.append("CROSS APPLY").append(SQL.LEFT_BRACKET).append(SQL.SELECT);
        // TOP (n) is added only when the limit is positive. Together with the ORDER BY on distance
        // from applyParameters, this keeps the n nearest rows per outer row.
        if ( fnParameters.getLimit()>0)
            lateralJoin.append(SQL.TOP).append(SQL.LEFT_BRACKET).append(String.valueOf(fnParameters.getLimit())).append(SQL.RIGHT_BRACKET);

        // These columns read l.geo from the outer query and ad.geo and ad.to_oid from
        // lateralJoinFrom, so both aliases must exist with those columns.
        lateralJoin.append("l.geo.STDistance(ad.geo) as distance" + ","
                + "l.geo.Long as bSTX" + ", "
                + "l.geo.Lat as bSTY" + ","
                + "ad.geo.Long as eSTX" + ", "
                + "ad.geo.Lat as eSTY" + " , "
                + "ad.to_oid as to_oid");
        lateralJoin.append( lateralJoinFrom );
        return lateralJoin;
    }

    @Override
    public SQLPart applyParameters()
    {
        List<SQLPart> filters= new ArrayList<>();

        // For a same-source search, rows whose object ID equals the source row's ID are dropped,
        // so a feature is not its own nearest match.
        if ( fnParameters.isSameSource() ) {
            filters.add(new Expression( "l.from_oid <> ad.to_oid"));
        }

        // A positive distance adds a strict less-than filter. A zero or negative distance adds no
        // filter.
        if ( fnParameters.getDistance()>0 )
            filters.add( new CompoundExpression().append( "l.geo.STDistance(ad.geo)<")
                            .append( String.valueOf(fnParameters.getDistance())));
        CompoundExpression parameterStatement = new CompoundExpression();
        // WHERE is written only when at least one filter exists, and multiple filters are joined
        // with AND. For example, a same-source search with distance 500 yields WHERE l.from_oid <>
        // ad.to_oid AND l.geo.STDistance(ad.geo)<500.
        if ( !filters.isEmpty()) {
            parameterStatement.append( SQL.WHERE );
            parameterStatement.append( CompoundExpression.join(filters, SQL.AND) );
        }
        // Ordering is added only alongside TOP, where it decides which rows survive the limit.
        if (fnParameters.getLimit()>0)
            parameterStatement.append( SQL.ORDER_BY ).append("l.geo.STDistance(ad.geo)");

        // closes the CROSS APPLY subquery opened in lateralJoinStatement
        parameterStatement.append( SQL.RIGHT_BRACKET ).append("a");

        return parameterStatement;
    }

}

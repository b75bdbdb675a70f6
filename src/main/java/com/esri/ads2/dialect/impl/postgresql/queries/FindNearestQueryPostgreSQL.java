/*
 * Emits the PostgreSQL pieces of a find-nearest query: a field's geography expression, the start
 * of a LEFT JOIN LATERAL subquery measuring distance and endpoints between aliases l and ad, and
 * that subquery's closing filters, ordering and limits. lateralJoinStatement opens a bracket that
 * applyParameters closes, so the two form balanced SQL only when emitted in that order.
 */
package com.esri.ads2.dialect.impl.postgresql.queries;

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

public class FindNearestQueryPostgreSQL extends FindNearestQuery {

    public FindNearestQueryPostgreSQL(FunctionDialect dialect, IFindNearestParameters fnInfo, IAbstractView fromView, IAbstractView toView) {
        super(dialect, fnInfo, fromView, toView);
    }

    @Override
    protected String createGeog(IGeometryField geomField, boolean useGeography, boolean applyCentroid) {

        String geog;
        // The field name fills %1$s, so a field named shape with centroid gives
        // ST_Centroid(ST_Envelope(shape)) :: geography.
        if (useGeography) {
            if (applyCentroid) {
                geog = "ST_Centroid(ST_Envelope(%1$s)) :: geography";
            } else {
                geog = "%1$s :: geography";
            }

        } else {
            if (applyCentroid) {
                // A centroid is only built together with the geography cast; asking for one
                // without it throws instead.
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Centroid is not supported in Geography");
            } else {
                geog = "%1$s";
            }
        }

        return String.format(geog, geomField.getName());
    }

    @Override
    public SQLPart lateralJoinStatement(SQLPart lateralJoinFrom) {


        final CompoundExpression lateralJoin =
                new CompoundExpression();

        lateralJoin.append("LEFT JOIN LATERAL").append(SQL.LEFT_BRACKET).append(SQL.SELECT);
        // X and Y are read after casting back to geometry because ST_X and ST_Y take geometry, not
        // geography.
        lateralJoin.append("ST_Distance(l.geo, ad.geo) as distance," +
                    "ST_X(l.geo::geometry) as bSTX, ST_Y(l.geo::geometry) as bSTY," +
                    "ST_X(ad.geo::geometry) as eSTX, ST_Y(ad.geo::geometry) as eSTY , ad.to_oid as to_oid");

        lateralJoin.append(lateralJoinFrom);

        return lateralJoin;

    }

    @Override
    public SQLPart applyParameters() {

        final List<SQLPart> filters = new ArrayList<>();

        // With one shared source a row would match itself, so pairs with equal ids are excluded.
        if (fnParameters.isSameSource()) {
            filters.add(new Expression("l.from_oid <> ad.to_oid"));
        }

        final SQLPart parameterStatement  = new CompoundExpression();

        if (!filters.isEmpty()) {
            parameterStatement.append(SQL.WHERE);
            parameterStatement.append(CompoundExpression.join(filters, SQL.AND));
        }

        if (fnParameters.getLimit() > 0) {
            // With a positive limit, the <-> operator orders candidates nearest first so LIMIT
            // keeps the closest ones; otherwise no ordering or limit is added.
            parameterStatement.append(SQL.ORDER_BY).append("l.geo <-> ad.geo");
            parameterStatement.append(SQL.LIMIT).append(String.valueOf(fnParameters.getLimit()));
        }

        // Closes the bracket opened by lateralJoinStatement.
        parameterStatement.append(SQL.RIGHT_BRACKET).append("a");

        //all the inner queries with and without filters depends on these
        parameterStatement.append("on distance >= 0");

        // A distance of 0 or less adds no upper bound; limit 3 and distance 500 give ... LIMIT 3 )
        // a on distance >= 0 and distance < 500 where distance is not null.
        if (fnParameters.getDistance() > 0) {
            parameterStatement.append(new CompoundExpression().append("and distance <").
                    append(String.valueOf(fnParameters.getDistance())));
        }

        //drop rows for which the lateral join found no match
        parameterStatement.append("where distance is not null");

        return parameterStatement;
    }
}

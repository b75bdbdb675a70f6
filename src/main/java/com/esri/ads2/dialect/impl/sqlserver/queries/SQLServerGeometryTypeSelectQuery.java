/*
 * Builds a query that samples one row of a geometry column to learn its geometry type and SRID. It
 * also returns the authority name, authority id and well-known text that SQL Server's
 * sys.spatial_reference_systems view holds for that SRID. The catalog field given to the
 * constructor names both the column and its table. The dialect functions are looked up once and
 * reused by the column, from and where clauses.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.ArrayList;
import java.util.List;

public final class SQLServerGeometryTypeSelectQuery extends AbstractSelectQuery {


    /**
     * Alias for the joined spatial reference view; columns() and from() both qualify through it.
     */
    private final String SRS = "srs";
    private final String spatialRefSchema = "sys";
    private final String spatialRefView = "spatial_reference_systems";


    final IFunction st_srid;

    final IFunction st_geometrytype;
    final IFunction st_isvalid;
    final IFunction is_not_null;
    final QualifyUtil qualifyUtil;
    final IFunction neq;
    final ICatalogFieldInfo sourceField;


    public SQLServerGeometryTypeSelectQuery(FunctionDialect dialect, ICatalogFieldInfo sourceField){
        super(dialect);

        st_srid = dialect.getFunction("st_srid");

        st_geometrytype = dialect.getFunction("st_geometrytype");
        st_isvalid = dialect.getFunction("st_isvalid");
        is_not_null = dialect.getFunction(ConditionOperators.IS_NOT_NULL);
        neq = dialect.getFunction(ConditionOperators.NEQ);

        this.sourceField = sourceField;

        qualifyUtil = new QualifyUtil(dialect);
    }


    @Override
    public List<SQLPart> columns() throws ADSInternalException {

        List<SQLPart> columns = new ArrayList<>();

        // type
        SQLPart field = qualifyUtil.catalogColumnName(sourceField);
        // Reports the geometry type only when ST_IsValid gives 1, and the literal invalid
        // otherwise. The field is built through QualifyUtil so it names the catalog column the
        // same way as in from() and where().
        SQLPart caseStmt = new CompoundExpression()
                .append("CASE").append(st_isvalid.translate(field))
                .append("WHEN 1 THEN").append(st_geometrytype.translate(field))
                .append("ELSE 'invalid' END").append(SQL.AS).append("type");
        columns.add(caseStmt);

        // SRID
        columns.add(st_srid.translate(qualifyUtil.catalogColumnName(sourceField))
                .append(SQL.AS)
                .append("srid"));

        // Spatial reference authority and WKT
        columns.add(qualifyUtil.combineWithDots(SRS, "authority_name").append(SQL.AS).append("auth_name"));
        // These read from the joined view and are null when no view row matches the SRID, because
        // the join is a left join.
        columns.add(qualifyUtil.combineWithDots(SRS, "authorized_spatial_reference_id").append(SQL.AS).append("auth_srid"));
        columns.add(qualifyUtil.combineWithDots(SRS, "well_known_text").append(SQL.AS).append("srtext"));

        return columns;
    }

    /**
     * Left-joins the source table to sys.spatial_reference_systems where the column's ST_SRID
     * equals spatial_reference_id, so a row whose SRID is unknown to the view is still returned.
     */
    @Override
    public SQLPart from() throws ADSInternalException {

        // JOIN sys.spatial_reference_systems
        SQLPart from = new CompoundExpression().append(qualifyUtil.fullTable(sourceField))
                .append(SQL.LEFT)
                .append(SQL.JOIN)
                .append(spatialRefSchema + "." + spatialRefView)
                .append(qualifyUtil.qualify(SRS))
                .append(SQL.ON)
                .append(st_srid.translate(qualifyUtil.catalogColumnName(sourceField)))
                .append(SQL.EQUAL).append(qualifyUtil.combineWithDots(SRS, "spatial_reference_id"));

        return from;
    }

    @Override
    public SQLPart where() throws ADSInternalException {
        SQLPart field = qualifyUtil.catalogColumnName(sourceField);
        IFunction eq = dialect.getFunction(ConditionOperators.EQ);

        // Keeps only rows with a non-null geometry, an SRID other than 0 and a shape for which
        // ST_IsValid gives 1, so the sampled row can report a type and SRID.
        SQLPart where = new CompoundExpression()
                .append(is_not_null.translate(field))
                .append(SQL.AND)
                .append(neq.translate(st_srid.translate(field), new Expression("0")))
                .append(SQL.AND)
                .append(eq.translate(st_isvalid.translate(field), new Expression("1")));
        return where;
    }

    /**
     * No having, offset, ordering or grouping applies to this single-row sample.
     */
    @Override
    public SQLPart having() throws ADSInternalException {
        return null;
    }

    @Override
    public SQLPart offset() throws ADSInternalException {
        return null;
    }

    @Override
    public SQLPart limit() throws ADSInternalException {
        // With no ordering, a limit of 1 returns whichever matching row the server reads first.
        return new Expression("1");
    }

    @Override
    public List<SQLPart> orderBys() throws ADSInternalException {
        return null;
    }

    @Override
    public List<SQLPart> groupBys() throws ADSInternalException {
        return null;
    }
}

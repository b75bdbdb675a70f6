/*
 * Builds a one-row query that reports the geometry type of a single column, together with the
 * spatial reference details of that column's SRID. The constructor resolves the dialect functions
 * and the qualifier once, and the columns, from and where methods combine them with the column
 * qualified through QualifyUtil. The source table is left-joined to SYSSPATIAL.spatial_ref_sys
 * under the alias srs on a matching SRID, so a row whose SRID has no entry there still returns,
 * with null reference columns. Rows with a null geometry or an SRID of 0 are filtered out, and the
 * limit is 1. Having, offset, ordering and grouping all return null.
 */
package com.esri.ads2.dialect.impl.teradata.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.ArrayList;
import java.util.List;

public class TeradataGeometryTypeSelectQuery extends AbstractSelectQuery {

  /**
   * Alias for the spatial reference table, used in the join and in every reference column.
   */
  private final String SRS = "srs";

  final IFunction st_srid;
  final IFunction st_geometrytype;
  final IFunction is_not_null;
  final QualifyFunction qualifier ;
  final IFunction neq;
  final CatalogFieldInfo sourceField;
  final QualifyUtil qualifyUtil;

  public TeradataGeometryTypeSelectQuery(FunctionDialect dialect, ICatalogFieldInfo sourceField) {
    super(dialect);
    // The argument must be a CatalogFieldInfo, because from() reads its sqlSchema and sqlTable
    // strings; any other implementation fails with a ClassCastException here.
    this.sourceField = (CatalogFieldInfo) sourceField;
    this.st_srid = dialect.getFunction("st_srid");
    this.st_geometrytype = dialect.getFunction("st_geometrytype");
    this.is_not_null = dialect.getFunction(ConditionOperators.IS_NOT_NULL);
    this.neq = dialect.getFunction(ConditionOperators.NEQ);
    this.qualifier = dialect.getQualifyFunction();
    qualifyUtil = new QualifyUtil(dialect);
  }
  
  @Override
  public List<SQLPart> columns() throws ADSInternalException {

    List<SQLPart> columns = new ArrayList<>();

    // geometry type column
    SQLPart field = qualifyUtil.fullColumn(this.sourceField);
    // The geometry type of the qualified column is returned under the qualified alias type.
    SQLPart caseStmt = new CompoundExpression().append(st_geometrytype.translate(field)).append(SQL.AS).append(qualifier.qualify("type"));
    columns.add(caseStmt);

    // srs SRID column aliased "srid"
    columns.add(qualifier.qualify(SRS).concat(qualifier.qualify("SRID"), SQL.PERIOD).append(SQL.AS).append("srid"));
    // Like SRID, these columns come from the joined srs row and are null when no reference entry
    // matches.
    columns.add(qualifier.qualify(SRS).concat(qualifier.qualify("AUTH_NAME"), SQL.PERIOD).append(SQL.AS).append("auth_name"));
    columns.add(qualifier.qualify(SRS).concat(qualifier.qualify("AUTH_SRID"), SQL.PERIOD).append(SQL.AS).append("auth_srid"));
    columns.add(qualifier.qualify(SRS).concat(qualifier.qualify("SRTEXT"), SQL.PERIOD).append(SQL.AS).append("srtext"));
    
    return columns;
  }

  @Override
  public SQLPart from() throws ADSInternalException {

    // The schema and table are qualified separately and joined with a period, for example schema s
    // and table t give the qualified s followed by a period and the qualified t.
    String schema = this.sourceField.getString("sqlSchema");
    String table = this.sourceField.getString("sqlTable");
    // A LEFT JOIN keeps the geometry row even when st_srid of the column finds no row in
    // spatial_ref_sys.
    SQLPart from = (new CompoundExpression())
        
        .append(new Expression(qualifier.qualify(schema).SQL()).concat(qualifier.qualify(table), SQL.PERIOD))
        .append(SQL.LEFT)
        .append(SQL.JOIN)
        .append("SYSSPATIAL.spatial_ref_sys").append(qualifier.qualify(SRS))
        .append(SQL.ON)
        .append(st_srid.translate(qualifyUtil.fullColumn(this.sourceField)))
        .append(SQL.EQUAL)
        .append(qualifier.qualify("srs").concat(qualifier.qualify("SRID"), SQL.PERIOD));
    
    return from;
  }

  @Override
  public SQLPart where() throws ADSInternalException {
      SQLPart field = qualifyUtil.fullColumn(this.sourceField);
    // Null geometries and rows whose SRID is 0 are skipped before the single row is taken.
    SQLPart where = new CompoundExpression().append(is_not_null.translate(field))
        .append(SQL.AND)
        .append(neq.translate(st_srid.translate(field),new Expression("0")));
    return where;
  }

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
    // Without ordering, which qualifying row fills the single result row is not determined.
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

/*
 * Keeps the registries a dialect fills: plain functions by name, functions per geometry data type,
 * mappings from JDBC column types to field types, and sets of unsupported types. Lookups by data
 * type fall back to the plain registry. toEsriType checks the unsupported sets first, then the
 * entry registered with a type name, then the entry registered by SQL type code alone. The
 * trendline, OLS, regression statistics, histogram bins and centroid factories build a new query
 * with this instance each time; locate, find-nearest and buffer return null.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.advancedCapabilities.IFindNearestParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.advancedCapabilities.IOLSMatricesParameters;
import com.esri.ads.dialect.advancedCapabilities.IRegressionStatsParameters;
import com.esri.ads.dialect.advancedCapabilities.ITrendlineParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.calculation.IOperator;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.Declaration;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.generators.SQLPartListGenerator;
import com.esri.ads2.generators.objectIds.ObjectIdsOrderBy;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.impl.centroid.CentroidQuery;
import com.esri.ads2.queries.impl.histogram.GeneratorBinsQueryBase;
import com.esri.ads2.queries.impl.olsmatrices.OLSMatricesQuery;
import com.esri.ads2.queries.impl.regressionstats.RegressionStatsQuery;
import com.esri.ads2.queries.impl.trendline.TrendlineQuery;
import com.esri.core.geometry.Geometry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Base of every dialect's function set. Function names and data types are matched ignoring case;
 * a later registration replaces an earlier one. The constructor registers column types, then
 * functions.
 */
public abstract class AbstractFunctionDialect implements FunctionDialect {
  /**
   * One key space for operator names, statistic names and free names, so registering "count" and
   * "COUNT" writes the same entry.
   */
  private final Map<String, IFunction> functions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * The outer key is a geometry data type such as "geography"; each inner map is created
   * case-insensitive as well.
   */
  private final Map<String, Map<String, IFunction>> typeFunctions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Maps a JDBC type code to a field type; used only when no entry keyed by type code and name
   * matches.
   */
  private final Map<Integer, esriFieldType> sqlTypes = new HashMap<>();
  // keyed by "sqlType typeName"
  private final Map<String, esriFieldType> namedTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Type names that make toEsriType return null whatever else is registered.
   */
  private final Set<String> unsupportedColumns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * SQL type codes that make toEsriType return null whatever else is registered.
   */
  private final Set<Integer> unsupportedSqlTypes = new HashSet<>();
  /**
   * Null until setQualifyFunction is called.
   */
  private QualifyFunction qualifyFunction;
  private Declaration declaration;

  /**
   * The hooks run from this constructor, before any subclass field initialisers, so they cannot
   * rely on subclass fields having been set.
   */
  protected AbstractFunctionDialect() {
    registerColumnTypes();
    registerFunctions();
  }

  public abstract void registerColumnTypes();

  public abstract void registerFunctions();

  public void setQualifyFunction(QualifyFunction qualifyFunction) {
    this.qualifyFunction = qualifyFunction;
  }

  @Override
  public QualifyFunction getQualifyFunction() {
    return qualifyFunction;
  }

  public void setDeclaration(Declaration declaration) {
    this.declaration = declaration;
  }

  @Override
  public Declaration getDeclaration() {
    return declaration;
  }

  /**
   * An entry by SQL type code alone; toEsriType uses it only when no entry exists for the type
   * code together with the name.
   */
  public void registerColumnType(esriFieldType type, int sqlType) {
    sqlTypes.put(sqlType, type);
  }

  @Override
  public void registerColumnType(esriFieldType type, int colType, String colTypeName) {
    // Key example: Types.BINARY (-2) with "binary" gives "-2 binary", compared ignoring case. A
    // null name gives "-2 null".
    namedTypes.put(colType + " " + colTypeName, type);
  }

  @Override
  public void registerUnsupportedColumn(String colTypeName) {
    // Matched ignoring case against the type name, before any mapping is tried.
    unsupportedColumns.add(colTypeName);
  }

  @Override
  public void registerUnsupportedSqlType(int sqlType) {
    unsupportedSqlTypes.add(sqlType);
  }

  /**
   * Null for unsupported or unknown types. A type registered with its name wins over one
   * registered by SQL type alone, even when it maps to null.
   */
  @Override
  public esriFieldType toEsriType(int sqlType, String typeName) {
    // The null check on typeName comes first because a TreeSet ordered by CASE_INSENSITIVE_ORDER
    // throws NullPointerException on a null lookup.
    if ((typeName != null && unsupportedColumns.contains(typeName)) || unsupportedSqlTypes.contains(sqlType)) {
      return null;
    }
    // A null typeName gives a key such as "12 null".
    String key = sqlType + " " + typeName;
    // Testing with containsKey instead of a null result lets a name entry mapped to null hide the
    // SQL-type entry. For example, (Types.BINARY, "timestamp") can give null even when
    // Types.BINARY on its own maps to a type.
    return namedTypes.containsKey(key) ? namedTypes.get(key) : sqlTypes.get(sqlType);
  }

  @Override
  public void registerFunction(IOperator operator, IFunction function) {
    // Keyed by getName, so an operator and a plain string of the same name, in any case, overwrite
    // each other.
    functions.put(operator.getName(), function);
  }

  @Override
  public void registerFunction(esriStatisticType funct, IFunction function) {
    // Uses the enum name, such as count_distinct, so getFunction("COUNT_DISTINCT") finds it.
    functions.put(funct.name(), function);
  }

  @Override
  public void registerFunction(String name, IFunction function) {
    functions.put(name, function);
  }

  @Override
  public void registerFunction(String dataType, String name, IFunction function) {
    // computeIfAbsent creates the inner map at the first registration for a data type; later
    // registrations add to that map.
    typeFunctions.computeIfAbsent(dataType, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).put(name, function);
  }

  @Override
  public void registerFunction(String dataType, IOperator operator, IFunction function) {
    registerFunction(dataType, operator.getName(), function);
  }

  @Override
  public IFunction getFunction(IOperator operator) {
    return getFunction(operator.getName());
  }

  @Override
  public IFunction getFunction(String functionName) {
    return functions.get(functionName);
  }

  @Override
  public IFunction getFunctionForDataType(IGeometryField geoField, IOperator operator) {
    return getFunctionForDataType(geoField, operator.getName());
  }

  @Override
  public IFunction getFunctionForDataType(IGeometryField geoField, String functionName) {
    // The field info must be an IPropertySet, otherwise a ClassCastException is thrown. A missing
    // "dataType" gives null, which leads to the plain function.
    return getFunctionForDataType(((IPropertySet) geoField.getFieldInfo()).getString("dataType"), functionName);
  }

  /**
   * The entry for the data type, else the plain function of that name.
   */
  @Override
  public IFunction getFunctionForDataType(String geoFieldDataType, String functionName) {
    // Guards against null because the case-insensitive TreeMap would throw on a null key.
    Map<String, IFunction> typed = geoFieldDataType == null ? null : typeFunctions.get(geoFieldDataType);
    IFunction function = typed == null ? null : typed.get(functionName);
    // Example: data type "geography" with name "AND" has no typed entry, so the plain AND function
    // is returned.
    return function != null ? function : getFunction(functionName);
  }

  /**
   * Binds the geometry as a parameter and builds it with ST_GeomFromWKB in the field's srid.
   */
  @Override
  public SQLPart toGeometry(IGeometryField geomField, Geometry geometry) {
    // The geometry is bound through "?" with a StatementParameter rather than written into the
    // SQL. The srid text from the field info goes in as a literal expression.
    String srid = ((IPropertySet) geomField.getFieldInfo()).getString("srid");
    return getFunctionForDataType(geomField, "ST_GeomFromWKB").translate(
        new ValueExpression("?", new StatementParameter(geometry)), new Expression(srid));
  }

  @Override
  public boolean canAvoidOrderBy() {
    // This base never avoids ORDER BY and adds no table hint.
    return false;
  }

  @Override
  public SQLPart generateTableHint(CatalogEntity object, String hintsTable) {
    return null;
  }

  @Override
  public SQLPartListGenerator getObjectIdsOrderBy() {
    return new ObjectIdsOrderBy();
  }

  @Override
  public AbstractSelectQuery getLocateQuery(ILocateParameters locateParameters, IAbstractView source) {
    // Null means this base offers no locate query; find-nearest and buffer below behave the same
    // way.
    return null;
  }

  @Override
  public AbstractSelectQuery getFindNearestQuery(IFindNearestParameters nearestParams, IAbstractView source, IAbstractView nearbyLayer) {
    return null;
  }

  @Override
  public AbstractSelectQuery getBufferQuery(IBufferParameters bufferParams, IAbstractView source) {
    return null;
  }

  @Override
  public AbstractSelectQuery getTrendlineQuery(ITrendlineParameters trendlineParams, IAbstractView source) {
    return new TrendlineQuery(this, trendlineParams, source);
  }

  @Override
  public AbstractSelectQuery getOLSQuery(IOLSMatricesParameters olsParams, IAbstractView source) {
    return new OLSMatricesQuery(this, olsParams, source);
  }

  @Override
  public AbstractSelectQuery getRegressionStatsQuery(IRegressionStatsParameters rsParameters, IAbstractView source) {
    return new RegressionStatsQuery(this, rsParameters, source);
  }

  @Override
  public AbstractSelectQuery getGeneratorBinsQuery(IHistogramParameters histogramParams) {
    return new GeneratorBinsQueryBase(this, histogramParams);
  }

  @Override
  public AbstractSelectQuery getCentroidQuery(ICentroidParameters centroidParams, IAbstractView source) {
    return new CentroidQuery(this, centroidParams, source);
  }

  @Override
  public List<Integer> getLongLatSrids() {
    // A single SRID, 4326. List.of gives an immutable list, so callers cannot add to it.
    return List.of(4326);
  }
}

/*
 * Describes what a database dialect supplies to query generation. It keeps a registry of IFunction
 * translators found by operator, statistic type, name, or geometry data type. It maps SQL type
 * codes to esriFieldType, and it provides identifier qualification and variable declaration. It
 * also builds analytic queries such as time series, box plot, buffer, trendline, and regression.
 * Default methods cover optional features: no literal rewriting, no spatial table hint, and
 * spatial sub-selects enabled and built by SpatialColumnSubSelect, which receives this dialect.
 */
package com.esri.ads.dialect.functions;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.advancedCapabilities.IFindNearestParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.advancedCapabilities.IOLSMatricesParameters;
import com.esri.ads.dialect.advancedCapabilities.IRegressionStatsParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.advancedCapabilities.ITrendlineParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.IOperator;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.generators.SQLPartListGenerator;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.impl.SpatialColumnSubSelect;
import com.esri.core.geometry.Geometry;

import java.util.List;
import java.util.Optional;

public interface FunctionDialect
{
	/**
	 * These three overloads choose a translator by the geometry field's data type as well as by
	 * operator or name. The string overload takes that data type directly.
	 */
	IFunction getFunctionForDataType(IGeometryField geoField, IOperator operator);

	IFunction getFunctionForDataType(IGeometryField geoField, String functionName);

	IFunction getFunctionForDataType(String geoFieldDataType, String functionName);

	QualifyFunction getQualifyFunction();

	Declaration getDeclaration();

	/**
	 * Links an esriFieldType to a column type code and type name. toEsriType performs the reverse
	 * lookup from a reported code and name.
	 */
	void registerColumnType(final esriFieldType type, final int colType, final String colTypeName);

	void registerUnsupportedColumn(String colTypeName);

	void registerUnsupportedSqlType(int sqlType);

	esriFieldType toEsriType(final int sqlType, final String typeName);

	IFunction getFunction(IOperator operator);

	IFunction getFunction(String functionName);

	void registerFunction(IOperator operator, IFunction function);

	/**
	 * An empty result means the literal gets no dialect-specific SQL and is left to the caller's
	 * general handling.
	 */
	default Optional<SQLPart> transformLiteral(ILiteral literal)
	{
		return Optional.empty();
	}

	void registerFunction(esriStatisticType funct, IFunction function);

	void registerFunction(String name, IFunction function);

	/**
	 * These two overloads scope a registration to one geometry data type, matching the
	 * getFunctionForDataType lookups.
	 */
	void registerFunction(String dataType, String name, IFunction function);

	void registerFunction(String dataType, IOperator operator, IFunction function);

	SQLPart toGeometry(IGeometryField geomField, Geometry geometry);

	boolean canAvoidOrderBy();

	/**
	 * When this returns true, getSpatialSubSelect is usable. The default assumes every dialect
	 * supports it unless one overrides this.
	 */
	default boolean supportsSpatialSubSelect()
	{
		return true;
	}

	SQLPart generateTableHint(CatalogEntity object, String hintsTable);

	/**
	 * The default supplies no spatial hint; dialects that need one override this.
	 */
	default Optional<SQLPart> generateSpatialTableHint(IEntity entity, IField geomField)
	{
		return Optional.empty();
	}

	SQLPartListGenerator getObjectIdsOrderBy();

	AbstractSelectQuery getTimeSeriesQuery(ITimeSeriesParameters timeSeriesParameters, IAbstractView source);

	AbstractSelectQuery getBoxPlotQuery(IBoxPlotParameters boxplotParameters, IAbstractView source);

	AbstractSelectQuery getLocateQuery(ILocateParameters locateParameters, IAbstractView source);

	AbstractSelectQuery getFindNearestQuery(IFindNearestParameters nearestParams, IAbstractView source, IAbstractView nearbyLayer);

	AbstractSelectQuery getBufferQuery(IBufferParameters bufferParams, IAbstractView source);

	AbstractSelectQuery getTrendlineQuery(ITrendlineParameters trendlineParams, IAbstractView source);

	AbstractSelectQuery getOLSQuery(IOLSMatricesParameters olsParams, IAbstractView source);

	AbstractSelectQuery getRegressionStatsQuery(IRegressionStatsParameters rsParameters, IAbstractView source);

	AbstractSelectQuery getGeneratorBinsQuery(IHistogramParameters histogramParams);

	AbstractSelectQuery getCentroidQuery(ICentroidParameters centroidParams, IAbstractView source);

	/**
	 * The default wraps the source view in a SpatialColumnSubSelect that uses this dialect for its
	 * SQL.
	 */
	default AbstractSelectQuery getSpatialSubSelect(IView sourceView)
	{
		return new SpatialColumnSubSelect(this, sourceView);
	}

	List<Integer> getLongLatSrids();

}

package com.esri.ads2.utils;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ADSLoggerFactory;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.dialect.results.FrequencyRecord;
import com.esri.ads.dialect.results.StatisticsRecord;
import com.esri.ads.dialect.results.UniqueValueRecord;
import com.esri.ads.logging.Timer;
import com.esri.ads2.CalculatedField;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.logging.MessageCodes;
import com.esri.common.renderer.esriNormalizationType;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromWkb;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for converting result sets into Java objects
 *
 */
public class ResultSetUtil {
    
    private ResultSetUtil() {}

    private static final ADSLogger LOGGER = ADSLoggerFactory.getLogger(ResultSetUtil.class);
    
    private static OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
    /**
     * The WKB import operator is created once and shared by all calls.
     */
    private static OperatorImportFromWkb operatorImport = (OperatorImportFromWkb)
            operatorFactory.getOperator(Operator.Type.ImportFromWkb);

    /**
     * Convert a resultSet into a Java API Count object
     *
     * @param resultSet The result set from the database
     * @return Count Object
     * @throws SQLException
     */
    public static Count buildCount(ResultSet resultSet) throws SQLException {
        Timer timer = new Timer();
        // A single row is expected, so only one row is fetched.
        resultSet.setFetchSize(1);
        if (resultSet.next()) {
            int columnIndex = 1;
            // getInt returns 0 for a SQL NULL count.
            Integer count = resultSet.getInt(columnIndex);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("buildCount - duration {} ms", timer.durationInMillis());
            }
            return new Count(count);
        } else {
            // A count query always yields one row, so an empty result is treated as an error.
            throw new ADSException(MessageCodes.GENERAL_ERROR, "Empty Result Set.");
        }
    }
    
    /**
     * Constructs an object containing count and/or extent.
     *
     * @param resultSet the result set
     * @param featureLayerParameters the query parameters
     * @return the object containing count and/or extent
     * @throws SQLException if the data could not be read from the result set 
     */
    public static CountOrExtent buildCountOrExtent(ResultSet resultSet,
            IFeatureLayerParameters featureLayerParameters) throws SQLException {
        
        Timer timer = new Timer(); // Starts
        
        resultSet.setFetchSize(1);
        
        if (resultSet.next()) {
            
            int columnIndex = 1;
        
            // Count
            Integer count = null;
            if (featureLayerParameters.isReturnCountOnly()) {
                // The count, when requested, comes before the four extent columns, so the extent
                // starts at column 1 or 2.
                count = resultSet.getInt (columnIndex++);
            }

            // Extent
            Envelope extent = null;
            if (featureLayerParameters.isReturnExtentOnly()) {
                Double xmin = resultSet.getDouble(columnIndex++);
                Double ymin = resultSet.getDouble(columnIndex++);
                Double xmax = resultSet.getDouble(columnIndex++);
                Double ymax = resultSet.getDouble(columnIndex);

                // wasNull reflects only the last column read, ymax. Only a NULL there leaves the
                // extent null.
                if (!resultSet.wasNull()) {
                    extent = new Envelope(xmin, ymin, xmax, ymax);
                }
            }
            
            // If neither count nor extent was requested, this stays null and null is returned.
            CountOrExtent countOrExtent = null;
            if (featureLayerParameters.isReturnCountOnly() &&
                featureLayerParameters.isReturnExtentOnly()) {
                countOrExtent = new CountOrExtent(count, extent);
            } else if (featureLayerParameters.isReturnCountOnly()) {
                countOrExtent = new CountOrExtent(count);
            } else if (featureLayerParameters.isReturnExtentOnly()) {
                countOrExtent = new CountOrExtent(extent);
            }
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("buildCountOrExtent - duration {} ms", timer.durationInMillis());
            }
                
            return countOrExtent;

        } else {
            throw new ADSException(MessageCodes.GENERAL_ERROR, "Empty Result Set.");
        }
    }

    /**
     * Convert the ResultSet into an iterator of features.
     *
     * @param iFeatureLayerSupport The DB dialect
     * @param resultSet The ResultSet from the query
     * @param featureLayer The feature layer being queried
     * @param featureLayerParameters An object containing parameters for the call like geometry or whereClause
     * @return Iterator<Feature> The features that were in resultset
     * @throws Exception
     */
    public static Iterator<Feature> toFeatureList(
            IFeatureLayerSupport iFeatureLayerSupport,
            ResultSet resultSet, IFeatureLayer featureLayer, IFeatureLayerParameters featureLayerParameters)
            throws Exception {

        Timer timer = new Timer();

        // Fetch size is only a hint to the driver and does not limit the rows returned.
        resultSet.setFetchSize(100);
        
        List<Feature> featureList = new ArrayList<>();
        IAbstractView view = featureLayer.getView();
        
        while (resultSet.next()) {
            Feature feature = toFeature(iFeatureLayerSupport, resultSet, view, featureLayerParameters);
            featureList.add(feature);
        }
        
        // The whole result set is copied into memory before the iterator is returned, so the
        // caller may close the result set once this method returns.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("toFeatureList - duration {} ms", timer.durationInMillis());
        }

        return featureList.iterator();
    }

    private static Number getNumericValue(ResultSet resultSet, int field, esriFieldType type) throws SQLException {
        switch (type) {
            case esriFieldTypeSmallInteger:
            case esriFieldTypeInteger:
            case esriFieldTypeOID:
                // Integer types are read as long and all other types as double. A SQL NULL comes
                // back as 0 rather than null.
                return resultSet.getLong(field);
            case esriFieldTypeSingle:
            case esriFieldTypeDouble:
            default:
                return resultSet.getDouble(field);
        }
    }

    private static Object getValue(final IFeatureLayerSupport iFeatureLayerSupport, final ResultSet resultSet,
                                   final int field) throws Exception {

        // SQL dialects read the value themselves
        if (iFeatureLayerSupport instanceof AbstractSQLDialect) {
            // SQL dialects read values in their own way, so the zone adjustment below does not
            // apply to them.
            return ((AbstractSQLDialect) iFeatureLayerSupport).getValue(resultSet, field);
        }
        else {
          // Time related values are offset by the default timezone for the query at hand,
          // instead of changing the timezone of the whole JVM.
          Object col = resultSet.getObject(field);
          if (col instanceof java.sql.Date) {
            // Each temporal type is re-read with its own typed getter before the zone offset is
            // applied.
            java.sql.Date d = resultSet.getDate(field);
            return offsetEpoch(d.getTime());
          }
          if (col instanceof java.sql.Time) {
            java.sql.Time t = resultSet.getTime(field);
            return offsetEpoch(t.getTime());
          }
          if (col instanceof java.sql.Timestamp) {
            java.sql.Timestamp ts = resultSet.getTimestamp(field);
            return offsetEpoch(ts.getTime());
          }
          return col;
        }
    }
    
    /**
     * Pass through offset value to avoid timezone information inconsistencies
     *
     * @param orig The original offset value
     * @return The offset corrected value
     */
    public static long  offsetEpoch(final long orig) {    
        // The default zone's offset at that instant is added, daylight saving included. For
        // example, with a zone at UTC+2 the value grows by 7,200,000 ms.
        return orig + TimeZone.getDefault().getOffset(orig);
    }

    /**
     * Convert the result set into an iterator of objectids.
     *
     * @param resultSet The result set of the query
     * @return Iterator<Integer> the object ids from the resultset
     * @throws SQLException
     */
    public static Iterator<Integer> objectIds(ResultSet resultSet) throws SQLException {

        Timer timer = new Timer();

        resultSet.setFetchSize(100);
        List<Integer> list = new ArrayList<Integer>();
        while (resultSet.next()) {
            list.add(resultSet.getInt(1));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("objectIds - duration {} ms", timer.durationInMillis());
        }
        return list.iterator();
    }

    /**
     * Convert resultset into feature object.
     *
     * @param iFeatureLayerSupport The DB dialect
     * @param resultSet The ResultSet from the query
     * @param view The view we queried
     * @param featureLayerParameters An object containing parameters for the call like geometry or whereClause
     * @return Feature
     * @throws Exception
     */
    public static Feature toFeature(IFeatureLayerSupport iFeatureLayerSupport,
            ResultSet resultSet, IAbstractView view, IFeatureLayerParameters featureLayerParameters) throws Exception {
        // Set the attributes
        List<IField> outFields = featureLayerParameters.getOutFields();
        // LinkedHashMap keeps the attributes in out-field order. If two out fields share a name,
        // the later value replaces the earlier one.
        Map<String, Object> attribues = new LinkedHashMap<String, Object>();
        int i;
        // Column i + 1 holds outFields[i], so the select list must follow the out-field order.
        // After the loop, i equals outFields.size() and is used to locate the geometry column.
        for (i = 0; i < outFields.size(); i++) {
            IField iField = outFields.get(i);
            Object value;
            if (iField instanceof CalculatedField) {
                switch (iField.getType()) {
                    case esriFieldTypeSmallInteger:
                    case esriFieldTypeInteger:
                        // A BigDecimal is rounded to a Long, and any other value is read as an
                        // Integer, so this attribute can hold either boxed type. For example, 2.5
                        // becomes 3.
                        if (resultSet.getObject(i + 1) instanceof BigDecimal) {
                            value = Math.round(resultSet.getDouble(i + 1));
                        } else {
                            value = resultSet.getInt(i + 1);
                        }
                        // wasNull refers to the getter just called. Without this check a SQL NULL
                        // would surface as 0 or 0.0.
                        value = resultSet.wasNull() ? null : value;
                        break;
                    case esriFieldTypeDouble:
                        value = resultSet.getDouble(i + 1);
                        value = resultSet.wasNull() ? null : value;
                        break;
                    case esriFieldTypeString:
                        value = resultSet.getString(i + 1);
                        break;
                    default:
                        value = getValue(iFeatureLayerSupport, resultSet, i + 1);
                        break;
                }
            } else {
                value = getValue(iFeatureLayerSupport, resultSet, i + 1);
            }
            attribues.put(iField.getName(), value);
        }

        // Set the geometry
        if ((view.getGeometryField() != null) && (featureLayerParameters.isReturnGeometry())) {
            // The geometry column follows the attribute columns
            byte[] wkb = getGeometry(iFeatureLayerSupport, resultSet, i + 1, view);
            if (wkb != null) {
                // The layer's declared geometry type tells the importer which geometry to build
                // from the bytes.
                String geometryType = view.getGeometryField().getGeometryType().toString();
                Geometry geomBorg =
                        operatorImport.execute(
                                0,
                                WKBType.fromEsriGeometryTypeString(geometryType).getBorgGeometryType(),
                                ByteBuffer.wrap(wkb),
                                null);
                // A NULL geometry column falls through to a feature with attributes only.
                return new Feature(geomBorg, attribues);
            }
        }
        return new Feature(attribues);
    }

    private static byte[] getGeometry(IFeatureLayerSupport dialect, ResultSet resultSet, int field, IAbstractView view) throws Exception {
      if (dialect instanceof AbstractSQLDialect) {
        return ((AbstractSQLDialect) dialect).getGeometry(resultSet, field, view);
      }
      else {
        return resultSet.getBytes(field);
      }

    }

    /**
     * Convert results set to out statistics
     *
     * @param iFeatureLayerSupport The DB dialect
     * @param resultSet The ResultSet from the query
     * @param view The view we queried
     * @param featureLayerParameters An object containing parameters for the call like geometry or whereClause
     * @return Iterator<Feature> The results formatted as features
     * @throws Exception
     */
    public static Iterator<Feature> outStatistics(final IFeatureLayerSupport iFeatureLayerSupport,
            final ResultSet resultSet, final IAbstractView view,
            final IFeatureLayerParameters featureLayerParameters) throws Exception {
        Timer timer = new Timer();

        resultSet.setFetchSize(100);

        JSONArray fields = new JSONArray();
        List<Feature> features = new ArrayList<>();

        // add group by fields to JSON Array
        if (featureLayerParameters.getGroupByForStatistics() != null) {
            // The select list must hold the group-by columns first and then the statistic columns,
            // in the same order as these JSON entries.
            for (String fl: featureLayerParameters.getGroupByForStatistics()) {
                fields.put(
                        new JSONObject().put("name", fl).put("alias", fl).put("type",
                                ViewUtil.getFieldByName(view, fl).getType()));
            }
        }

        // add out statistic fields to JSON Array
        if (featureLayerParameters.getOutStatistics() != null) {
            for (IOutStatistic stat: featureLayerParameters.getOutStatistics()) {
                fields.put(
                        new JSONObject().put("name", stat.getOutStatisticFieldName())
                                .put("alias", stat.getOutStatisticFieldName()));
            }
        }

        // iterate through ResultSet
        while (resultSet.next()) {

            // get results as map
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (int i = 0; i < fields.length(); i++) {
                Object value = getValue(iFeatureLayerSupport, resultSet, i + 1);
                // Attributes are keyed by the alias, which here equals the name. Duplicate names
                // collapse into a single attribute.
                attributes.put(fields.getJSONObject(i).getString("alias"), value);
            }

            // add map to feature object
            features.add(new Feature(attributes));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("outStatistics - duration {} ms", timer.durationInMillis());
        }

        return features.iterator();
    }

    /**
     * Convert result set into a statistics object
     *
     * @param resultSet The ResultSet from the query
     * @return StatisticsRecord
     * @throws SQLException
     */
    public static StatisticsRecord classificationStatistics(ResultSet resultSet) throws SQLException {
        // Only the first row is read. Columns 1 to 5 go to the StatisticsRecord in that order.
        resultSet.setFetchSize(1);
        resultSet.next();
        return new StatisticsRecord(resultSet.getDouble(1), resultSet.getDouble(2),
                resultSet.getDouble(3), resultSet.getDouble(4), resultSet.getDouble(5));
    }

    /**
     * Convert the ResultSet into an iterator of frequency record.
     *
     * @param resultSet The ResultSet from the query
     * @param featureLayer The FL being queried
     * @param classificationParameters Class Break query parameters
     * @return Iterator<FrequencyRecord> the records from the result set
     * @throws SQLException
     */
    public static Iterator<FrequencyRecord> classificationFrequencies(ResultSet resultSet,
            IFeatureLayer featureLayer, IClassificationParameters classificationParameters) throws SQLException {
        Timer timer = new Timer();

        resultSet.setFetchSize(100);

        String normalizationValue = classificationParameters.getClassificationDefinition().getNormalizationTypeValue().name();
        // The normalization constant is mapped across enums by name. valueOf throws
        // IllegalArgumentException if the renderer enum has no constant with that name.
        esriNormalizationType normalizationType = esriNormalizationType.valueOf(normalizationValue);
        IField classificationField = ViewUtil.getFieldByName(featureLayer.getView(),
                classificationParameters.getClassificationDefinition().getClassificationField());
        esriFieldType type = classificationField.getType();
        List<FrequencyRecord> results = new ArrayList<>();

        boolean normByPercTotals = esriNormalizationType.esriNormalizeByPercentOfTotal == normalizationType;

        // UPDATE TYPE var for normalized result
        if (normalizationType != esriNormalizationType.esriNormalizeByNothing) {
            // Any normalization makes the class value fractional, so it is read as a double
            // whatever the field's own type.
            type = esriFieldType.esriFieldTypeDouble;
        }

        while (resultSet.next()) {
            // Column 3 is read only for percent-of-total normalization. Otherwise it is not
            // touched and NaN is stored.
            if (normByPercTotals) {
                results.add(new FrequencyRecord(getNumericValue(resultSet, 1, type),
                        resultSet.getInt(2), resultSet.getDouble(3)));
            } else {
                results.add(new FrequencyRecord(getNumericValue(resultSet, 1, type),
                        resultSet.getInt(2), Double.NaN));
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("classificationFrequencies - duration {} ms", timer.durationInMillis());
        }

        return results.iterator();
    }

    /**
     * Convert the ResultSet into an iterator of unique value records.
     *
     * @param iFeatureLayerSupport The DB dialect
     * @param resultSet The ResultSet from the query
     * @param classifcationParameters Class Break query parameters
     * @return Iterator<UniqueValueRecord> the records from the result set
     * @throws Exception
     */
    public static Iterator<UniqueValueRecord> classificationUniqueValues(
            final IFeatureLayerSupport iFeatureLayerSupport, final ResultSet resultSet,
            final IClassificationParameters classifcationParameters) throws Exception {
        Timer timer = new Timer();

        resultSet.setFetchSize(100);

        List<UniqueValueRecord> result = new ArrayList<>();
        int fieldCount = classifcationParameters.getClassificationDefinition().getUniqueValueFields().size();
        // at most three unique value fields are read
        fieldCount = Math.min(3, fieldCount);

        while (resultSet.next()) {
            Object[] values = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = getValue(iFeatureLayerSupport, resultSet, i + 1);
            }
            // The frequency sits right after the value columns. For example, two unique value
            // fields put the frequency in column 3.
            int frequency = resultSet.getInt(fieldCount + 1);
            result.add(new UniqueValueRecord(frequency, values));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("classificationUniqueValues - duration {} ms", timer.durationInMillis());
        }

        return result.iterator();
    }

    /**
     * Convert result set into iterator of feature bins.
     *
     * @param resultSet The ResultSet from the query
     * @param parameters Summary bins parameters
     * @return Iterator<Feature> The features from the result set
     * @throws Exception
     */
    public static Iterator<Feature> toBinsList(ResultSet resultSet, ISummaryBinsParameters parameters)
            throws Exception {
        Timer timer = new Timer();

        resultSet.setFetchSize(100);

        ResultSetMetaData md = resultSet.getMetaData();
        List<Feature> featureList = new ArrayList<>();

        while (resultSet.next()) {
            Feature feature = toBin(resultSet, md, parameters.getBoxSize());
            featureList.add(feature);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("toBinsList - duration {} ms", timer.durationInMillis());
        }

        return featureList.iterator();
    }

    private static Feature toBin(ResultSet resultSet, ResultSetMetaData md, Double boxSize) throws SQLException {
        // Set the attributes
        Map<String, Object> attributes = new LinkedHashMap<>();

        int idx = 0;
        // Java evaluates arguments left to right, so ++idx runs before getInt(idx). Both the
        // column name and the value therefore come from column 1.
        attributes.put(md.getColumnName(++idx), resultSet.getInt(idx));
        Double x = resultSet.getDouble("gridX");
        attributes.put("gridX", x);
        Double y = resultSet.getDouble("gridY");
        attributes.put("gridY", y);

        // Columns 2 and 3 are taken to be gridX and gridY, so any extra columns start at 4 and are
        // copied as-is.
        for (int col = 4; col <= md.getColumnCount(); col++) {
            attributes.put(md.getColumnName(col), resultSet.getObject(col));
        }

        // Set the geometry as an envelope
        Double xMin = x * boxSize;
        Double yMin = y * boxSize;
        Double xMax = (x + 1) * boxSize;
        Double yMax = (y + 1) * boxSize;
        // Locale.ROOT makes %f always write a '.' decimal point, so the WKT still parses under
        // locales that use a comma. %f also rounds coordinates to six decimals.
        Geometry geometry = GeometryEngine.geometryFromWkt(
                String.format(Locale.ROOT, "polygon((%f %f, %f %f, %f %f, %f %f, %f %f))", xMin, yMin,
                        xMax, yMin, xMax, yMax, xMin, yMax, xMin, yMin), 0, Geometry.Type.Polygon);

        return new Feature(geometry, attributes);
    }

}

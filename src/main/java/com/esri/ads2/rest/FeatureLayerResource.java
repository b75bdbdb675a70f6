package com.esri.ads2.rest;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ADSLoggerFactory;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.logging.Timer;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.FeatureLayerInfoFactory;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.InsightsParameterBuilder;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.arcgis.SummaryBinsParameters;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.RendererResultProvider;
import com.esri.ads2.utils.ResultJsonUtil;
import com.esri.common.renderer.RendererUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves the REST operations for one feature layer. Each operation gets its own dialect support
 * from the registry and closes it before returning, so no connection outlives a call.
 */
public final class FeatureLayerResource {

    // -- Private members - Fields -------------------------------------------------------------
    private static final ADSLogger LOGGER = ADSLoggerFactory.getLogger(FeatureLayerResource.class);
    private static final DialectRegistry registry = DialectRegistry.getInstance();
    private final FeatureLayerInfo featureLayer;

    // -- Construction/Destruction -------------------------------------------------------------
    /**
     * Creates a new feature layer resource without a feature layer. Deprecated. Use
     * FeatureLayerResource(FeatureLayerInfo) instead.
     */
    @Deprecated
    public FeatureLayerResource() {
        // The field is final, so an object built this way keeps a null layer for its whole life;
        // the instance operations all pass this field on.
        featureLayer = null;
    }

    /**
     * Creates a new feature layer resource.
     *
     * @param featureLayer the feature layer
     */
    public FeatureLayerResource(FeatureLayerInfo featureLayer) {
        this.featureLayer = featureLayer;
    }

    /**
     * Creates a new FeatureLayerInfo from a given feature service JSON
     * representation. Deprecated. Use
     * createFeatureLayerInfo(RelationalCatalogInfo, JSONObject) instead.
     *
     * @param relationalCatalogInfo the relational catalog information
     * @param featureServiceJson the JSON representation of a feature service
     * @return an initialized FeatureLayerInfo, or null if no relational catalog support is available
     * @throws java.lang.Exception if there is an error
     */
    @Deprecated
    public static FeatureLayerInfo createFeatureLayerInfo(Object relationalCatalogInfo, JSONObject featureServiceJson) throws Exception {
        try {
            // A value that is not a RelationalCatalogInfo fails here with ClassCastException,
            // which is not caught and reaches the caller unwrapped.
            return createFeatureLayerInfo((RelationalCatalogInfo) relationalCatalogInfo, featureServiceJson);
        } catch (ADSException E) {
            throw handleADSExceptionForTenFiveONe(E);
        }
    }

    /**
     * Creates a new FeatureLayerInfo from a given feature service JSON
     * representation.
     *
     * @param relationalCatalogInfo the relational catalog information
     * @param featureServiceJson the JSON representation of a feature service
     * @return an initialized FeatureLayerInfo, or null if no relational catalog support is available
     * @throws java.lang.Exception if there is an error
     */
    public static FeatureLayerInfo createFeatureLayerInfo(RelationalCatalogInfo relationalCatalogInfo,
            JSONObject featureServiceJson) throws Exception {

        IRelationalCatalogSupport rcSupport = registry.getIRelationalCatalogSupport(relationalCatalogInfo);
        // Try-with-resources skips close on a null resource, so a missing catalog support returns
        // null instead of throwing.
        try (IRelationalCatalogSupport ignored = rcSupport) {
            return rcSupport == null ? null : FeatureLayerInfoFactory.create(featureServiceJson, rcSupport, relationalCatalogInfo);
        } 
    }

    /**
     * Handles an ADSException and attempts to increase compatibility with the
     * 10.5.1 behavior.
     *
     * @param E the ADSException instance (required)
     * @return RuntimeException instance
     */
    private static RuntimeException handleADSExceptionForTenFiveONe(final ADSException E) {
        final ADSLogCode errorCode = E.getLogCode();
        final ADSLogCode.ServiceLogability serviceLogability = errorCode.appliesToService();
        // Only codes that apply to ALL or FL_ONLY services are rethrown as the ADSException
        // itself; any other code is wrapped in a RuntimeException. The deprecated static entry
        // points rely on this split.
        return (serviceLogability == ADSLogCode.ServiceLogability.ALL || serviceLogability == ADSLogCode.ServiceLogability.FL_ONLY) ? E : new RuntimeException(E);
    }

    /**
     * Gets an instance of FeatureLayerParameterBuilder.
     *
     * @param queryMode the query mode
     * @param featureLayerInfo the feature layer information
     * @return initialized FeatureLayerParameterBuilder instance
     */
    private static FeatureLayerParameterBuilder getParameterBulder(String queryMode, FeatureLayerInfo featureLayerInfo) {
        // The constant comes first in equals, so a missing queryMode (null) selects the plain
        // builder without a NullPointerException.
        return "INSIGHTS".equals(queryMode) ? new InsightsParameterBuilder(featureLayerInfo) : new FeatureLayerParameterBuilder(featureLayerInfo);
    }

    /**
     * Queries a feature layer. Deprecated. Use query(Map) instead.
     *
     * @param featureLayer to query
     * @param params parameters for query
     * @return JSON response to query
     * @throws java.lang.Exception if there is an error
     */
    @Deprecated
    public static JSONObject query(Object featureLayer, HashMap<String, String> params) throws Exception {
        try {
            return new FeatureLayerResource((FeatureLayerInfo) featureLayer).query(params);
        } catch (ADSException ex) {
            throw handleADSExceptionForTenFiveONe(ex);
        }
    }

    /**
     * Gets a bins query. Deprecated. Use bins(Map) instead.
     *
     * @param featureLayer to query
     * @param params parameters for query
     * @return JSON response to query
     * @throws java.lang.Exception if there is an error
     */
    @Deprecated
    public static JSONObject bins(Object featureLayer, HashMap<String, String> params) throws Exception {
        try {
            return new FeatureLayerResource((FeatureLayerInfo) featureLayer).bins(params);
        } catch (ADSException ex) {
            throw handleADSExceptionForTenFiveONe(ex);
        }
    }

    /**
     * Generates a renderer for a query. Deprecated. Use
     * generateRenderer(Map) instead.
     *
     * @param featureLayer to query
     * @param params parameters for query
     * @return JSON response to query
     * @throws java.lang.Exception if there is an error
     */
    @Deprecated
    public static JSONObject generateRenderer(Object featureLayer, HashMap<String, String> params) throws Exception {
        try {
            return new FeatureLayerResource((FeatureLayerInfo) featureLayer).generateRenderer(params);
        } catch (ADSException ex) {
            throw handleADSExceptionForTenFiveONe(ex);
        }
    }

    /**
     * Returns a representation of a Feature to the client.
     * 
     * @param featureLayer to query
     * @param params        the parameter map
     * @return              JSONObject containing the full representation of the Feature
     * @throws java.lang.Exception if there is an error
     */
    @Deprecated
    public static JSONObject feature(Object featureLayer, HashMap<String, String> params) throws Exception {
        try {
            return new FeatureLayerResource((FeatureLayerInfo) featureLayer).feature(params);
        } catch (ADSException ex) {
            throw handleADSExceptionForTenFiveONe(ex);
        }
    }

    /**
     * Describes the composition and characteristics of this service resource as a whole, including available operations and supported extensions.
     * 
     * @param featureLayer to query
     * @param params        the parameter map
     * @return              JSONObject containing the full representation of the feature layer
     * @throws java.lang.Exception if there is an error
     */
    @Deprecated
    public static JSONObject describeService(Object featureLayer, HashMap<String, String> params) throws Exception {
        try {
            return new FeatureLayerResource((FeatureLayerInfo) featureLayer).describeService(params);
        } catch (ADSException ex) {
            throw handleADSExceptionForTenFiveONe(ex);
        }
    }
    
    /**
     * Represents the composition and characteristics of this service resource as a whole, including available 
     * operations and supported extensions.
     * 
     * @param qParams       The parameter map
     * @return              JSONObject containing the full representation of the feature layer
     * @throws java.lang.Exception  if there is an error
     */
     public JSONObject describeService(Map<String, String> qParams) throws Exception {
        
        // extensionName is null when the request does not name one.
        final FeatureServiceJSONSerializer serializer = new FeatureServiceJSONSerializer(this.featureLayer, qParams.get("extensionName"));
        return serializer.toJSON();   
    }

    /**
     * Queries a feature layer.
     *
     * @param qParams the parameter map
     * @return JSONObject containing response to query
     * @throws java.lang.Exception if there is an error
     */
    public JSONObject query(Map<String, String> qParams) throws Exception {
        // The timer is never reset, so the "query total" entry includes the parameter-building
        // time logged earlier.
        final Timer timer = new Timer();

        final FeatureLayerParameterBuilder builder = getParameterBulder(qParams.getOrDefault("queryMode", null), this.featureLayer);

        final IFeatureLayerParameters parameters = builder
                .setWhere(qParams.get("where"))
                .setObjectIds(qParams.get("objectIds"))
                .setTime(qParams.get("time"))
                .setGeometryFilter(qParams.get("geometry"), qParams.get("geometryType"), qParams.get("inSR"))
                .setReturnGeometry(qParams.get("returnGeometry"))
                .setOutFields(qParams.get("outFields"))
                .setSpatialRel(qParams.get("spatialRel"))
                .setMaxAllowableOffset(qParams.get("maxAllowableOffset"))
                .setGeometryPrecision(qParams.get("geometryPrecision"))
                .setOutSR(qParams.get("outSR"))
                .setReturnDistinctValues(qParams.get("returnDistinctValues"))
                .setReturnIdsOnly(qParams.get("returnIdsOnly"))
                .setReturnCountOnly(qParams.get("returnCountOnly"))
                .setReturnExtentOnly(qParams.get("returnExtentOnly"))
                .setOrderByFields(qParams.get("orderByFields"))
                .setGroupByForStatistics(qParams.get("groupByFieldsForStatistics"))
                .setOutStatistics(qParams.get("outStatistics"))
                .setResultOffset(qParams.get("resultOffset"))
                .setResultRecordCount(qParams.get("resultRecordCount"))
                .build();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parameters - duration {} ms", timer.durationInMillis());
        }

        JSONObject result = null;
        // A count only goes to countOnly when distinct values are also requested. A plain count,
        // or any extent request, falls through to countOrExtent below.
        if (!parameters.isReturnExtentOnly() && parameters.isReturnCountOnly() && parameters.isReturnDistinctValues()) {
            final ICountParameters countParameters = builder.buildCountParameters();
            result = countOnly(countParameters);
        }
        else if (!parameters.isReturnExtentOnly() && !parameters.isReturnCountOnly()) {
            // Precedence is ids, then statistics, then distinct, then a plain feature query. For
            // example, returnIdsOnly=true with outStatistics set returns only ids.
            if (parameters.isReturnIdsOnly())
                result = objectIds(parameters);
            else if (parameters.getOutStatistics() != null && !parameters.getOutStatistics().isEmpty())
                result = outStatistics(parameters);
            else if (parameters.isReturnDistinctValues()) {
                // Distinct values with returnGeometry=true set no result, so the request ends in
                // the UnsupportedOperationException below.
                if (!parameters.isReturnGeometry())
                    result = queryDistinct(parameters);
            }
            else
                result = query(parameters);
        }
        else
            result = countOrExtent(parameters);

        // Reached only through the distinct-with-geometry path, since every other branch assigns a
        // result.
        if (result == null)
            throw new UnsupportedOperationException();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("query total - duration {} ms", timer.durationInMillis());
        }

        return result;
    }

    /**
     * Generates summary bins for a feature layer.
     *
     * @param qParams the parameter map
     * @return JSONObject containing response to query
     * @throws java.lang.Exception if there is an error
     */
    public JSONObject bins(Map<String, String> qParams) throws Exception {
        final Timer timer = new Timer();

        // This builder only carries outSR, which shapes the JSON output; the bins themselves are
        // driven by the SummaryBinsParameters below.
        final FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(this.featureLayer);

        // outSR goes into both parameter sets, so the generated bins and the serialized output use
        // the same reference.
        final ISummaryBinsParameters parameters = new SummaryBinsParameters()
                .setWhere(qParams.get("where"))
                .setGeometry(qParams.get("geometry"))
                .setGeometryType(qParams.get("geometryType"))
                .setInSR(qParams.get("inSR"))
                .setSpatialRel(qParams.get("spatialRel"))
                .setOutSR(qParams.get("outSR"))
                .setOutStatistics(qParams.get("outStatistics"))
                .setBoxSize(qParams.get("boxSize"));

        final IFeatureLayerParameters flparameters = builder
                .setOutSR(qParams.get("outSR"))
                .build();

        // The feature iterator is turned into JSON inside this block. Converting it after the
        // support is closed would read from a closed source.
        try (final IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {

            Iterator<Feature> featureList = flSupport.generateBins(this.featureLayer, parameters);

            final JSONObject result = ResultJsonUtil.binsQueryToFeatureSet(featureList, this.featureLayer, flparameters);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("bins - duration {} ms", timer.durationInMillis());
            }

            return result;
        } 
    }

    public JSONObject generateRenderer(Map<String, String> qParams) throws Exception {
        final Timer timer = new Timer();

        // Chooses the same builders as getParameterBulder, keyed on queryMode "INSIGHTS".
        final FeatureLayerParameterBuilder builder = qParams.containsKey("queryMode") && qParams.get("queryMode").equals("INSIGHTS")
                ? new InsightsParameterBuilder(this.featureLayer)
                : new FeatureLayerParameterBuilder(this.featureLayer);

        // Building happens outside the try below, so errors here reach the caller without the
        // ADSInternalException wrapping.
        final IFeatureLayerParameters parameters = builder
                .setClassificationDefinition(qParams.get("classificationDef"))
                .setWhere(qParams.get("where"))
                .build();

        // Failures while getting the support, the cast to IClassificationParameters and renderer
        // generation are all caught below.
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {
            final RendererUtil rutil = new RendererUtil();
            // The cast requires the built parameters to implement IClassificationParameters; if
            // they do not, the ClassCastException is wrapped below like any other error.
            RendererResultProvider rp = new RendererResultProvider(
                    flSupport,
                    (IClassificationParameters) parameters,
                    this.featureLayer);
            JSONObject retVal = rutil.generateRenderer(rp, qParams.get("classificationDef"));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("generateRenderer - duration {} ms", timer.durationInMillis());
            }

            return retVal;

        } catch (Exception e) {
            // Every exception is reported as GENERAL_ERROR, so the original ADSLogCode is only
            // kept as the cause.
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e, "");
        }
    }

    /**
     * Returns a representation of a Feature to the client.
     * 
     * @param qparams       the parameter map
     * @return              JSONObject containing the full representation of the Feature
     * @throws java.lang.Exception if there is an error
     */

    public JSONObject feature(Map<String, String> qparams) throws Exception {
        
        // parseBoolean yields false for a missing or non-"true" value, so HTML output is opt-in.
        boolean asHtml = Boolean.parseBoolean(qparams.get("asHTML"));
        // A missing or non-numeric featureId throws NumberFormatException before any support is
        // opened.
        long id = Long.parseLong(qparams.get("featureId"));
        
        // The popup-type check comes before the support is obtained, so an unsupported HTML
        // request returns an empty object without a dialect call.
        if (asHtml && !"esriServerHTMLPopupTypeAsHTMLText".equals(this.featureLayer.getHtmlPopupType())){
            // HTML popups are only supported for the esriServerHTMLPopupTypeAsHTMLText popup type.
            return new JSONObject();        // Return an empty object
        }
        
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {
            final Feature feature = flSupport.feature(this.featureLayer, id);
            return ResultJsonUtil.featureAsJSON(feature, this.featureLayer, asHtml, this.featureLayer.getDisplayFieldName(), id);
        }
    }
    
    private JSONObject query(IFeatureLayerParameters parameters) throws Exception {
        // The query, query-distinct, object-id, statistics, count-or-extent and count helpers all
        // follow the same pattern. Each opens its support per call and builds the JSON before the
        // support closes.
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {
            Iterator<Feature> featureList = flSupport.query(this.featureLayer, parameters);
            return ResultJsonUtil.queryToFeatureSet(featureList, this.featureLayer, parameters);
        } 
    }

    private JSONObject queryDistinct(IFeatureLayerParameters parameters) throws Exception {
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {
            Iterator<Feature> featureList = flSupport.queryDistinct(this.featureLayer, parameters);
            return ResultJsonUtil.queryToFeatureSet(featureList, this.featureLayer, parameters);
        } 
    }

    private JSONObject objectIds(IFeatureLayerParameters parameters) throws Exception {
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {
            Iterator<Integer> objectIds = flSupport.objectIds(this.featureLayer, parameters);
            // Ids are keyed by the view's OID field name, not by a name taken from the request.
            return ResultJsonUtil.objectIds(objectIds, this.featureLayer.getView().getOIDFieldName());
        } 
    }

    private JSONObject outStatistics(IFeatureLayerParameters parameters) throws Exception {
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {
            Iterator<Feature> features = flSupport.outStatistics(this.featureLayer, parameters);
            return ResultJsonUtil.outStatisticsAsJSON(features, parameters, this.featureLayer);
        } 
    }

    private JSONObject countOrExtent(IFeatureLayerParameters parameters) throws Exception {
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {
            CountOrExtent countOrExtent = flSupport.countOrExtent(this.featureLayer, parameters);
            return ResultJsonUtil.countOrExtent(countOrExtent, this.featureLayer, parameters);
        } 
    }

    private JSONObject countOnly(ICountParameters parameters) throws Exception {
        try (IFeatureLayerSupport flSupport = registry.getIFeatureLayerSupport(this.featureLayer)) {
            Count count = flSupport.countOnly(this.featureLayer, parameters);
            return ResultJsonUtil.countOnly(count);
        } 
    }
}

/*
 * Turns request-style query parameters, mostly strings, into the feature layer query parameters
 * and count parameters for one view or feature layer. Setters parse and check each value against
 * the view's fields, and reject or filter out fields that a FeatureLayerInfo marks hidden.
 * Order-by and out-statistics text is kept raw until build(), which first turns the statistics
 * into objects so order-by entries can refer to their output names. build() then fills a
 * FeatureLayerParameters, and in a fixed sequence projects the geometry, picks output fields, caps
 * the record count and adds display-field or classification limits. The builder keeps its state
 * after build(), so later setter calls change what the next build() returns.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriOrderByDirection;
import com.esri.ads.dialect.featurelayer.esriQueryMode;
import com.esri.ads.util.ADSUtil;
import com.esri.ads.util.JSONUtil;
import com.esri.ads.util.WebUtil;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.OrderBy;
import com.esri.ads2.dialect.OutStatistic;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable builder; each public setter returns this so calls can be chained, and blank string
 * arguments leave the current value untouched.
 */
public class FeatureLayerParameterBuilder {

  /**
   * Source of field definitions and of the geometry field's spatial reference; never null after
   * construction.
   */
  private IAbstractView view; 
  /**
   * Only set by the feature-layer constructor; when null, no field is hidden and the record-count,
   * table and display-field rules in build() are skipped.
   */
  private IFeatureLayer featureLayer;
  /**
   * The parameters object under construction; only valid during and after build(), since the
   * private set* steps write into it.
   */
  private FeatureLayerParameters flp;
  private ICondition where;
  private final List<Long> objectIds = new ArrayList<>();
  private List<String> rawOutFields = new ArrayList<>();
  private SpatialReference inSR;
  private Geometry geometry;
  private String geometryType;
  private String spatialRel;
  private Boolean returnGeometry = true;
  private Boolean returnIdsOnly = false;
  private Boolean returnExtentOnly = false;
  private Boolean returnDistinctValues = false;
  private Boolean returnCountOnly = false;
  private Integer resultOffset;
  private Integer resultRecordCount;
  private Integer geometryPrecision;
  private List<String> groupByForStatistics = new ArrayList<>();
  private List<IOutStatistic> outStatistics = new ArrayList<>();
  private Double maxAllowableOffset;
  private SpatialReference outSR;
  /**
   * setTime appends to this list, while setTimeFilter replaces its contents; entries may be null
   * for an open time bound.
   */
  private List<Timestamp> timeFilter = new ArrayList<>();
  private IClassificationDefinition classificationDefinition;

  /**
   * Raw comma-separated order-by text, parsed in build() only after the out statistics exist, so
   * entries can name an outStatisticFieldName.
   */
  private String strOrderBy;
  /**
   * Raw JSON array of out statistics; addOutStatistic rewrites it by appending to the parsed
   * array.
   */
  private String strOutStats;
  
  protected esriQueryMode queryMode = esriQueryMode.ARCGISSERVER;

  /**
   * Output spatial reference defaults to the view's geometry field reference; a later setOutSR
   * call overrides it.
   */
  public FeatureLayerParameterBuilder(IAbstractView view) {
    this.view = Objects.requireNonNull(view);
    if(view.getGeometryField() != null) {
      outSR = view.getGeometryField().getSpatialReference();
    }
  }

  /**
   * Delegates to the view constructor first, so outSR is seeded from the layer's view before
   * featureLayer is set.
   */
  public FeatureLayerParameterBuilder(IFeatureLayer featureLayer) {
    this(featureLayer.getView());
    this.featureLayer = featureLayer;
  }

  /**
   * Reuses the current filters and out fields but builds no statistics or order-by; it also
   * validates out fields, so an unknown or hidden field name throws here too.
   */
  public ICountParameters buildCountParameters() {
    return new CountParameters(where, objectIds, timeFilter, geometry, geometryType, spatialRel, inSR, buildOutFields(), returnDistinctValues);
  }
 
  /**
   * Statistics must be built before order-by because buildOrderByFields falls back to looking up
   * out-statistic names in outStatistics.
   */
  public IFeatureLayerParameters build() {
    outStatistics = buildOutStatistics();
    List<IOrderBy> orderByFields = buildOrderByFields();
      
    flp = new FeatureLayerParameters()
      .setWhere(where)
      .setSpatialRel(spatialRel)
      .setObjectIds(objectIds)
      .setInSR(inSR)
      .setReturnGeometry(returnGeometry)
      .setMaxAllowableOffset(maxAllowableOffset)
      .setGeometryPrecision(geometryPrecision)
      .setOutSR(outSR)
      .setReturnDistinctValues(returnDistinctValues)
      .setReturnIdsOnly(returnIdsOnly)
      .setReturnExtentOnly(returnExtentOnly)
      .setReturnCountOnly(returnCountOnly)
      .setOrderByFields(orderByFields)
      .setGroupByForStatistics(groupByForStatistics)
      .setOutStatistics(outStatistics)
      .setResultOffset(resultOffset)
      .setResultRecordCount(resultRecordCount)
      .setTime(timeFilter)
      .setClassificationDefinition(classificationDefinition)
      .setGeometryType(geometryType)
      .setQueryMode(queryMode);
    
    // These steps overwrite values set above, so their order matters: out fields first, then
    // record count, then the display-field rule, which may replace the out fields chosen by
    // setOutputFields.
    setGeometry();
    setOutputFields();
    setResultRecordCount();
    setValidateOutputFields();
          
    // Tables carry no geometry, so geometry is turned off regardless of what the caller asked for.
    if (featureLayer != null && "Table".equals(((FeatureLayerInfo)featureLayer).getServiceType()))
        flp.setReturnGeometry(false);
    
    // Runs after the table check and restores the caller's returnGeometry for advanced views, so
    // an advanced view over a table can still return geometry.
    if (featureLayer != null && (featureLayer.getView() instanceof IAdvancedView))
        flp.setReturnGeometry(returnGeometry);
    
    return flp;
  }

  private boolean isOutStatsisticsEmpty() {
      return (outStatistics == null || outStatistics.isEmpty());
  }
  
  /**
   * Reprojects the filter geometry from inSR into the geometry field's reference, so the filter
   * matches the stored data; with no geometry field a filter cannot be applied and the build
   * fails.
   */
  private void setGeometry() {
    if (geometry != null) {
        if(this.view.getGeometryField() == null) {
          throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find geometry field in view.");
        }
      
        flp.setGeometry(GeometryEngine.project(geometry, inSR, this.view.getGeometryField().getSpatialReference()));    
    }
  }
  
  /**
   * Statistics queries return computed columns, so plain out fields are cleared whenever any out
   * statistic is present.
   */
  private void setOutputFields() {
    if (!isOutStatsisticsEmpty()) {
        flp.setOutFields(new ArrayList<>());
    } else {
        flp.setOutFields(buildOutFields());
    }
  }
  
   /**
    * With no classification definition and no requested out fields, the layer's display field is
    * used; if there is none the query must be a statistics, count, ids or extent query, otherwise
    * it is rejected. With a classification definition the layer's unique-value and sample-size
    * limits are passed on instead.
    */
   private void setValidateOutputFields() {
    if (classificationDefinition == null) {   
        if (rawOutFields.isEmpty() && featureLayer != null && featureLayer instanceof FeatureLayerInfo) {

            String displayFieldName = ((FeatureLayerInfo) featureLayer).getDisplayFieldName();
            if (WebUtil.isBlank(displayFieldName) && isOutStatsisticsEmpty() && !returnCountOnly && !returnIdsOnly && !returnExtentOnly) {
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR);
            }else {
               // rawOutFields is empty on this path, so this list holds only the display field
               // when one is named; it also replaces the empty list that setOutputFields set for
               // statistics queries.
               List<IField> outFields = buildOutFields();
               if (displayFieldName != null) {
                   outFields.add(ViewUtil.getFieldByName(view.getFields(), displayFieldName));
               }
               flp.setOutFields(outFields);
            
            }
        }
    }else if (featureLayer != null) {
          int maxUniqueValues = ((FeatureLayerInfo)featureLayer).getMaxUniqueValues();
          int maxSampleSize = ((FeatureLayerInfo)featureLayer).getMaxSampleSize();
          flp.setMaxUniqueValues(maxUniqueValues);
          flp.setMaxSampleSize(maxSampleSize);
    }  
   }

  /**
   * Caps page size to the layer's maximum. Example with maxRecordCount 1000: a request for 50
   * becomes 51, a request for 5000 or none becomes 1001, and -1 skips the cap. Ids-only queries
   * keep the value copied in build().
   */
  private void setResultRecordCount() {

    if (featureLayer != null){
      if (resultRecordCount == null || resultRecordCount != -1) {
          int maxRecordCount = view != null ? featureLayer.getMaxRecordCount() : 2000;
          if (!returnIdsOnly) {
            if (resultRecordCount != null && resultRecordCount > 0 && resultRecordCount < maxRecordCount) {
                flp.setResultRecordCount(resultRecordCount + 1); //magic + 1 dont change!
            } else {
                flp.setResultRecordCount(maxRecordCount + 1); //magic + 1 dont change!
            }
          }
      }
    }

    // Ungrouped statistics produce a single summary row, so the limit is turned off with -1,
    // overriding the cap above.
    if (!isOutStatsisticsEmpty() && groupByForStatistics.isEmpty()) { 
        flp.setResultRecordCount(-1);
    }
  }

  /**
   * Checks that a geometry string matches its declared type before parsing. JSON input counts keys
   * other than spatialReference, so {"x":1,"y":2} is a point; comma text counts values, so
   * "1,2,3,4" is an envelope.
   */
  private void validateGeometryTypeSynced(String geometry, String geometryType) {
    int numberCoords = 0;
    JSONObject geometryJSON = null;

    try {
      geometryJSON = new JSONObject(geometry);
      geometryJSON.remove("spatialReference");
      numberCoords = geometryJSON.keySet().size();
    } catch (JSONException ex) {
      // Comma text never has rings, paths or points, so polygon, polyline and multipoint types are
      // only accepted as JSON.
      geometryJSON = new JSONObject();
      String[] coords = geometry.split(",");
      numberCoords = coords.length;
    }

    if ("esriGeometryEnvelope".equals(geometryType) && numberCoords != 4) {
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Geometry is not an evelope.");
    }
    if ("esriGeometryPoint".equals(geometryType) && numberCoords != 2) {
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Geometry is not a point.");
    }
    if ("esriGeometryPolygon".equals(geometryType) && !geometryJSON.has("rings")) {
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Geometry is not a polygon.");
    }
    if ("esriGeometryPolyline".equals(geometryType) && !geometryJSON.has("paths")) {
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Geometry is not a polyline.");
    }
    if ("esriGeometryMultipoint".equals(geometryType) && !geometryJSON.has("points")) {
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Geometry is not a multipoint.");
    }
   }

  /**
   * Returns geometry JSON with a spatialReference set. An embedded reference wins over inSr, with
   * wkt first, then latestWkid, then wkid. Comma text becomes {x,y} for two values or
   * {xmin,ymin,xmax,ymax} for four, as in "0,0,10,10"; any other count throws.
   */
  JSONObject populateGeometry(SpatialReference inSr , String geometry) {
    JSONObject geometryJSON = null;
    SpatialReference inSpRef = inSr;
    
    try {
        geometryJSON = new JSONObject(geometry);
        if (geometryJSON.has("spatialReference") && !geometryJSON.get("spatialReference").equals(JSONObject.NULL)){
            JSONObject geomSpRef = geometryJSON.getJSONObject("spatialReference");
            if (geomSpRef.has("wkt") && !geomSpRef.isNull("wkt"))
                inSpRef = SpatialReference.create(geomSpRef.getString("wkt"));
            else if(geomSpRef.has("latestWkid") && !geomSpRef.isNull("latestWkid"))
                inSpRef = getInSpatialReference(geomSpRef);
            else inSpRef = SpatialReference.create(geomSpRef.getInt("wkid"));
        }
    } catch (JSONException ex) {
        geometryJSON = new JSONObject();
        String[] coords = geometry.split(",");
        if (coords.length == 2) {
            // Double.valueOf throws NumberFormatException on non-numeric parts, which is not
            // wrapped in ADSInternalException.
            geometryJSON.put("x", Double.valueOf(coords[0]));
            geometryJSON.put("y", Double.valueOf(coords[1]));
        } else if (coords.length == 4) {
            Double[] coordsDouble = {
                Double.valueOf(coords[0]),
                Double.valueOf(coords[1]),
                Double.valueOf(coords[2]),
                Double.valueOf(coords[3])};
            geometryJSON.put("xmin", coordsDouble[0]);
            geometryJSON.put("ymin", coordsDouble[1]);
            geometryJSON.put("xmax", coordsDouble[2]);
            geometryJSON.put("ymax", coordsDouble[3]);
        } else {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse geometry.");
        }
    }
    // The resolved reference is always written back, so any embedded reference is normalised and
    // text input gets the inSr passed in.
    geometryJSON.put("spatialReference", JSONUtil.toJSONObject(inSpRef));
    return geometryJSON;
  }

  /**
   * If creating a reference from latestWkid throws, the older wkid in the same object is tried
   * instead.
   */
  private SpatialReference getInSpatialReference(JSONObject geomSpRef) {
    SpatialReference inSpRef = null;
    int latestWkid = geomSpRef.getInt("latestWkid");
    try {
        inSpRef = SpatialReference.create(latestWkid);
    } catch (Exception ex) {
        inSpRef = SpatialReference.create((int) geomSpRef.get("wkid"));
    }
    return inSpRef;
  }

  /**
   * Every failure, including the null-geometry check inside the try, surfaces as an
   * ADSInternalException wrapping the cause.
   */
  private Geometry createGeometry(  JSONObject jsonGeometry  )  throws IOException {
    MapGeometry inputGeom;
    try {
        inputGeom = GeometryEngine.jsonToGeometry(jsonGeometry.toString());
        if (inputGeom == null || inputGeom.getGeometry() == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not create geometry from json.");
        }
        // The reference resolved into the geometry JSON becomes inSR. Only when it has none is the
        // explicitly set reference kept.
        if (inputGeom.getSpatialReference() != null) {
            inSR = inputGeom.getSpatialReference();
        }
        return inputGeom.getGeometry();
    } catch (Exception e) {
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }

  }

  /**
   * Hidden fields are left out of the field list handed to the expression parser.
   */
  private ICondition buildWhere(String where) {
    return Expressions.createWhereExpression(where, view.getFields()
            .stream()
            .filter(f -> !isFieldHidden(f.getName()))
            .collect(Collectors.toList()));
  }

  /**
   * A blank string keeps any earlier where; the ICondition overload instead replaces it even with
   * null.
   */
  public FeatureLayerParameterBuilder setWhere(String where) {
    if (!WebUtil.isBlank(where)) {
            this.where = buildWhere(where);
     }
     return this;  
  }

  public FeatureLayerParameterBuilder setWhere(ICondition where) {
    this.where = where;
    return this;
  }

  /**
   * "1, 2,3" gives [1, 2, 3]; a non-numeric entry makes Long.valueOf throw NumberFormatException.
   * Earlier ids are replaced only when the text is not blank.
   */
  public FeatureLayerParameterBuilder setObjectIds(String objectIds) {
    if (!WebUtil.isBlank(objectIds)) {
        this.objectIds.clear();
        this.objectIds.addAll(Arrays.stream(objectIds.split(","))
                            .map(String::trim)
                            .map(Long::valueOf)
                            .collect(Collectors.toList()));
    }
    return this; 
  }

  public FeatureLayerParameterBuilder setObjectIds(List<Long> objectIds) {
    this.objectIds.clear();
    this.objectIds.addAll(objectIds);
    return this;
  }

  /**
   * Accepts one instant or a start,end pair in epoch milliseconds; an empty side or "null" is an
   * open bound. The limit of -1 keeps trailing empty parts, so "1000," gives [1000, null] and
   * "1,2,3" is rejected.
   */
  public FeatureLayerParameterBuilder setTime(String timeStr) {
    if(!WebUtil.isBlank(timeStr)){
        List<Long> times = new ArrayList<>();
        try{
            times = Arrays.stream(timeStr.trim().split(",", -1))
            .map(String::trim)
            .map(s -> (s.isEmpty() || s.equalsIgnoreCase("null")) ? null: Long.valueOf(s))
            .collect(Collectors.toList());
            if(times.isEmpty() || times.size() > 2) {
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Wrong time specifiers.");
            }
        } catch(NumberFormatException ex){
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR,"Invalid time format.");
        }
        timeFilter.addAll(times.stream()
                            .map(s -> (s == null) ?  null  : new Timestamp(s))
                            .collect(Collectors.toList()));
    }
    return this;
  }
  
  public FeatureLayerParameterBuilder setTimeFilter (List<Timestamp> timeFilter)
  {
      this.timeFilter.clear();
      this.timeFilter.addAll(timeFilter);
      return this;
  }

  /**
   * An envelope is assumed when a geometry comes without a type. inSR is parsed before the
   * geometry so text input gets that reference, but createGeometry then replaces inSR with
   * whatever reference the parsed geometry carries.
   */
  public FeatureLayerParameterBuilder setGeometryFilter(String geometryString, String geometryType, String inSR) throws IOException {
    if(!WebUtil.isBlank(geometryType) && !WebUtil.isBlank(geometryString)) 
        this.geometryType = geometryType;
    else if(!WebUtil.isBlank(geometryString)) 
         this.geometryType = "esriGeometryEnvelope";
    
    if(!WebUtil.isBlank(inSR)) {
            this.inSR = ADSUtil.jsonToSpatialReference(inSR);
      }
    
    if(!WebUtil.isBlank(geometryString)) {
      validateGeometryTypeSynced(geometryString, this.geometryType);
      JSONObject jsonGeometry = populateGeometry(this.inSR , geometryString);
      geometry = createGeometry(jsonGeometry);
    }
    return this;
  }

  public FeatureLayerParameterBuilder setSpatialRel(String spatialRel) {
    if (!WebUtil.isBlank(spatialRel)) {
        this.spatialRel = spatialRel;
    }
    return this;
  }

  /**
   * Splits on commas and trims each name, so "a, b" becomes [a, b]; the actual lookup is deferred
   * to buildOutFields.
   */
  public FeatureLayerParameterBuilder setOutFields(String outFields) {
    if (!WebUtil.isBlank(outFields)) {
        return setOutFields(Arrays.stream(outFields.split(","))
                                  .map(String::trim)
                                  .collect(Collectors.toList()));
    }
    return this;
  }

  public FeatureLayerParameterBuilder setOutFields(List<String> outFields) {
    rawOutFields.clear();
    rawOutFields.addAll(outFields);
    return this;
  }
  
  /**
   * A lone "*" expands to every non-hidden view field; otherwise each name must resolve, so "*"
   * mixed with other names is looked up as a field name and fails.
   */
  private List<IField> buildOutFields(){

    List<IField> fields = new ArrayList<>();

    if (rawOutFields != null) {
        if (rawOutFields.size() == 1 && "*".equals(rawOutFields.get(0))) {
            fields.addAll(view.getFields()
                .stream()
                .filter(f -> !isFieldHidden(f.getName()))
                .collect(Collectors.toList()));
        } else {
            List<IField> subset = new ArrayList<>();
            for (String s : rawOutFields) {
                subset.add(getOutField(s));
            }
            fields.addAll(subset);
        }
    }
    
    return fields;
  }

  /**
   * Unknown and hidden names both throw, which stops out fields from exposing hidden columns.
   */
  private IField getOutField(String fieldName) {
      IField field = ViewUtil.getFieldByName(view.getFields(), fieldName);
      if (field == null) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Cannot find field '" + fieldName + "'");
      if (isFieldHidden(field.getName())) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Hidden field in out fields");
      return field;
  }

  /**
   * Boolean.valueOf yields true only for "true" in any case; any other non-blank text sets false.
   */
  public FeatureLayerParameterBuilder setReturnGeometry(String returnGeometry) {
    if (!WebUtil.isBlank(returnGeometry)) {
         this.returnGeometry = Boolean.valueOf(returnGeometry);
    }
    return this;
  }
  
  public FeatureLayerParameterBuilder setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
    return this;
  }


  public FeatureLayerParameterBuilder setMaxAllowableOffset(String maxAllowableOffset) {
    if (!WebUtil.isBlank(maxAllowableOffset)) {
        this.maxAllowableOffset = Double.valueOf(maxAllowableOffset);
    }
    return this;
  }

  public FeatureLayerParameterBuilder setGeometryPrecision(String geometryPrecision) {
    if (!WebUtil.isBlank(geometryPrecision)) {
        this.geometryPrecision = Integer.valueOf(geometryPrecision);
    }
    return this;
  }

  public FeatureLayerParameterBuilder setOutSR(String outSR) {
    if (!WebUtil.isBlank(outSR)) {
        this.outSR = ADSUtil.jsonToSpatialReference(outSR);
    }
    return this;
  }

  public FeatureLayerParameterBuilder setReturnDistinctValues(String returnDistinctValues) {
    if (!WebUtil.isBlank(returnDistinctValues)) {
        this.returnDistinctValues = Boolean.valueOf(returnDistinctValues);
    }
    return this;
  }
  
  public FeatureLayerParameterBuilder setReturnDistinctValues(boolean returnDistinctValues) {
    this.returnDistinctValues = returnDistinctValues;
    return this;
  }

  public FeatureLayerParameterBuilder setReturnIdsOnly(String returnIdsOnly) {
    if (!WebUtil.isBlank(returnIdsOnly)) {
        this.returnIdsOnly = Boolean.valueOf(returnIdsOnly);
    }
    return this;
  }

  public FeatureLayerParameterBuilder setReturnExtentOnly(String returnExtentOnly) {
    if (!WebUtil.isBlank(returnExtentOnly)) {
        this.returnExtentOnly = Boolean.valueOf(returnExtentOnly);
    }
    return this;
  }

  public FeatureLayerParameterBuilder setReturnCountOnly(String returnCountOnly) {
    if (!WebUtil.isBlank(returnCountOnly)) {
        this.returnCountOnly = Boolean.valueOf(returnCountOnly);
    }
    return this;
  }

  /**
   * Only stored here; format and field checks happen in buildOrderByFields during build().
   */
  public FeatureLayerParameterBuilder setOrderByFields(String orderByFields) {
    if (!WebUtil.isBlank(orderByFields)) {
        strOrderBy = orderByFields;
    }
    return this;
  }
  
  /**
   * Each entry is "name" or "name direction" split on single spaces, so "POP DESC, NAME" gives two
   * entries and "POP  DESC" with two spaces has three parts and is rejected. A view field is
   * preferred; otherwise the name must match an out statistic's output name.
   */
  private List<IOrderBy> buildOrderByFields(){
    if (!WebUtil.isBlank(strOrderBy)) {
        return Arrays.stream(strOrderBy.split(","))
            .map(String::trim)
            .map(e -> {
                String[] parts = e.split(" ");
                // An unrecognised direction comes back as null, and the check below turns that
                // into an error instead of an unsorted entry.
                esriOrderByDirection dir = (parts.length == 2) ? esriOrderByDirection.fromString(parts[1]) : null;
                if (parts.length > 2 || (parts.length == 2 && dir == null)) {
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid OrderBy '" + e + "'");
                } else {
                    String fieldName = parts[0];
                    IField field = getOrderByField(fieldName);
                    IOutStatistic outStat = getOutStatistic(field, fieldName, e);
                    if(field != null) {
                        return new OrderBy(field, dir);
                    }
                    return new OrderBy(outStat, dir);
                }
            }).collect(Collectors.toList());
    }

    return new ArrayList<>();
  }

  /**
   * Returns null for unknown names so the caller can fall back to statistics, but a hidden field
   * is rejected outright.
   */
  private IField getOrderByField(String fieldName) {
      IField field = ViewUtil.getFieldByName(view.getFields(), fieldName);
      if (field != null && isFieldHidden(field.getName())) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Hidden field in order by");
      return field;
  }

  /**
   * Only consulted when no view field matched; matching is exact and case-sensitive on the
   * statistic's output name.
   */
  private IOutStatistic getOutStatistic(IField field, String fieldName, String input) {
    IOutStatistic outStat = null;
    if(field == null){
        outStat = outStatistics.stream()
        .filter(iOutStatistic -> iOutStatistic.getOutStatisticFieldName().equals(fieldName))
        .findFirst().orElse(null);        
    }
    if (field == null && outStat == null) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid OrderBy '" + input + "'");
    return outStat;
  }

  /**
   * Replaces the whole group-by list; each trimmed name is checked for being hidden but not for
   * existing in the view.
   */
  public FeatureLayerParameterBuilder setGroupByForStatistics(String groupByForStatistics) {
    if (!WebUtil.isBlank(groupByForStatistics)) {
        this.groupByForStatistics =  Arrays.stream(groupByForStatistics.split(","))
        .map(field -> {
            if (isFieldHidden(field.trim())) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Hidden field in group by for statistics");
            // The hidden check sees each name after it is trimmed.
            return field.trim();
        }).collect(Collectors.toList());
    }
    return this;
  }

  public FeatureLayerParameterBuilder setOutStatistics(String outStatistics) {
    if (!WebUtil.isBlank(outStatistics)) {
       strOutStats = outStatistics;
    }
    return this;
  }
  
  /**
   * Parses a JSON array of objects; statisticType and onStatisticField are required (getString
   * throws JSONException if absent) while outStatisticFieldName may be missing. Output names must
   * be unique, otherwise the whole list is rejected.
   */
  public List<IOutStatistic> generateOutStatistics(String outStats) {

            if (WebUtil.isBlank(outStats)) {
                return new ArrayList<>();
            }

            List<IOutStatistic> statistics = new ArrayList<>();

            JSONArray osarray = new JSONArray(outStats);
            HashSet<String> osnames = new HashSet<>();
            JSONObject outStat;
            IField field;
            for (int i = 0; i < osarray.length(); i++) {

                outStat = osarray.getJSONObject(i);
                String statisticType = outStat.getString("statisticType");
                String onStatField = outStat.getString("onStatisticField");
                String outName = outStat.optString("outStatisticFieldName");
                field = ViewUtil.getFieldByName(view.getFields(), onStatField);
                if (field == null) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Cannot find field '" + onStatField + "'");
                if (isFieldHidden(field.getName())) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Hidden field in out statistics");
                OutStatistic os = new OutStatistic(statisticType, field, outName);
                // Uses the name the OutStatistic reports, so two entries that end up with the same
                // name clash even if their raw input differed.
                if (osnames.contains(os.getOutStatisticFieldName())) {
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Duplicate outStatistic field name.");
                } else {
                    statistics.add(os);
                    osnames.add(os.getOutStatisticFieldName());
                }

            }

            return statistics;
  }
  
  private List<IOutStatistic> buildOutStatistics() {
        return generateOutStatistics(strOutStats);
  }
  public FeatureLayerParameterBuilder setResultOffset(String resultOffset) {
    if (!WebUtil.isBlank(resultOffset)) {
        this.resultOffset = Integer.valueOf(resultOffset);
    }
    return this;
  }

  public FeatureLayerParameterBuilder setResultRecordCount(String resultRecordCount) {
    if (!WebUtil.isBlank(resultRecordCount)) {
        this.resultRecordCount = Integer.valueOf(resultRecordCount);
    }
    return this;
  }

  /**
   * An empty object "{}" is ignored, leaving any earlier definition in place; malformed JSON is
   * wrapped in ADSInternalException.
   */
  public FeatureLayerParameterBuilder setClassificationDefinition(String classificationDef) {
    if (!WebUtil.isBlank(classificationDef)) {
        try {
            JSONObject classDef = new JSONObject(classificationDef);
            if (classDef.keys().hasNext()) {
                classificationDefinition = new ClassificationDefinition(classDef);
            }
        } catch (JSONException e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
    }
    return this;
  }

  /**
   * Appends an average statistic whose output name is the field name itself; adding the same key
   * twice is only caught later, when build() rejects the duplicate name.
   */
  public FeatureLayerParameterBuilder addOutStatistic(String key)
  {
    IField field = ViewUtil.getFieldByName(view.getFields(), key);
    if (field == null) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Cannot find field '" + key + "'");
    if (isFieldHidden(field.getName())) throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Hidden field in out statistics");
    if(WebUtil.isBlank(strOutStats)) {
        strOutStats = new JSONArray().toString();
    }
    JSONArray jsonOutStats = new JSONArray(strOutStats);
    JSONObject newStat = new JSONObject()
        .put("statisticType", "avg")
        .put("onStatisticField", key)
        .put("outStatisticFieldName", key);
    jsonOutStats.put(newStat);
    return setOutStatistics(jsonOutStats.toString());
  }
  
  /**
   * Hidden state comes only from a FeatureLayerInfo layer; builders made from a bare view treat
   * every field as visible.
   */
  private boolean isFieldHidden(String name) {
      if (featureLayer != null && featureLayer instanceof FeatureLayerInfo) {
          FeatureLayerInfo info = (FeatureLayerInfo) featureLayer;
          return info.isFieldHidden(name);
      }
      return false;
  }

    /**
     * Sets the geometry directly, skipping the parsing and type checks of setGeometryFilter;
     * build() still projects it from inSR.
     */
    public FeatureLayerParameterBuilder setGeometry(Geometry geometry) {
        this.geometry = geometry;
        return this;
    }

    public FeatureLayerParameterBuilder setGeometryType(String geometryType) {
        this.geometryType = geometryType;
        return this;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public FeatureLayerParameterBuilder setInSr(SpatialReference inSR) {
        this.inSR = inSR;
        return this;
    }
  
    public SpatialReference getInSr() {
        return inSR;
    }

    /**
     * Returns the live list, so changes by the caller alter the time filter used by later builds.
     */
    public List<Timestamp> getTimeFilter() {
        return timeFilter;
    }

}

/*
 * Wraps a service's raw JSON description together with its catalog service and abstract view.
 * Layer settings are read from jsonProperties.layers."0". Record, unique-value and sample limits,
 * popup type, display field and service type are re-read from the stored JSON on each call, with
 * defaults for missing or non-positive values. Time info, the hidden-field set and the id are
 * derived once in the constructor. Field and geometry lookups go to the view, and datastore type
 * and user properties go to the catalog.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.IADSService;
import com.esri.ads.dialect.IRelationalDatastoreType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.ITimeInfo;
import com.esri.ads2.TimeInfo;
import com.esri.ads2.deserialize.FeatureLayerInfoDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = FeatureLayerInfoDeserializer.class)
public class FeatureLayerInfo implements IFeatureLayer, IADSService
{
  /**
   * This is a private copy of the constructor's argument, so later edits to the caller's object do
   * not show here.
   */
  private JSONObject rawJson;
  private final ITimeInfo timeInfo;
  private final IADSService catalog;
  private final Set<String> hiddenFields;
  private final IAbstractView view;
  /**
   * Used when neither the layer nor the service sets a positive maxRecordCount.
   */
  public static final int DEAFAULT_RECORD_LIMIT = 2000;
  public final int id;


    /**
     * Leaves rawJson, catalog and hiddenFields null. For instances built here, the JSON-reading
     * getters, isFieldHidden and the catalog-backed methods throw a NullPointerException, while
     * getTimeInfo returns null.
     */
    public FeatureLayerInfo(int id, IAbstractView view) {
      this.id = id;
      this.timeInfo = null;
      this.catalog = null;
      this.hiddenFields = null;
      this.view = view;
    }

  public FeatureLayerInfo(JSONObject rawJson, IADSService catalogConfig, IAbstractView view)
    {
        // The toString round trip makes a separate copy of the JSON.
        this.rawJson = rawJson != null ? new JSONObject(rawJson.toString()) : null;
        this.catalog = catalogConfig;
        this.view = view;
        JSONObject timeInfoJson = null;
        JSONArray hiddenFields = null;
        if(rawJson != null) {
          // Each getJSONObject step throws a JSONException if jsonProperties, layers or "0" is
          // missing. Only timeInfo and hiddenFields are optional here.
          timeInfoJson = rawJson.getJSONObject("jsonProperties").getJSONObject("layers")
                  .getJSONObject("0").optJSONObject("timeInfo");

          hiddenFields = rawJson.getJSONObject("jsonProperties").getJSONObject("layers")
                  .getJSONObject("0").optJSONArray("hiddenFields");

          // Falls back to 0 when layer "0" has no id.
          this.id = rawJson.getJSONObject("jsonProperties").getJSONObject("layers")
                  .getJSONObject("0").optInt("id", 0);
        } else {
          this.id = 0;
        }
        // The TimeInfo receives this layer along with its JSON.
        this.timeInfo = timeInfoJson != null? new TimeInfo(this, timeInfoJson): null;
        // Always created here, so for this constructor isFieldHidden returns false rather than
        // throwing when no hiddenFields are listed.
        this.hiddenFields = new HashSet<>();
        if(hiddenFields != null)
        {
          for (int i = 0; i < hiddenFields.length(); i++) {
            this.hiddenFields.add(hiddenFields.getString(i));
          }
        }
    }

    @Override
    public Integer getMaxRecordCount() {
        // jsonProperties:layers:0:maxRecordCount
        int layerRecordLimit = getRawJson().getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").optInt("maxRecordCount", 0);

        // jsonProperties:maxRecordCount
        int serviceLayerLimit = getRawJson().getJSONObject("jsonProperties").optInt("maxRecordCount", 0);

        // Examples: layer 1000 and service 5000 give 1000. Layer 0 or negative with service 5000
        // gives 5000. Both not positive falls through to 2000.
        int resultRecordLimit = layerRecordLimit > 0 ? layerRecordLimit : serviceLayerLimit;

        resultRecordLimit = resultRecordLimit > 0 ? resultRecordLimit : DEAFAULT_RECORD_LIMIT;
        return resultRecordLimit;
    }

    public int getMaxUniqueValues()
    {
     // Examples: absent gives 500, 0 gives 500, -7 gives -1 (unlimited), and 800 stays 800.
     int maxUniqueValues = getRawJson().getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").optInt("maxUniqueValues", 500);
     // normalize max unique values: if 0 override with default
     maxUniqueValues = maxUniqueValues != 0 ? maxUniqueValues : 500;
     // if < 0 override with unlimited
     maxUniqueValues = maxUniqueValues < 0 ? -1 : maxUniqueValues;
      return maxUniqueValues;
    }

    public int getMaxSampleSize()
    {
      int maxSampleSize = 100000;
      // Unlike the other getters, a missing jsonProperties, layers or "0" here is caught and the
      // default of 100000 is kept.
      try {
        maxSampleSize = getRawJson().getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").optInt("maxSampleSize", maxSampleSize);
      } catch (JSONException je) {
        // the service does not provide the max sample size
      }
    // if < 0 override with unlimited
    maxSampleSize = maxSampleSize < 0 ? -1 : maxSampleSize;
      return maxSampleSize;
    }

    @Override
  public ITimeInfo getTimeInfo()
    {
      return this.timeInfo;
    }

  public String getHtmlPopupType() {
    // Returns an empty string when the key is absent.
    return getRawJson().getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").optString("htmlPopupType", "");
  }

  public String getDisplayFieldName() {
    // Returns null when the layer has no displayField.
    return getRawJson().getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").optString("displayField", null);
  }

  // returns a copy of the raw service json
  public JSONObject getServiceJson()
  {
    // Callers may change the copy without affecting the stored JSON, which getRawJson returns
    // directly.
    JSONObject copy = new JSONObject(getRawJson().toString());
    return copy;
  }

  public String getServiceType(){
      // Defaults to "FeatureLayer" when the layer has no type.
      return getRawJson().getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").optString("type", "FeatureLayer");
  }

  public boolean isFieldHidden(final String fieldName)
  {
    return hiddenFields.contains(fieldName);
  }

  @Override public IRelationalDatastoreType getRelationalDatastoreType()
    {
      // Throws a NullPointerException for instances built with the (id, view) constructor, where
      // catalog is null.
      return catalog.getRelationalDatastoreType();
    }
  @Override public Map<String, Object> getUserProperties()
  {
    return catalog.getUserProperties();
  }

  @Override public IAbstractView getView()
  {
    return view;
  }

  /**
   * Returns the stored object itself, so changes made through it affect every getter that reads
   * it.
   */
  public JSONObject getRawJson(){
      return rawJson;
  }

  @Override
  public List<IField> getFields()
  {
    return view.getFields();
  }

  @Override
  public IGeometryField getGeometryField()
  {
    return view.getGeometryField();
  }

  @Override
  public IField getObjectIdField()
  {
    return view.getObjectIdField();
  }
}

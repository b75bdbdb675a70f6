/*
 * Models the settings of an advanced view type (histogram, box plot, buffer and others) and
 * describes the output fields that view exposes. The constructor wraps the "parameters" object of
 * the type JSON in a property set, and subclass constructors then read their own settings from it
 * through ViewUtil, passing this object. Subclasses set the type and override describeFields(),
 * building their lists from describeFields(Class), getObjectIdFieldList() or
 * getAdditionalFields(). Every list ends with, or starts from, a synthetic OID field, "esri_oid"
 * by default. A subclass may replace that field, so later lookups of the OID name follow the
 * replacement.
 */
package com.esri.ads2.view.viewtypes;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAdvancedType;
import com.esri.ads.dialect.featurelayer.IAdvancedViewField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads2.AbstractPropertyContainer;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.PropertySet;
import com.esri.ads2.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the advanced type information
 */
public abstract class AdvancedType extends AbstractPropertyContainer implements IAdvancedType {

  public enum Type {
    HISTOGRAM, TIMESERIES, BOXPLOT,
    LOCATE, FINDNEAREST, BUFFER,
    REGRESSION, OLSMATRICES, REGRESSIONSTATISTICS, CENTROID
  }

  protected String viewID;
  /**
   * Left null here; each subclass constructor assigns its own constant right after calling
   * super().
   */
  protected Type type;
  protected List<IField> catalogFields;
  protected IField objectIdField;

  /**
   * Basic constructor
   */
  public AdvancedType(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
    // The property set is assigned before any subclass code runs, so subclass constructors can
    // read parameters through this object as soon as super() returns.
    this.propertySet = new PropertySet(typeInfo.optJSONObject("parameters"));
    this.catalogFields = catalogFields;
    this.viewID = viewID;
    this.objectIdField = new AdvancedViewField("esri_oid", "esri_oid", esriFieldType.esriFieldTypeOID);
  }

  public Type getType() {
    return this.type;
  }
  
  public IGeometryField getGeometryField() {
    return null;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getRelatedViewID() {
    return null;
  }

  /**
   * Describes the fields associated with the enum
   * @param enumData
   * @return array list of fields
   */
  protected <E extends Enum<E>> List<IField> describeFields(Class<E> enumData) { 
    List<IField> fields = new ArrayList<>();
    // Each constant must implement IAdvancedViewType or the cast throws ClassCastException. Fields
    // keep the enum's declaration order; for example, Histogram yields bucket, freq, low, high and
    // then esri_oid.
    for (Enum<E> attr : enumData.getEnumConstants()) {
      IAdvancedViewType viewType = (IAdvancedViewType)attr;
      IAdvancedViewField field = viewType.generateField();
      fields.add(field);
    }

    // Add object id field.
    fields.add(this.objectIdField);

    return fields;
  }

  public List<IField> getAdditionalFields() {
    List<IField> fields = new ArrayList<>();
    // The "additionalFields" parameter is optional; when it is absent the result is an empty,
    // mutable list.
    Optional<JSONArray> optAdditionalFields = ViewUtil.getOptionalViewProperty(this, "additionalFields", JSONArray.class);
    if (optAdditionalFields.isPresent()) {
      fields.addAll(getAdditionalFields(optAdditionalFields.get()));
    }
    return fields;
  }

  protected Collection<IField> getAdditionalFields(JSONArray additionalFieldsJson) {
    Map<String, IField> fields = new HashMap<>();
    for (int i = 0; i < additionalFieldsJson.length(); ++i) {
      String fieldName = additionalFieldsJson.getString(i);
      // Duplicate names in the array are added once.
      if (!fields.containsKey(fieldName)) {
        IField field = ViewUtil.getFieldByName(this.catalogFields, fieldName);
        // Names not found in the catalog are dropped, and so is the current OID field name.
        // Catalog OID columns are retyped as Integer, so the view's own OID field stays the only
        // OID-typed field.
        if ((field != null) && !getObjectIdField().getName().equals(fieldName)) {
          fields.put(fieldName, new AdvancedViewField(fieldName, field.getAlias(), (field.getType() == esriFieldType.esriFieldTypeOID ? esriFieldType.esriFieldTypeInteger : field.getType())));
        }
      }
    }
    // Because the map is a HashMap, the returned order need not match the JSON array order.
    return fields.values();
  }

  protected List<IField> describeOnlyOIDField() {
    // Create array list
    List<IField> fields = new ArrayList<>();

    // Add object id field.
    fields.add(this.objectIdField);

    return fields;
  }
  
  /**
   * A new mutable list is returned on each call, so subclasses can append their extra fields to
   * it.
   */
  protected List<IField> getObjectIdFieldList() {
    // Create array list
    List<IField> fields = new ArrayList<>();

    // Add object id field.
    fields.add(this.objectIdField);

    return fields;
  }
  
  public IField getObjectIdField() {
    return this.objectIdField;
  }

  /**
   * Returns the Object ID Field Name
   * @return the oid field name
   */
  public String getOIDFieldName() {
    return this.objectIdField.getName();
  }
}

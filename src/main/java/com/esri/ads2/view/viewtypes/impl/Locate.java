/*
 * Describes a locate view that builds point geometry from the x and y fields of the catalog, in
 * the SRID given by a required parameter. Its fields are the OID field followed by the additional
 * fields. Unlike the base class, it keeps the input order of those fields and does not exclude a
 * field called "esri_oid". To avoid a clash, setUniqueOidField() picks a free OID name after the
 * additional fields are known.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Locate extends AdvancedType {
  
  private final IField latitude;
  private final IField longitude;
  private final int srid;
  private final List<IField> additionalFields;
  
  public Locate(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
    super(typeInfo, catalogFields, viewID);
    this.type = AdvancedType.Type.LOCATE;
    this.viewID = viewID;
    
    // "yField" maps to latitude and "xField" to longitude. Both must name existing catalog fields.
    this.latitude= ViewUtil.getRequiredAdvancedViewField(
        catalogFields,
        ViewUtil.getRequiredViewProperty(this, viewID, "yField", String.class),
        "yField",
        viewID);

    this.longitude= ViewUtil.getRequiredAdvancedViewField(
        catalogFields,
        ViewUtil.getRequiredViewProperty(this, viewID, "xField", String.class),
        "xField",
        viewID);

    this.srid = ViewUtil.getRequiredViewProperty(this, viewID, "srid", Integer.class);
    this.additionalFields = getAdditionalFields();
    // Must run after additionalFields is assigned, because the collision check scans that list.
    setUniqueOidField();
  }

  private void setUniqueOidField() {
      String oidFieldName = "esri_oid";
      boolean nameCollision = true;
      int index = 1;
      // Tries "esri_oid", then "esri_oid_1", "esri_oid_2" and so on. For example, if the
      // additional fields include esri_oid and esri_oid_1, the loop settles on esri_oid_2.
      while (nameCollision) {
        nameCollision = false;
        for (IField f: this.additionalFields) {
          if (oidFieldName.equals(f.getName())) {
            nameCollision = true;
            break;
          }
        }
        if (nameCollision) {
          oidFieldName = "esri_oid_" + index++;
        }
      }
      // The default field from the base constructor is kept when there is no clash, and replaced
      // only when the name had to change.
      if (!"esri_oid".equals(oidFieldName)) {
        this.objectIdField = new AdvancedViewField(oidFieldName, oidFieldName, esriFieldType.esriFieldTypeOID);
      }
  }

  @Override
  public List<IField> describeFields() {
    List<IField> allFields = super.getObjectIdFieldList();
    allFields.addAll(this.additionalFields);
    return allFields;
  }

  @Override
  public IGeometryField getGeometryField() {
      
      VirtualCatalogGeomFieldInfo vgeom = new VirtualCatalogGeomFieldInfo(
          "shape",
          ViewUtil.getRequiredViewProperty(this,this.viewID, "srid", Integer.class),
          esriGeometryType.esriGeometryPoint
      );
      
      return new GeometryField(vgeom, null, "shape", null, null);
  }

  @Override
  protected Collection<IField> getAdditionalFields(JSONArray additionalFieldsJson) {
    // A LinkedHashMap keeps the order of the JSON array and drops duplicates. An "esri_oid" entry
    // is kept here on purpose, and setUniqueOidField() renames the OID field around it.
    Map<String, IField> fields = new LinkedHashMap<>();
    for (int i = 0; i < additionalFieldsJson.length(); ++i) {
      String fieldName = additionalFieldsJson.getString(i);
      if (!fields.containsKey(fieldName)) {
        IField field = ViewUtil.getFieldByName(catalogFields, fieldName);
        if (field != null) {
          fields.put(fieldName, new AdvancedViewField(fieldName, field.getAlias(),  (field.getType() == esriFieldType.esriFieldTypeOID ? esriFieldType.esriFieldTypeInteger: field.getType())));
        }
      }
    }
    return fields.values();
  }

  /**
   * @return the latitude field
   */
  public IField getLattitude() {
    return this.latitude;
  }

  /**
   * @return the longitude field
   */
  public IField getLongitude() {
    return this.longitude;
  }

  /**
   * @return the SRID
   */
  public int getSRID() {
    return this.srid;
  }

}

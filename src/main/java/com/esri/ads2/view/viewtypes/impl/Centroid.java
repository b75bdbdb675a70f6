/*
 * Describes a centroid view: point geometry in the source view's spatial reference. Its fields are
 * the OID field followed by the additional fields resolved once in the constructor.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.List;

import org.json.JSONObject;

public class Centroid extends AdvancedType {

  private IAbstractView view;
  private final List<IField> additionalFields;

  public Centroid(JSONObject typeInfo, List<IField> catalogFields, String viewID, IAbstractView view) {
    super(typeInfo, catalogFields, viewID);
    this.type = AdvancedType.Type.CENTROID;
    this.view = view;
    // Resolved once here, so describeFields() returns the same additional fields on every call.
    this.additionalFields = this.getAdditionalFields();
  }

  @Override
  public List<IField> describeFields() {
    List<IField> allFields = super.getObjectIdFieldList();
    allFields.addAll(this.additionalFields);
    return allFields;
  }

  @Override
  public IGeometryField getGeometryField() {
      // Takes the SRID from the source view's geometry field, which must be present. The result is
      // rebuilt on each call.
      int srid = this.view.getGeometryField().getSpatialReference().getLatestID();
      VirtualCatalogGeomFieldInfo vgeom = new VirtualCatalogGeomFieldInfo(
          "shape",
          srid,
          esriGeometryType.esriGeometryPoint
      );
      
      return new GeometryField(vgeom, null, "shape", null, null);
  }

}

/*
 * Describes a find-nearest view that pairs features of this view with those of another view, named
 * by the required "nearViewId" parameter. getRelatedViewID() exposes that ID. Output fields are
 * to_oid, from_oid and distance, plus the OID field. The polyline geometry field is built on first
 * request and reused afterwards.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.IAdvancedViewType;

import java.util.List;

import org.json.JSONObject;

public class FindNearest extends AdvancedType {

  IAbstractView view;
  /**
   * Null until the first call to getGeometryField(), which fills it.
   */
  IGeometryField geometryField;
  String nearViewId;

  public FindNearest(JSONObject typeInfo, List<IField> catalogFields, String viewID, IAbstractView view) {
    super(typeInfo, catalogFields, viewID);
    this.type = AdvancedType.Type.FINDNEAREST;
    this.view = view;
    // Missing this parameter makes construction fail through the required-property lookup.
    this.nearViewId = ViewUtil.getRequiredViewProperty(this, viewID, "nearViewId", String.class);
  }

  @Override
  public List<IField> describeFields() {
    return super.describeFields(FindNearestAttributes.class);
  }

  @Override
  public IGeometryField getGeometryField() {
    // Lazily built and cached, so the source view's SRID is read only once. Later changes to the
    // source view's spatial reference are not reflected.
    if (this.geometryField == null) {
        int srid = this.view.getGeometryField().getSpatialReference().getLatestID();
        VirtualCatalogGeomFieldInfo vgeom = new VirtualCatalogGeomFieldInfo(
            "shape",
            srid,
            esriGeometryType.esriGeometryPolyline
        );

        this.geometryField = new GeometryField(vgeom, null, "shape", null, null);
    }
    return this.geometryField;
  }
  
  @Override
  public String getRelatedViewID() {
    return this.nearViewId;
  }

  /**
   * The declaration order, not the switch order, fixes the column order: to_oid, from_oid,
   * distance, then esri_oid.
   */
  public enum FindNearestAttributes implements IAdvancedViewType{
    TO_OID, FROM_OID, DISTANCE;

    @Override
    public AdvancedViewField generateField() {
      switch (this) {
        case FROM_OID:
          return new AdvancedViewField("from_oid", "from_oid", esriFieldType.esriFieldTypeInteger);
        case TO_OID:
          return new AdvancedViewField("to_oid", "to_oid", esriFieldType.esriFieldTypeInteger);
        case DISTANCE:
          return new AdvancedViewField("distance", "distance", esriFieldType.esriFieldTypeDouble);
        default:
          throw new AssertionError("Unknown operations " + this);
      }
    }

  }

}

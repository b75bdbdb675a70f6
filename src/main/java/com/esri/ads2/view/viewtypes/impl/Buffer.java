/*
 * Describes a buffer view: polygons built around the source view's features at an optional
 * "distance", which defaults to 0.0. The output fields are the OID field followed by the resolved
 * additional fields, which are computed once in the constructor. The geometry takes its spatial
 * reference from the source view's geometry field.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.List;

import org.json.JSONObject;

public class Buffer extends AdvancedType {

  private IAbstractView view;
  private double bufferSize;
  private final List<IField> additionalFields;

  public Buffer(JSONObject typeInfo, List<IField> catalogFields, String viewID, IAbstractView view) {
    super(typeInfo, catalogFields, viewID);
    this.type = AdvancedType.Type.BUFFER;
    this.view = view;
    // Any value is accepted here, including zero or a negative number.
    this.bufferSize = ViewUtil.getOptionalViewProperty(this, "distance", Double.class).orElse(0.0);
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
      // Requires the source view to have a geometry field with a spatial reference. A new
      // GeometryField is built on each call.
      int srid = this.view.getGeometryField().getSpatialReference().getLatestID();
      VirtualCatalogGeomFieldInfo vgeom = new VirtualCatalogGeomFieldInfo(
          "shape",
          srid,
          esriGeometryType.esriGeometryPolygon
      );
      
      return new GeometryField(vgeom, null, "shape", null, null);
  }

  /**
   * @return the buffer size
   */
  public double getBufferSize() {
    return this.bufferSize;
  }

}

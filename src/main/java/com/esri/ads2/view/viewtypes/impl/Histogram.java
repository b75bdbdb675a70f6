/*
 * Describes a histogram view over one catalog field. The bin count and the min and max bounds are
 * all required parameters. describeFields() lists bucket, freq, low and high from
 * HistogramFieldAttributes, then the OID field. Only the field name is checked against the
 * catalog; the numeric parameters are stored as given, without range or ordering checks.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.IAdvancedViewType;

import java.util.List;

import org.json.JSONObject;

public class Histogram extends AdvancedType {

  private IField field;
  private int bins;
  private double min;
  private double max;

  public Histogram(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
    super(typeInfo, catalogFields, viewID);
    this.type = AdvancedType.Type.HISTOGRAM;

    // The "field" parameter must name an existing catalog field. If it does not, the required
    // lookup rejects it and construction fails.
    this.field = ViewUtil.getRequiredAdvancedViewField(
        catalogFields,
        ViewUtil.getRequiredViewProperty(this, viewID, "field", String.class),
        "field",
        viewID);

    // Not validated here, so zero, a negative count, or min greater than max pass through
    // unchanged.
    this.bins = ViewUtil.getRequiredViewProperty(this, viewID, "bins", Integer.class);
    this.min = ViewUtil.getRequiredViewProperty(this, viewID, "min", Double.class);
    this.max = ViewUtil.getRequiredViewProperty(this, viewID, "max", Double.class);
  }
  
  @Override
  public List<IField> describeFields() {
    return super.describeFields(HistogramFieldAttributes.class);
  }

  /**
   * @return the field
   */
  public IField getField() {
    return this.field;
  }

  /**
   * @return the bins
   */
  public int getBins() {
    return this.bins;
  }

  /**
   * @return the min
   */
  public double getMin() {
    return this.min;
  }

  /**
   * @return the max
   */
  public double getMax() {
    return this.max;
  }
  
  /**
   * Bucket and frequency are Integer columns; the low and high bounds of each bucket are Double
   * columns.
   */
  public enum HistogramFieldAttributes implements IAdvancedViewType {
    BUCKET, FREQUENCY, LOW, HIGH;

    @Override
    public AdvancedViewField generateField() {

      switch (this) {
        case BUCKET:
          return new AdvancedViewField("bucket", "bucket", esriFieldType.esriFieldTypeInteger);
        case FREQUENCY:
          return new AdvancedViewField("freq", "freq", esriFieldType.esriFieldTypeInteger);
        case LOW:
          return new AdvancedViewField("low", "low", esriFieldType.esriFieldTypeDouble);
        case HIGH:
          return new AdvancedViewField("high", "high", esriFieldType.esriFieldTypeDouble);
        default:
          throw new AssertionError("Unknown operations " + this);
      }
    }

  }

}

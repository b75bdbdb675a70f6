/*
 * Describes a box-plot view over one numeric value field, optionally grouped by a category field,
 * with a whisker length. The constructor checks and resolves all three parameters, so an invalid
 * view fails while it is being built. describeFields() lists the statistics columns from
 * BoxPlotFieldAttributes, adds the OID field, and puts a "category" column in front when grouping
 * is used.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.IAdvancedViewType;

import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

public class BoxPlot extends AdvancedType {

  /**
   * The catalog field named by the required "valueField" parameter.
   */
  private IField field;
  private IField categoryField;
  private double whisker;

  public BoxPlot(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
    super(typeInfo, catalogFields, viewID);
    this.type = AdvancedType.Type.BOXPLOT;

    this.field = ViewUtil.getRequiredAdvancedViewField(
        catalogFields,
        ViewUtil.getRequiredViewProperty(this, viewID, "valueField", String.class),
        "valueField",
        viewID);

    Optional<String> categoryFieldName = ViewUtil.getOptionalViewProperty(this, "categoryField", String.class);
    // A category is optional, but once "categoryField" is given it must resolve through the same
    // required lookup as "valueField".
    this.categoryField = (categoryFieldName.isPresent()) ?
      ViewUtil.getRequiredAdvancedViewField(
        catalogFields,
        categoryFieldName.get(),
        "categoryField",
        viewID) : null;

    this.whisker = ViewUtil.getRequiredViewProperty(this, viewID, "whiskerLength", Double.class);
    // Zero is accepted and only negative lengths are rejected, so the range is [0, ∞).
    if (this.whisker < 0.0) {
      throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_PARAMETER, viewID, "whiskerLength");
    }

  }

  @Override
  public List<IField> describeFields() {
    List<IField> staticFields = super.describeFields(BoxPlotFieldAttributes.class);
    if (this.categoryField != null) {
      // Inserted at index 0 and typed like the source category column. The list then holds 13
      // entries: category, the 11 statistics, and esri_oid. Without a category it holds 12.
      staticFields.add(0, new AdvancedViewField("category", "category", this.categoryField.getType()));
    }
    return staticFields;
  }

  /**
   * @return the field
   */
  public IField getField() {
    return this.field;
  }

  /**
   * @return the category field
   */
  public IField getCategoryField() {
    return this.categoryField;
  }

  /**
   * @return the whisker length
   */
  public double getWhisker() {
    return this.whisker;
  }

  /**
   * Counts are Integer columns and all other statistics are Double. The declaration order sets the
   * column order in describeFields().
   */
  public enum BoxPlotFieldAttributes implements IAdvancedViewType{
    LOWMIN, LOWMAX, LOWCOUNT,
    MINIMUM, Q1, MEDIAN, Q3, MAXIMUM,
    HIGHMIN, HIGHMAX, HIGHCOUNT;

    @Override
    public AdvancedViewField generateField() {

      switch (this) {
        case LOWMIN:
          return new AdvancedViewField("lowMin", "lowMin", esriFieldType.esriFieldTypeDouble);
        case LOWMAX:
          return new AdvancedViewField("lowMax", "lowMax", esriFieldType.esriFieldTypeDouble);
        case LOWCOUNT:
          return new AdvancedViewField("lowCount", "lowCount", esriFieldType.esriFieldTypeInteger);
        case MINIMUM:
          return new AdvancedViewField("minimum", "minimum", esriFieldType.esriFieldTypeDouble);
        case Q1:
          return new AdvancedViewField("q1", "q1", esriFieldType.esriFieldTypeDouble);
        case MEDIAN:
          return new AdvancedViewField("median", "median", esriFieldType.esriFieldTypeDouble);
        case Q3:
          return new AdvancedViewField("q3", "q3", esriFieldType.esriFieldTypeDouble);
        case MAXIMUM:
          return new AdvancedViewField("maximum", "maximum", esriFieldType.esriFieldTypeDouble);
        case HIGHMIN:
          return new AdvancedViewField("highMin", "highMin", esriFieldType.esriFieldTypeDouble);
        case HIGHMAX:
          return new AdvancedViewField("highMax", "highMax", esriFieldType.esriFieldTypeDouble);
        case HIGHCOUNT:
          return new AdvancedViewField("highCount", "highCount", esriFieldType.esriFieldTypeInteger);
        default:
          throw new AssertionError("Unknown operations " + this);
      }

    }
  }

}

package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.IAdvancedViewType;

import java.util.List;

import org.json.JSONObject;

/**
 * Trendline view: fits a y field against an x field and outputs slope, intercept and r2. Its type
 * is REGRESSION, which differs from the REGRESSIONSTATISTICS used by RegressionStats.
 */
public class Trendline extends AdvancedType {
    private IField xSeriesField;
    private IField ySeriesField;

    /**
     * Enumeration of the fields produced by a trendline view.
     */
    public enum TrendlineAttributes implements IAdvancedViewType {
        SLOPE,
        INTERCEPT,
        R2;

        /**
         * All three outputs are doubles. The "r2" name is the same string as
         * RegressionStats.R_SQUARED.
         */
        public AdvancedViewField generateField() {
            switch (this) {
                case SLOPE:
                    return new AdvancedViewField("slope", "slope", esriFieldType.esriFieldTypeDouble);
                case INTERCEPT:
                    return new AdvancedViewField("intercept", "intercept", esriFieldType.esriFieldTypeDouble);
                case R2:
                    return new AdvancedViewField("r2", "r2", esriFieldType.esriFieldTypeDouble);
                default:
                    throw new AssertionError("Unknown operations " + this);
            }
        }
    }

    /**
     * Constructor.
     *
     * @param typeInfo      Properties specific to the view's type.
     * @param catalogFields The catalog fields.
     * @param viewID        The view's identifier.
     */
    public Trendline(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);

        this.type = Type.REGRESSION;

        // Both xField and yField are required properties, and each is resolved by name against the
        // catalog fields.
        this.xSeriesField = ViewUtil.getAdvancedViewFieldByName(catalogFields, ViewUtil.getRequiredViewProperty(this, viewID, "xField", String.class));
        this.ySeriesField = ViewUtil.getAdvancedViewFieldByName(catalogFields, ViewUtil.getRequiredViewProperty(this, viewID, "yField", String.class));
    }

    /**
     * Describe the view fields.
     *
     * @return The view fields.
     */
    public List<IField> describeFields() {
        return super.describeFields(TrendlineAttributes.class);
    }

    /**
     * Get the xSeriesField
     *
     * @return iField
     */
    public IField getXField() {
        return this.xSeriesField;
    }

    /**
     * Get the ySeriesField
     *
     * @return iField
     */
    public IField getYField() {
        return this.ySeriesField;
    }
}

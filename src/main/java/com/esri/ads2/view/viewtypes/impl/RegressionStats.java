/*
 * Builds a regression-statistics view from a view's JSON type info by resolving the required
 * yField and xFields names against the catalog fields and reading the required coefficients array.
 * The results are kept in fields and exposed through getters. describeFields reports only the
 * three fixed double columns named by the string constants. The helper methods read viewID and
 * catalogFields through this, so they run after the superclass constructor.
 */
package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.IAdvancedViewType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegressionStats extends AdvancedType {
    private IField yField;
    private List<IField> xFields;
    private List<Double> coefficients;

    /**
     * Enumeration of the fields produced by a regression statistics view.
     */
    public enum RegressionStatsAttributes implements IAdvancedViewType {
        N,
        R2,
        DURBINWATSON;

        /**
         * Each constant becomes a double-typed field whose name and alias are both the matching
         * string constant; for example, R2 yields field "r2".
         */
        public AdvancedViewField generateField() {
            switch (this) {
                case N:
                    return new AdvancedViewField(RegressionStats.TOTAL_COUNT, RegressionStats.TOTAL_COUNT, esriFieldType.esriFieldTypeDouble);
                case R2:
                    return new AdvancedViewField(RegressionStats.R_SQUARED, RegressionStats.R_SQUARED, esriFieldType.esriFieldTypeDouble);
                case DURBINWATSON:
                    return new AdvancedViewField(RegressionStats.DURBIN_WATSON, RegressionStats.DURBIN_WATSON, esriFieldType.esriFieldTypeDouble);
                default:
                    throw new AssertionError("Unknown operations " + this);
            }
        }
    }

    public static final String TOTAL_COUNT = "n";
    public static final String R_SQUARED = "r2";
    public static final String DURBIN_WATSON = "durbinwatson";

    public RegressionStats(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);

        this.type = Type.REGRESSIONSTATISTICS;

        // The name of the dependent field comes from the required "yField" property and is
        // resolved with getAdvancedViewFieldByName.
        this.yField = ViewUtil.getAdvancedViewFieldByName(catalogFields, ViewUtil.getRequiredViewProperty(this, viewID, "yField", String.class));
        this.xFields = getViewXFields();
        this.coefficients = getViewCoefficients();
    }

    @Override
    public List<IField> describeFields() {
        // The output columns come only from RegressionStatsAttributes, so the x and y fields never
        // appear among the described fields.
        return super.describeFields(RegressionStatsAttributes.class);
    }

    public IField getYField() {
        return this.yField;
    }

    public List<IField> getXFields() {
        return this.xFields;
    }

    public List<Double> getCoefficients() {
        return this.coefficients;
    }

    private List<IField> getViewXFields() {
        List<IField> fields = new ArrayList<>();

        IField catalogField;

        JSONArray jsonArray = ViewUtil.getRequiredViewProperty(this, this.viewID, "xFields", JSONArray.class);

        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                catalogField = ViewUtil.getFieldByName(this.catalogFields, (String)jsonArray.getString(i));
                // Names not found in the catalog are skipped silently, so ["a", "missing"] yields
                // one field and the list can be shorter than the JSON array.
                if (catalogField != null) { 
                    // Every kept field is typed as a string, whatever type it has in the catalog.
                    fields.add (new AdvancedViewField(catalogField.getName(), catalogField.getAlias(), esriFieldType.esriFieldTypeString));     
                }
            }
        }   
        return fields;
    }

    private List<Double> getViewCoefficients() {
        List<Double> coeff = new ArrayList<>();

        JSONArray jsonArray = ViewUtil.getRequiredViewProperty(this, this.viewID, "coefficients", JSONArray.class);

        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Coefficients keep their JSON order, and nothing checks that their count matches
                // the x fields.
                coeff.add(jsonArray.getDouble(i));
            }
        }   
        return coeff;
    }
}

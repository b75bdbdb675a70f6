/*
 * Describes an ordinary-least-squares view from a y field and a required list of x fields.
 * describeFields() builds the output columns that hold the sums for the regression matrices: one x
 * column per x field, the lower-triangle cross products xixj, and yxi. These come before n, ysum,
 * yavg and the OID field. The columns are numbered by how many x fields resolved, so x names not
 * found in the catalog shift the numbering.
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

public class OLSMatrices extends AdvancedType {

    /**
     * Output column names, shared by OLSAttributes.generateField().
     */
    public static final String TOTAL_COUNT = "n";
    public static final String Y_SUM = "ysum";
    public static final String Y_AVG = "yavg";

    private IField yField;
    private List<IField> xFields;

    public OLSMatrices(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);
        this.type = AdvancedType.Type.OLSMATRICES;
        this.yField = ViewUtil.getAdvancedViewFieldByName(
                catalogFields,
                ViewUtil.getRequiredViewProperty(this, viewID, "yField", String.class));
        this.xFields = getViewXFields();
    }

    @Override
    public List<IField> describeFields() {
        // Every later insert goes to index 0, so the groups end up in reverse order. With two x
        // fields the result is yx2, yx1, x2x2, x2x1, x1x1, x2, x1, n, ysum, yavg, esri_oid: that
        // is 2k + k(k+1)/2 + 4 = 11 columns for k = 2.
        List<IField> staticFields = super.describeFields(OLSAttributes.class);

        // xi
        // We need to get the number of fields to create xi and xixj fields
        for (int i = 1; i <= this.xFields.size(); ++i) {
            String xName = String.format("x%s", i);
            staticFields.add(0, new AdvancedViewField(xName, xName, esriFieldType.esriFieldTypeDouble));
        }

        // xixj
        for (int i = 1; i <= this.xFields.size(); ++i) {
            // j stops at i, so only the lower triangle is produced; each unordered pair appears
            // once, for k(k+1)/2 columns.
            for (int j = 1; j <= i; ++j) {
                String xxName = String.format("x%sx%s", i, j);
                staticFields.add(0, new AdvancedViewField(xxName, xxName, esriFieldType.esriFieldTypeDouble));
            }
        }

        // Yxi
        for (int i = 1; i <= this.xFields.size(); ++i) {
            String xyName = String.format("yx%s", i);
            staticFields.add(0, new AdvancedViewField(xyName, xyName, esriFieldType.esriFieldTypeDouble));
        }

        return staticFields;
    }

    public IField getYField() {
        return this.yField;
    }

    public List<IField> getXFields() {
        return this.xFields;
    }

    private List<IField> getViewXFields() {
        List<IField> fields = new ArrayList<>();
        JSONArray jsonArray = ViewUtil.getRequiredViewProperty(this, viewID, "xFields", JSONArray.class);

        // An empty array yields no x fields. describeFields() then lists only n, ysum, yavg and
        // the OID field.
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                IField field = ViewUtil.getFieldByName(catalogFields, jsonArray.getString(i));
                if (field != null) {
                    // Names missing from the catalog are skipped silently. Each resolved field
                    // keeps its catalog name and alias but is typed as String.
                    fields.add(new AdvancedViewField(field.getName(), field.getAlias(), esriFieldType.esriFieldTypeString));
                }
            }
        }

        return fields;
    }

    /**
     * All three aggregate columns are Double, including the count n.
     */
    public enum OLSAttributes implements IAdvancedViewType {
        N, Y_SUM, Y_AVG;

        @Override
        public AdvancedViewField generateField() {
            switch (this) {
                case N:
                    return new AdvancedViewField(TOTAL_COUNT, TOTAL_COUNT, esriFieldType.esriFieldTypeDouble);
                case Y_SUM:
                    return new AdvancedViewField(OLSMatrices.Y_SUM, OLSMatrices.Y_SUM, esriFieldType.esriFieldTypeDouble);
                case Y_AVG:
                    return new AdvancedViewField(OLSMatrices.Y_AVG, OLSMatrices.Y_AVG, esriFieldType.esriFieldTypeDouble);
                default:
                    throw new AssertionError("Unknown operations " + this);
            }
        }
    }
}

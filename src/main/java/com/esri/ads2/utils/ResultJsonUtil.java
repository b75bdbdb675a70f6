/*
 * Turns query results (feature iterators, counts, extents and object ids) into the JSON objects a
 * feature service returns, and can also render one feature as an HTML popup. A feature-set
 * response is built in two stages: a header (geometry type, spatial reference, field list, id
 * field names), then a features array. In the features array each row is built by a
 * FeatureDetailsUpdate, which hands its ProjectionTransformation and projection flag to the next
 * row's instance so that state carries across the loop. Every loop that reads features stops at
 * the parameters' result record count and records this under exceededTransferLimit.
 */
package com.esri.ads2.utils;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.sds.util.JSONFormat;
import com.esri.sds.util.JSONObjectMapGeometry;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultJsonUtil {

    /**
     * Response keys shared by the feature-set builders; "features" is also written as a literal in
     * some of them, so a rename must cover both forms.
     */
    private static final String EXCEEDED_TRANSFER_LIMIT = "exceededTransferLimit";
    private static final String ATTRIBUTES = "attributes";
    private static final String FEATURES = "features";

    /**
     * Only static helpers live here, so the constructor is hidden to prevent instances.
     */
    private ResultJsonUtil() {

    }

    /**
     * The geometry library offers no direct spatial-reference export here, so an empty Point is
     * exported with the reference and only its "spatialReference" member is kept.
     */
    public static JSONObject toJSONObject(SpatialReference sr) {

        final String jsonString = OperatorExportToJson.local().execute(sr, new Point());
        final JSONObject jsonSr = new JSONObject(jsonString);

        return jsonSr.getJSONObject("spatialReference");

    }

    /**
     * requireNonNull makes a null count fail at once with a NullPointerException rather than
     * producing an empty response.
     */
    public static JSONObject countOnly(Count count) {

        Count countResult = Objects.requireNonNull(count);

        JSONObject response = new JSONObject();
        response.put("count", countResult.count);

        return response;
    }

    /**
     * The mode picks the keys: BOTH writes count and extent, COUNT_ONLY writes only count,
     * EXTENT_ONLY writes only extent.
     */
    public static JSONObject countOrExtent(CountOrExtent countOrExtent, IFeatureLayer featureLayer,
            IFeatureLayerParameters parameters) {

        CountOrExtent cOrE = Objects.requireNonNull(countOrExtent);

        JSONObject response = new JSONObject();
        if (cOrE.mode == CountOrExtent.Mode.BOTH || cOrE.mode == CountOrExtent.Mode.COUNT_ONLY) {
            response.put("count", cOrE.count);
        }

        if (cOrE.mode == CountOrExtent.Mode.BOTH || cOrE.mode == CountOrExtent.Mode.EXTENT_ONLY) {

            Geometry envelope = cOrE.extent;

            Map<String, Object> exportProperties = null;
            // When geometry precision is given it is passed to the JSON writer as
            // numberOfDecimalsXY; otherwise null properties leave the writer's default precision.
            if (parameters.getGeometryPrecision() != null) {
                exportProperties = new Hashtable<String, Object>();
                exportProperties.put("numberOfDecimalsXY", parameters.getGeometryPrecision());
            }

            SpatialReference tableSpRef = featureLayer.getView().getGeometryField().getSpatialReference();
            SpatialReference outSpRef = parameters.getOutSR();

            // Projection runs only when both references are known, they differ and an extent
            // exists. In every other case the output is labelled with the table's reference, so an
            // outSR given for a table with no reference yields a null reference.
            if (outSpRef != null && tableSpRef != null && !outSpRef.equals(tableSpRef) && envelope != null) {

                envelope = getProjectedEnvelope(tableSpRef, outSpRef, envelope);

            } else {
                outSpRef = tableSpRef;
            }

            if (envelope != null) {

                String geomString = new JSONObjectMapGeometry(envelope, outSpRef, exportProperties, JSONFormat.JSON)
                        .toJSONString();
                JSONObject geometry = new JSONObject(geomString);

                response.put("extent", geometry);
            } else {
                // A missing extent is written as JSON null, so the "extent" key is present
                // whenever the mode asks for it.
                response.put("extent", JSONObject.NULL);
            }
        }

        return response;
    }

    /**
     * Projects the extent from the table's reference to the output reference and returns the
     * projected geometry.
     */
    private static Geometry getProjectedEnvelope(SpatialReference tableSpRef, SpatialReference outSpRef,
            Geometry env) {

        Geometry envelope = null;
        OperatorProject projectOp = null;

        ProjectionTransformation transform = null;

        projectOp = (OperatorProject) OperatorFactoryLocal.getInstance().getOperator(Operator.Type.Project);
        transform = ProjectionTransformation.create(tableSpRef, outSpRef);

        Geometry envelopeProjected = projectOp.execute(env, transform, null);

        // If projecting the envelope as a whole gives an empty geometry, the envelope's boundary
        // is projected instead and its bounding box is used as the result.
        if (envelopeProjected.isEmpty()) {

            Envelope envelopeT = new Envelope();
            Geometry poly = env.getBoundary();
            poly = projectOp.execute(poly, transform, null);
            poly.queryEnvelope(envelopeT);

            envelope = envelopeT;

        } else {

            envelope = envelopeProjected;
        }

        return envelope;

    }

    /**
     * Field and id headers are always written; features are added only when the iterator is
     * non-null, so a null iterator yields a response with neither "features" nor
     * exceededTransferLimit.
     */
    public static JSONObject queryToFeatureSet(Iterator<Feature> featureIterator, IFeatureLayer featureLayer,
            IFeatureLayerParameters parameters) {

        IAbstractView view = featureLayer.getView();

        JSONObject obj = new JSONObject();
        obj = addGeometryInfo(obj, view.getGeometryField(), parameters.getOutSR());
        obj = addFields(obj, view, parameters.getOutFields());
        obj = addIdFields(obj, view);

        addFeatures(featureIterator, parameters, view, obj);

        return obj;

    }

    private static void addFeatures(Iterator<Feature> featureIterator, IFeatureLayerParameters parameters,
            IAbstractView view, JSONObject obj) {
        if (featureIterator != null) {
            JSONArray features = new JSONArray();
            // The counter starts at 1 and is compared before it is incremented, so the loop stops
            // on the feature read when the counter equals the limit; that feature is read from the
            // iterator but not written. A null or non-positive limit never stops the loop.
            int actualRowCount = 1;
            Integer resultRecourdCount = parameters.getResultRecordCount();
            boolean isProjectionRequired = true;
            ProjectionTransformation transformation = null;
            boolean reachedLimit = false;
            SpatialReference outSR = parameters.getOutSR();
            while (featureIterator.hasNext()) {
                Feature theFeature = featureIterator.next();
                if (resultRecourdCount != null && resultRecourdCount > 0) {
                    if (actualRowCount == resultRecourdCount) {
                        reachedLimit = true;
                        break;
                    }
                }
                actualRowCount++;
                // A fresh FeatureDetailsUpdate per row, seeded with the previous row's
                // transformation and flag, lets a transformation set up on one row be reused by
                // the next instead of being rebuilt.
                FeatureDetailsUpdate featureDetails = new FeatureDetailsUpdate(transformation, isProjectionRequired);

                JSONObject featureJson = featureDetails.addAttributes(theFeature)
                        .addGeometry(theFeature, parameters, view, outSR).getUpdatedFeatureJson();
                transformation = featureDetails.getProjectionTransformation();
                isProjectionRequired = featureDetails.isProjectionRequired();
                features.put(featureJson);
            }
            obj.put(EXCEEDED_TRANSFER_LIMIT, reachedLimit);
            obj.put("features", features);

        }

    }

    private static JSONObject addIdFields(JSONObject jsonObject, IAbstractView featureLayerInfo) {

        // The global id field name is always written as an empty string.
        jsonObject.put("globalIdFieldName", "");
        jsonObject.put("objectIdFieldName", featureLayerInfo.getOIDFieldName());

        return jsonObject;
    }

    /**
     * Field types come from the Java types of one feature's values: Long or Integer becomes
     * Integer, or OID when the key equals the object id field name; any other value, null
     * included, becomes Double. Names double as aliases.
     */
    private static void setBinsFields(JSONObject obj, Feature feature, String objectIdFieldName) {
        JSONArray fields = new JSONArray();
        feature.attributes.entrySet().stream().forEach(entry -> {
            JSONObject field = new JSONObject().put("name", entry.getKey()).put("alias", entry.getKey());
            if ((entry.getValue() instanceof Long) || (entry.getValue() instanceof Integer)) {
                if (objectIdFieldName.equals(entry.getKey())) {
                    field.put("type", esriFieldType.esriFieldTypeOID.name());
                } else {
                    field.put("type", esriFieldType.esriFieldTypeInteger.name());
                }
            } else {
                field.put("type", esriFieldType.esriFieldTypeDouble.name());
            }
            fields.put(field);

        });
        obj.put("fields", fields);
    }

    /**
     * Unlike queryToFeatureSet, the geometry type is fixed to polygon and the spatial reference
     * falls back to the view's, with no outFields filter.
     */
    public static JSONObject binsQueryToFeatureSet(Iterator<Feature> featureIterator, IFeatureLayer featureLayer,
            IFeatureLayerParameters parameters) {

        IAbstractView view = featureLayer.getView();

        JSONObject obj = new JSONObject();
        obj.put("geometryType", esriGeometryType.esriGeometryPolygon.name());
        SpatialReference outSR = parameters.getOutSR();
        if (outSR == null) {
            outSR = view.getGeometryField().getSpatialReference();
        }
        if (outSR != null) {
            obj.put("spatialReference", toJSONObject(outSR));
        }
        obj = addIdFields(obj, view);

        if (featureIterator != null) {
            JSONArray features = new JSONArray();
            int actualRowCount = 1;
            Integer resultRecourdCount = parameters.getResultRecordCount();
            boolean reachedLimit = false;
            boolean fieldsAreSet = false;
            String objectIdName = featureLayer.getObjectIdField().getName();
            boolean isProjectionRequired = true;
            ProjectionTransformation transformation = null;
            while (featureIterator.hasNext()) {
                Feature theFeature = featureIterator.next();
                // Fields are taken from the first feature read, before the limit check, so they
                // are set even when that feature is not written; with no features the response has
                // no "fields" key at all.
                if (!fieldsAreSet) {
                    setBinsFields(obj, theFeature, objectIdName);
                    fieldsAreSet = true;
                }
                if (resultRecourdCount != null && resultRecourdCount > 0) {
                    if (actualRowCount == resultRecourdCount) {
                        reachedLimit = true;
                        break;
                    }
                }
                actualRowCount++;
                FeatureDetailsUpdate featureDetails = new FeatureDetailsUpdate(transformation, isProjectionRequired);

                JSONObject featureJson = featureDetails.addAttributes(theFeature)
                        .addGeometry(theFeature, parameters, view, outSR).getUpdatedFeatureJson();
                transformation = featureDetails.getProjectionTransformation();
                isProjectionRequired = featureDetails.isProjectionRequired();
                features.put(featureJson);
            }
            obj.put(EXCEEDED_TRANSFER_LIMIT, reachedLimit);
            obj.put("features", features);
        }
        return obj;
    }

    /**
     * Keeps the view's fields that occur in outFields, in the view's order; the match goes through
     * IField equality via contains. Numeric fields that carry a statistic are reported as Double,
     * since aggregates such as averages need not be whole.
     */
    private static JSONObject addFields(JSONObject obj, IAbstractView query, List<IField> outFields) {
        JSONArray fields = new JSONArray();
        query.getFields().stream().filter(outFields::contains).forEach(f -> {
            JSONObject field = new JSONObject().put("name", f.getName()).put("alias", f.getAlias());
            if (f.getStatistic() != null) {
                if (f.getType().isNumeric()) {
                    // use double type for numeric aggregation statistics
                    field.put("type", esriFieldType.esriFieldTypeDouble.name());
                } else {
                    field.put("type", f.getType());
                }
            } else {
                field.put("type", f.getType());
            }
            fields.put(field);
        });
        obj.put("fields", fields);
        return obj;
    }

    private static JSONObject addGeometryInfo(JSONObject obj, IGeometryField geometryField,
            SpatialReference spatialReference) {

        // Without a geometry field neither geometryType nor spatialReference is written; outSR
        // wins over the field's own reference when both exist.
        if (geometryField != null) {
            obj.put("geometryType", geometryField.getGeometryType());
            SpatialReference outSR = spatialReference;
            if (outSR == null) {
                outSR = geometryField.getSpatialReference();
            }
            if (outSR != null) {
                obj.put("spatialReference", toJSONObject(outSR));
            }
        }
        return obj;
    }

    /**
     * Group-by fields are listed first, typed from the view, then one field per output statistic
     * with no type yet. A group-by name with no matching view field is skipped and does not appear
     * in the output. The iterator is used without a null check.
     */
    public static JSONObject outStatisticsAsJSON(Iterator<Feature> featureIter, IFeatureLayerParameters parameters,
            IFeatureLayer featureLayer) {

        IAbstractView view = featureLayer.getView();
        JSONArray fields = new JSONArray();
        if (parameters.getGroupByForStatistics() != null) {
            for (String fl : parameters.getGroupByForStatistics()) {
                view.getFields().stream().filter(f -> f.getName().equals(fl)).findFirst()
                        .ifPresent(k -> fields.put(new JSONObject().put("name", fl).put("alias", fl).put("type",
                                k.getType())));
            }
        }
        if (parameters.getOutStatistics() != null) {
            for (IOutStatistic stat : parameters.getOutStatistics()) {
                fields.put(new JSONObject().put("name", stat.getOutStatisticFieldName()).put("alias",
                        stat.getOutStatisticFieldName()));
            }
        }

        // process features
        int actualRowCount = 1;
        Integer resultRecourdCount = parameters.getResultRecordCount();
        boolean reachedLimit = false;
        JSONArray features = new JSONArray();

        while (featureIter.hasNext()) {
            Feature theFeature = featureIter.next();
            if (resultRecourdCount != null && resultRecourdCount > 0) {
                if (actualRowCount == resultRecourdCount) {
                    reachedLimit = true;
                    break;
                }
            }
            actualRowCount++;
            JSONObject attributes = new JSONObject();
            // go through fields and get values from feature; infer missing field types from the values
            for (int i = 0; i < fields.length(); i++) {
                // Values are looked up by alias, which equals the name in every field entry built
                // above.
                String fieldKey = fields.getJSONObject(i).getString("alias");
                Object value = theFeature.attributes.get(fieldKey);
                attributes.put(fieldKey, value);
                // A statistic field's type is inferred from the first written feature's value and
                // then kept, so a null there fixes the type to esriFieldTypeUnknown; if no feature
                // is written, those fields have no type.
                if (!fields.getJSONObject(i).has("type")) {
                    fields.getJSONObject(i).put("type", inferEsriTypeValue(value));
                }
            }
            features.put(new JSONObject().put(ATTRIBUTES, attributes));
        }
        return new JSONObject().put("fields", fields).put(FEATURES, features).put(EXCEEDED_TRANSFER_LIMIT,
                reachedLimit);
    }

    /**
     * Maps a value's Java type to a field type name. Long shares Integer's type and BigDecimal
     * shares Double's; only java.sql.Date counts as a date, and null or any other class gives
     * esriFieldTypeUnknown.
     */
    private static String inferEsriTypeValue(Object value) {

        if (value instanceof String) {
            return "esriFieldTypeString";
        }

        if (value instanceof Integer) {
            return "esriFieldTypeInteger";
        }

        if (value instanceof Double) {
            return "esriFieldTypeDouble";
        }

        if (value instanceof Float) {
            return "esriFieldTypeFloat";
        }

        if (value instanceof Date) {
            return "esriFieldTypeDate";
        }

        if (value instanceof Long) {
            return "esriFieldTypeInteger";
        }

        if (value instanceof BigDecimal) {
            return "esriFieldTypeDouble";
        }
        return "esriFieldTypeUnknown";

    }

    /**
     * Runs the single feature through queryToFeatureSet with parameters asking for that object id,
     * all fields and geometry, so it is serialized the same way as a query result; the result is
     * either the first feature object or an HTML popup.
     */
    public static JSONObject featureAsJSON(Feature feature, IFeatureLayer featureLayer, boolean asHtml,
            String displayFieldName, long featureId) {

        IFeatureLayerParameters parameters = new FeatureLayerParameterBuilder(featureLayer.getView())
                .setObjectIds(String.valueOf(featureId)).setReturnGeometry("true").setOutFields("*").build();

        List<Feature> list = Arrays.asList(feature);
        JSONArray features = queryToFeatureSet(list.iterator(), featureLayer, parameters).getJSONArray(FEATURES);

        if (asHtml) {
            return featureAsHTMLPopup(features, displayFieldName);
        }
        return new JSONObject().put("feature", features.getJSONObject(0));
    }

    /**
     * Builds the popup from the first feature's attributes: a bold header row showing the display
     * field's value, then one row per attribute, name and value. With an empty array only the
     * empty table markup is returned.
     */
    private static JSONObject featureAsHTMLPopup(JSONArray features, String displayFieldName) {

        JSONObject result = new JSONObject();
        result.put("htmlPopupType", "esriServerHTMLPopupTypeAsHTMLText");

        StringBuilder sb = new StringBuilder(
                "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head>");

        sb.append("<body style=\"margin:0px 0px 0px 0px;overflow:auto;background:#FFFFFF;\">");
        sb.append(
                "<table style=\"font-family:Arial,Verdana,Times;font-size:12px;text-align:left;width:100%;border-collapse:collapse;padding:3px 3px 3px 3px\">");

        if (features.length() != 0) {
            JSONObject attributes = features.getJSONObject(0).getJSONObject(ATTRIBUTES);

            String display = "";
            if (displayFieldName != null && !displayFieldName.isEmpty()) {
                // JSONObject.get throws JSONException when the display field is not among the
                // attributes, so the name must match an attribute key.
                display = attributes.get(displayFieldName).toString();
            }
            sb.append(
                    "<tr style=\"text-align:center;font-weight:bold;background:#9CBCE2\"><td>")
                    .append(escapeHtml(display)).append("</td></tr>");
            sb.append(
                    "<tr><td><table style=\"font-family:Arial,Verdana,Times;font-size:12px;text-align:left;width:100%;border-spacing:0px; padding:3px 3px 3px 3px\">");

            // Rows follow the JSONObject's key order, which org.json does not tie to field order.
            Iterator<String> keys = attributes.keys();
            int row = 1;
            while (keys.hasNext()) {
                String key = keys.next();
                String value = attributes.get(key).toString();
                // alternate row background
                if ((row & 1) == 0) {
                    sb.append("<tr bgcolor=\"#D4E4F3\"><td>");
                } else {
                    sb.append("<tr><td>");
                }
                sb.append(escapeHtml(key)).append("</td><td>").append(escapeHtml(value)).append("</td></tr>");
                row++;
            }
        }
        sb.append("</table></td></tr></table></body></html>");

        result.put("htmlPopupType", "esriServerHTMLPopupTypeAsHTMLText");
        result.put("content", sb.toString());
        return result;
    }

    // escapes attribute text so that it is shown as text inside the popup markup
    private static String escapeHtml(String text) {
        // Null passes through as null; otherwise each of the five characters that are special in
        // markup or attribute values is replaced by its entity, e.g. a<b becomes a&lt;b.
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Drains the iterator in order into "objectIds", next to the given field name; an empty
     * iterator gives an empty array.
     */
    public static JSONObject objectIds(Iterator<Integer> oids, String oidFieldName) {

        JSONObject response = new JSONObject();
        JSONArray fieldIDs = new JSONArray();

        response.put("objectIdFieldName", oidFieldName);
        while (oids.hasNext()) {
            fieldIDs.put(oids.next());
        }
        response.put("objectIds", fieldIDs);

        return response;
    }

}

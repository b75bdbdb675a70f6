/*
 * Builds the JSON for one feature: addGeometry and addAttributes each fill a key of a JSONObject
 * held by the instance, and getUpdatedFeatureJson returns that same object. Geometry output is
 * optionally projected, generalized and rounded through geometry operators held in static fields
 * shared by all instances. The projection decision is made lazily on the first geometry and cached
 * in the instance fields.
 */
package com.esri.ads2.utils;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.results.Feature;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorGeneralize;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;

import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

public final class FeatureDetailsUpdate {

    private static final String ATTRIBUTES = "attributes";

    private static OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
    private static OperatorProject operatorProject = (OperatorProject) operatorFactory.getOperator(Operator.Type.Project);
    private static OperatorExportToJson operatorExportJSON = (OperatorExportToJson) OperatorFactoryLocal.getInstance().getOperator(Operator.Type.ExportToJson);
    private static OperatorGeneralize operatorGeneralize = (OperatorGeneralize) operatorFactory.getOperator(Operator.Type.Generalize);

    /**
     * Null until the constructor is given one or addGeometry builds it, and once set it is reused
     * for every later geometry.
     */
    private ProjectionTransformation transformation;
    private boolean isProjectionRequired;

    private JSONObject featureJson;

    public FeatureDetailsUpdate(final ProjectionTransformation transformation, final boolean isProjectionRequired) {
        this.transformation = transformation;
        this.isProjectionRequired = isProjectionRequired;
        this.featureJson = new JSONObject();
    }

    /**
     * Together with isProjectionRequired, exposes the cached decision so it can be passed to the
     * constructor of another instance without working it out again.
     */
    public ProjectionTransformation getProjectionTransformation() {
        return transformation;
    }

    public boolean isProjectionRequired() {
        return isProjectionRequired;
    }

    public FeatureDetailsUpdate addGeometry(final Feature feature,
                                            final IFeatureLayerParameters parameters,
                                            final IAbstractView view,
                                            final SpatialReference outSR) {

        Optional<Geometry> optGeometry = feature.geometry;
        Geometry geom = optGeometry.isPresent() ? optGeometry.get() : null;

        // Geometry is written only when the view has a geometry field, the request asks for
        // geometry and the feature has one, and otherwise the key is left out.
        if (view.getGeometryField() != null && parameters.isReturnGeometry() && geom != null) {
            if (isProjectionRequired && transformation == null) {
                SpatialReference inSR = view.getGeometryField().getSpatialReference();
                // When either reference is missing or both are equal, projection is switched off
                // for this instance so later calls skip this check.
                if (outSR != null && inSR != null && !outSR.equals(inSR)) {
                    transformation = ProjectionTransformation.create(inSR, outSR);
                } else {
                    isProjectionRequired = false;
                }
            }
            featureJson.put("geometry", getGeometryAsJson(
                geom,
                transformation,
                parameters.getGeometryPrecision(),
                parameters.getMaxAllowableOffset()
            ));
        }

        return this;
    }

    public FeatureDetailsUpdate addAttributes(final Feature feature) {
        JSONObject attributes = new JSONObject();
        feature.attributes.forEach((s, o) -> {
            // Null values become JSONObject.NULL, because org.json drops a key put with null and
            // the attribute would vanish.
            attributes.put(s, (o == null ? JSONObject.NULL : o));
        });

        // Calling this again replaces the whole attributes object rather than merging into it.
        featureJson.put(ATTRIBUTES, attributes);
        return this;
    }

    public JSONObject getUpdatedFeatureJson() {
        return featureJson;
    }

    private static JSONObject getGeometryAsJson(final Geometry geomBorg, final ProjectionTransformation transform, final Integer precision, final Double maxAllowableOffset) {

        // Process geometry
        Map<String, Object> exportProperties = null;
        // Precision reaches the JSON export as numberOfDecimalsXY, and with no precision the
        // export gets null properties.
        if (precision != null) {
            exportProperties = new Hashtable<>();
            exportProperties.put("numberOfDecimalsXY", precision);
        }

        // Perform possible reprojection on the geometry.
        Geometry gb = geomBorg;
        if (gb != null && transform != null) {
            gb = operatorProject.execute(gb, transform, null);
        }

        // Generalization runs after projection, so maxAllowableOffset is measured in the units of
        // the output spatial reference.
        if (gb != null && maxAllowableOffset != null) {
            gb = operatorGeneralize.execute(gb, maxAllowableOffset, false, null);
        }

        // Drop Z and M attributes
        if (gb != null) {
            gb.dropAttribute(1);
            gb.dropAttribute(2);
        }

        // Convert Geometry to JSON
        return new JSONObject(operatorExportJSON.execute(null, gb, exportProperties));
    }
}

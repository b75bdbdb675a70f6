/*
 * Holds the service-level settings of a feature server: the maximum record count, the source
 * catalog name, and layer info keyed by string. Jackson builds it through
 * JsonPropertiesDeserializer instead of binding fields.
 */
package com.esri.ads2;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.deserialize.JsonPropertiesDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = JsonPropertiesDeserializer.class)
public class JsonProperties {
    public final int maxRecordCount;
    public final String sourceCatalog;
    public final Map<String, FeatureLayerInfo> layers;

    public JsonProperties(int maxRecordCount, String sourceCatalog, Map<String, FeatureLayerInfo> layers) {
        this.maxRecordCount = maxRecordCount;
        this.sourceCatalog = sourceCatalog;
        this.layers = layers;
    }
}

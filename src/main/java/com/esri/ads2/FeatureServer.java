/*
 * Immutable description of a feature service. Jackson builds it through the annotated constructor,
 * mapping four named JSON properties to public final fields. Unknown properties are skipped, and
 * the nested jsonProperties object goes through that type's own deserializer.
 */
package com.esri.ads2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureServer {
    public final String serviceName;
    public final String provider;
    public final String description;
    public final JsonProperties jsonProperties;

    @JsonCreator
    public FeatureServer(@JsonProperty("serviceName") String serviceName,
                         @JsonProperty("provider") String provider,
                         @JsonProperty("description") String description,
                         @JsonProperty("jsonProperties") JsonProperties jsonProperties) {
        this.serviceName = serviceName;
        this.provider = provider;
        this.description = description;
        this.jsonProperties = jsonProperties;
    }
}

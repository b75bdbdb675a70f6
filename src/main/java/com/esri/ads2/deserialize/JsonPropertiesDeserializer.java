package com.esri.ads2.deserialize;

import com.esri.ads2.JsonProperties;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserializes JSON data into {@link JsonProperties}. Should <b>not</b> be explicitly used directly.
 */
public class JsonPropertiesDeserializer extends StdDeserializer<JsonProperties> {
    
    /**
     * Creates a default {@link JsonPropertiesDeserializer} which will deserialize JSON into {@link JsonProperties}.
     */
    public JsonPropertiesDeserializer() { 
        this(JsonProperties.class); 
    }
    
    /**
     * Creates a {@link JsonPropertiesDeserializer} for a given class. 
     * 
     * @param vc The {@link Class}.
     */
    public JsonPropertiesDeserializer(Class<?> vc) { 
        super(vc); 
    }

    /* Javadoc duplicated (see StdDeserializer#deserialize(JsonParser, DeserializationContext)). */
    @Override
    public JsonProperties deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper)jsonParser.getCodec();
        
        // "maxRecordCount", "sourceCatalog" and "layers" are all required; a missing key causes a
        // NullPointerException.
        int maxRecordCount = (int) node.get("maxRecordCount").asInt();
        String sourceCatalog = node.get("sourceCatalog").asText();
        TypeReference<HashMap<String, FeatureLayerInfo>> typeRef = new TypeReference<HashMap<String, FeatureLayerInfo>>(){};
        // The "layers" object is serialized back to text and read as a map of key to
        // FeatureLayerInfo. A HashMap keeps no JSON key order.
        Map <String, FeatureLayerInfo> mLayers = mapper.readValue(node.get("layers").toString(), typeRef);
        
        return new JsonProperties(maxRecordCount, sourceCatalog, mLayers);
    }
}

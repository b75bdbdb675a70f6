package com.esri.ads2.deserialize;

import com.esri.ads2.AbstractView;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Deserializes JSON data into a {@link FeatureLayerInfo}. Should <b>not</b> be explicitly used directly.
 */
public class FeatureLayerInfoDeserializer extends StdDeserializer<FeatureLayerInfo> {
    
    /**
     * Creates a default {@link FeatureLayerInfoDeserializer} which will deserialize JSON into a {@link FeatureLayerInfo}.
     */
    public FeatureLayerInfoDeserializer() { 
        this(FeatureLayerInfo.class); 
    } 
 
    /**
     * Creates a {@link FeatureLayerInfoDeserializer} for a given class. 
     * 
     * @param vc The {@link Class}.
     */
    public FeatureLayerInfoDeserializer(Class<?> vc) { 
        super(vc); 
    }

    /* Javadoc duplicated (see StdDeserializer#deserialize(JsonParser, DeserializationContext)). */
    @Override
    public FeatureLayerInfo deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper)jsonParser.getCodec();
        
        // "id" is required; if it is missing, get returns null and asInt throws
        // NullPointerException.
        int id = node.get("id").asInt();
        // The same object, id included, is read again as an AbstractView. Layer JSON is therefore
        // flat, with the id and the view properties side by side.
        AbstractView view = mapper.treeToValue(node, AbstractView.class);
 
        return new FeatureLayerInfo(id, view);
    }
}

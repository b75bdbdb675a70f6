package com.esri.ads2.deserialize;

import com.esri.ads2.AbstractView;
import com.esri.ads2.view.View;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Deserializes JSON data into a {@link AbstractView}. Should <b>not</b> be explicitly used directly.
 */
public class AbstractViewDeserializer extends StdDeserializer<AbstractView> {
    
    /**
     * Creates a default {@link AbstractViewDeserializer} which will deserialize JSON into a {@link AbstractView}.
     */
    public AbstractViewDeserializer() { 
        // Defaults to AbstractView as the handled type; the single-argument constructor lets the
        // handled type be set.
        this(AbstractView.class); 
    } 
 
    /**
     * Creates a {@link AbstractViewDeserializer} for a given class. 
     * 
     * @param vc The {@link Class}.
     */
    public AbstractViewDeserializer(Class<?> vc) { 
        super(vc); 
    }

    /* Javadoc duplicated (see StdDeserializer#deserialize(JsonParser, DeserializationContext)). */
    @Override
    public AbstractView deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // Reads the whole JSON object as a tree so its keys can be inspected before choosing a
        // concrete type. The codec must be an ObjectMapper, or the cast below fails.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper)jsonParser.getCodec();
        // Only objects with an "entity" key become a View; any other shape yields null instead of
        // an error.
        if (node.has("entity")) {
            return mapper.treeToValue(node, View.class);
        }
        return null;
    }
}

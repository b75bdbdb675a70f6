package com.esri.ads2.deserialize;

import com.esri.ads2.CatalogEntity;
import com.esri.ads2.Entity;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Deserializes JSON data into an {@link Entity}. Should <b>not</b> be explicitly used directly.
 */
public class EntityDeserializer extends StdDeserializer<Entity> {

    /**
     * Creates a default {@link EntityDeserializer} which will deserialize JSON into an {@link Entity}.
     */
    public EntityDeserializer() { 
        this(Entity.class); 
    } 
 
    /**
     * Creates an {@link EntityDeserializer} for a given class. 
     * 
     * @param vc The {@link Class}.
     */
    public EntityDeserializer(Class<?> vc) { 
        super(vc); 
    }

    /* Javadoc duplicated (see StdDeserializer#deserialize(JsonParser, DeserializationContext)). */
    @Override
    public Entity deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // The codec must be an ObjectMapper; the tree is read first so the "catalogId" key can be
        // tested.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper)jsonParser.getCodec();
        
        // Only objects carrying "catalogId" are read, as CatalogEntity; any other shape gives null
        // rather than an error.
        if (node.has("catalogId")) {
                return mapper.treeToValue(node, CatalogEntity.class);
        }
        return null;
    }
}

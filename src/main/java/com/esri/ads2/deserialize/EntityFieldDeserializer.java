package com.esri.ads2.deserialize;

import com.esri.ads2.CatalogField;
import com.esri.ads2.EntityField;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Deserializes JSON data into {@link EntityField}s. Should <b>not</b> be explicitly used directly.
 */
public class EntityFieldDeserializer extends StdDeserializer<EntityField> {

    /**
     * Creates a default {@link EntityFieldDeserializer} which will deserialize JSON into an {@link EntityField}s.
     */
    public EntityFieldDeserializer() { 
        this(EntityField.class); 
    } 
 
    /**
     * Creates an {@link EntityFieldDeserializer} for a given class. 
     * 
     * @param vc The {@link Class}.
     */
    public EntityFieldDeserializer(Class<?> vc) { 
        super(vc); 
    }

    /* Javadoc duplicated (see StdDeserializer#deserialize(JsonParser, DeserializationContext)). */
    @Override
    public EntityField deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // The codec must be an ObjectMapper; reading the tree first lets the "catalogId" key be
        // checked before a type is chosen.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper)jsonParser.getCodec();
        
        // Only nodes with "catalogId" become a CatalogField; every other node yields null instead
        // of failing.
        if (node.has("catalogId")) {
                return mapper.treeToValue(node, CatalogField.class);
        }
        return null;
    }
}

package com.esri.ads2.deserialize;

import com.esri.ads2.CalculatedField;
import com.esri.ads2.EntityField;
import com.esri.ads2.EntityTreeField;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Deserializes JSON data into {@link CalculatedField}s or {@link EntityField}s. Should <b>not</b>
 * be explicitly used directly.
 */
public class EntityTreeFieldDeserializer extends StdDeserializer<EntityTreeField> {

    /**
     * Creates a default {@link EntityTreeFieldDeserializer} which will deserialize JSON into {@link CalculatedField}s or {@link EntityField}s.
     */
    public EntityTreeFieldDeserializer() {
        this(EntityTreeField.class);
    }

    /**
     * Creates an {@link EntityTreeFieldDeserializer} for a given class.
     *
     * @param vc The {@link Class}.
     */
    public EntityTreeFieldDeserializer(Class<?> vc) {
        super(vc);
    }

    /* Javadoc duplicated (see StdDeserializer#deserialize(JsonParser, DeserializationContext)). */
    @Override
    public EntityTreeField deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        // The node is read as a tree so the presence of "expression" can decide the concrete type.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();

        // An "expression" key marks a CalculatedField. Every other node is read as an EntityField,
        // so this method itself never drops an entry.
        if (node.has("expression")) {
            return mapper.treeToValue(node, CalculatedField.class);
        } else {
            return mapper.treeToValue(node, EntityField.class);
        }
    }
}

package com.esri.ads2.deserialize;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.Entity;
import com.esri.ads2.EntityTreeField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.view.View;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Deserializes JSON data into a {@link View}. Should <b>not</b> be explicitly used directly.
 */
public class ViewDeserializer extends StdDeserializer<View> {

    /**
     * Creates a default {@link ViewDeserializer} which will deserialize JSON into a {@link View}.
     */
    public ViewDeserializer() {
        this(View.class);
    }

    /**
     * Creates a {@link ViewDeserializer} for a given class.
     *
     * @param t The {@link Class}.
     */
    public ViewDeserializer(Class<View> t) {
        super(t);
    }

    /* Javadoc duplicated (see StdDeserializer#deserialize(JsonParser, DeserializationContext)). */
    @Override
    public View deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {

        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        // The mapper's injectables must be a ReadableInjectableValues, or the cast fails.
        ReadableInjectableValues injectableValues = (ReadableInjectableValues) mapper.getInjectableValues();
        Map<String, Object> existingInjectables = injectableValues.getValues();

        // create root IEntity which is passed as the EntityTree for IFields
        Entity rootEntity = mapper.treeToValue(node.get("entity"), Entity.class);
        // Field deserializers resolve entity names against this tree.
        EntityTreeContext entityTreeContext = new EntityTreeContext(rootEntity);

        // pass the new EntityTree into the IField creation
        JsonNode fieldsNode = node.get("fields");
        // This replaces the shared mapper's injectables, and the replacement stays in place after
        // the call. The geometryField read below needs the EntityTreeContext that it installs, so
        // fields must be read first.
        List<IField> fields = createFields(mapper, fieldsNode, existingInjectables, entityTreeContext);
        GeometryField geometryField = null;
        // "geometryField" is optional; without it the View gets null.
        if (node.has("geometryField")) {
            geometryField = mapper.treeToValue(node.get("geometryField"), GeometryField.class);
        }

        return new View(rootEntity, fields, geometryField);
    }

    private List<IField> createFields(ObjectMapper mapper, JsonNode node,
            Map<String, Object> existingInjectables, EntityTreeContext entityTreeContext)
            throws IOException {
        
        // preserve previous injectables plus add the entityTreeContext
        ReadableInjectableValues injectables = new ReadableInjectableValues(existingInjectables);
        // Added by class, so it is stored under the class's full name, which is the key
        // GeometryFieldDeserializer reads.
        injectables.addValue(EntityTreeContext.class, entityTreeContext);

        mapper.setInjectableValues(injectables);
        // "fields" must be a JSON array. Arrays.asList returns a fixed-size list.
        return Arrays.asList(mapper.treeToValue(node, EntityTreeField[].class));
    }

}

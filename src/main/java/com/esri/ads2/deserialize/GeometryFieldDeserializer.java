/*
 * Builds a GeometryField from a JSON node, resolving the fields it names through contexts that
 * earlier deserialization put in the mapper's injectable values. Field info, key fields and extent
 * fields are resolved through the catalog only when the node has a catalogId. Otherwise the info
 * is null and both collections come back empty. Key fields are built before extent fields, so the
 * shared name generator hands out its names in that order. Any catalog lookup failure is rethrown
 * as an ADSInternalException with the ADS_INVALID_FIELD code.
 */
package com.esri.ads2.deserialize;

import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.CatalogField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deserializes JSON data into a {@link GeometryField}. Should <b>not</b> be explicitly used directly.
 */
public class GeometryFieldDeserializer extends StdDeserializer<GeometryField> {

    /**
     * Creates a default {@link GeometryFieldDeserializer} which will deserialize JSON into a {@link GeometryField}.
     */
    public GeometryFieldDeserializer() {
        this(GeometryField.class);
    }

    /**
     * Creates a {@link GeometryFieldDeserializer} for a given class.
     *
     * @param type The {@link Class}.
     */
    public GeometryFieldDeserializer(Class<GeometryField> type) {
        super(type);
    }

    /* Javadoc duplicated (see StdDeserializer#deserialize(JsonParser, DeserializationContext)). */
    @Override
    public GeometryField deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {

        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        // The mapper's injectable values must be a ReadableInjectableValues or this cast throws;
        // getValues returns a copy, so reading it leaves the injections unchanged.
        ReadableInjectableValues injected = (ReadableInjectableValues) mapper.getInjectableValues();
        Map<String, Object> existingInjectables = injected.getValues();

        // get instances from the previous injections
        UniqueNameGenerator uniqueNameGenerator = (UniqueNameGenerator) existingInjectables
                .get("com.esri.ads2.arcgis.UniqueNameGenerator");
        // Keys are fully qualified class names because InjectableValues.Std.addValue(Class, value)
        // stores entries under the class name. ViewDeserializer adds the EntityTreeContext this
        // way in createFields before it reads "geometryField", so the tree is present here.
        EntityTreeContext entityTreeContext = (EntityTreeContext) existingInjectables
                .get("com.esri.ads2.deserialize.EntityTreeContext");
        RelationalCatalogContext rcsContext = (RelationalCatalogContext) existingInjectables
                .get("com.esri.ads2.deserialize.RelationalCatalogContext");

        String name = node.get("name").asText();
        String entityName = node.get("entityName").asText();
        // The presence of catalogId alone selects the catalog path for the info, the key fields
        // and the extent fields alike.
        boolean isCatalogField = node.has("catalogId");
        ICatalogFieldInfo catalogInfo = getCatalogFieldInfo(node, rcsContext, isCatalogField);
        // byName searches the entity tree and returns null when no entity has that name; that null
        // is passed into the GeometryField unchanged.
        IEntity entity = entityTreeContext.byName(entityName);

        // Runs before getExtentFields, so with two key ids the generator's first two names go to
        // the key fields and the next four go to XMIN, YMIN, XMAX and YMAX.
        List<IEntityField> keyFields = getKeyFields(entityName, node, rcsContext,
                entityTreeContext, uniqueNameGenerator, isCatalogField);

        Map<esriExtentField, IEntityField> extentFields = getExtentFields(entityName, node, rcsContext,
                entityTreeContext, uniqueNameGenerator, isCatalogField);

        return new GeometryField(catalogInfo, entity, name, keyFields, extentFields);
    }

    private ICatalogFieldInfo getCatalogFieldInfo(JsonNode node, RelationalCatalogContext context,
            boolean isCatalogField) {
        try {
            // Stays null for non-catalog nodes, which get a GeometryField with no catalog info.
            ICatalogFieldInfo fInfo = null;
            if (isCatalogField) {
                fInfo = context.byCatalogId(node.get("catalogId").asText());
            }
            return fInfo;
        } catch (Exception ex) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, node.get("catalogId").asText());
        }
    }

    private List<IEntityField> getKeyFields(String entityName, JsonNode node, RelationalCatalogContext rcsContext,
            EntityTreeContext entityTreeContext, UniqueNameGenerator nameGenerator,
            boolean isCatalogField) {

        List<IEntityField> keyFields = new ArrayList<>();

        try {

            // path returns a missing node instead of null, so an absent keyFields entry loops zero
            // times and gives an empty list.
            JsonNode keyNodes = node.path("keyFields");
            for (JsonNode keyNode : keyNodes) {
                if (isCatalogField) {
                    // Each entry is the text of a catalog id, and each key field gets its own
                    // generated name.
                    ICatalogFieldInfo fInfo = rcsContext.byCatalogId(keyNode.asText());
                    IEntity entity = entityTreeContext.byName(entityName);
                    ICatalogField cField = new CatalogField(fInfo, entity, nameGenerator.next());
                    keyFields.add(cField);
                }
            }

        } catch (Exception ex) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, node.get("keyFields").asText());
        }

        return keyFields;
    }

    private Map<esriExtentField, IEntityField> getExtentFields(String entityName, JsonNode node,
            RelationalCatalogContext rcsContext, EntityTreeContext entityTreeContext,
            UniqueNameGenerator generator, boolean isCatalogField) {
        Map<esriExtentField, IEntityField> extentFields = new HashMap<>();

        // Looked up once, outside the try, so all four extent fields share this entity.
        IEntity entity = entityTreeContext.byName(entityName);

        try {
            if (isCatalogField) {
                // Expects four catalog ids in the fixed order XMIN, YMIN, XMAX, YMAX. A missing
                // array or a shorter one fails on get or asText, and the failure is rethrown below
                // as ADSInternalException.
                JsonNode eNodes = node.get("extentFields");
                ICatalogFieldInfo fInfo = rcsContext.byCatalogId(eNodes.get(0).asText());
                extentFields.put(esriExtentField.XMIN, new CatalogField(fInfo, entity, generator.next()));

                fInfo = rcsContext.byCatalogId(eNodes.get(1).asText());
                extentFields.put(esriExtentField.YMIN, new CatalogField(fInfo, entity, generator.next()));

                fInfo = rcsContext.byCatalogId(eNodes.get(2).asText());
                extentFields.put(esriExtentField.XMAX, new CatalogField(fInfo, entity, generator.next()));

                fInfo = rcsContext.byCatalogId(eNodes.get(3).asText());
                extentFields.put(esriExtentField.YMAX, new CatalogField(fInfo, entity, generator.next()));
            }

        } catch (Exception ex) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, node.path("extentFields").asText());
        }

        // Empty for non-catalog nodes.
        return extentFields;
    }

}

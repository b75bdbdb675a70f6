package com.esri.ads2.utils;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.view.viewtypes.AdvancedType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static utility methods for a view definition.
 */
public class ViewUtil {

    /**
     * All members are static; the constructor is package-private, so instances come only from this
     * package.
     */
    ViewUtil() {

    }

    /**
     * Given a list of {@code ICatalogFieldInfo} objects and a field catalog ID, finds the matching field.
     *
     * @param catalogFieldInfoList list of fields to search
     * @param catalogId            catalog field ID to find
     * @return matching object or null if one isn't found
     */
    public static ICatalogFieldInfo getCatalogFieldInfos(List<ICatalogFieldInfo> catalogFieldInfoList, String catalogId) {
        // Returns the first match in list order; every element's catalog ID must be non-null.
        return catalogFieldInfoList.stream().filter(field -> field.getCatalogId().equals(catalogId))
                .findFirst().orElse(null);
    }

    /**
     * Given an entity definition, finds the entity with the given name.
     *
     * @param entityNode root entity definition
     * @param name       entity to find
     * @return matching entity or null if one isn't found
     */
    public static IEntity getEntityByName(IEntity entityNode, String name) {
        // The first entity with the name in getEntities order wins, so a nested entity is found
        // only if no earlier one shares its name.
        return getEntities(entityNode).stream().filter(entity -> entity.getName().equals(name))
                .findFirst().orElse(null);
    }

    /**
     * Given a root entity definition, lists the total set of entities comprising the view.
     *
     * @param entity root entity
     * @return list of entities
     */
    public static List<IEntity> getEntities(IEntity entity) {
        // The deque works as a queue: push and pop use the head while addAll appends at the tail,
        // so entities come out breadth-first. Example: root R relating to A and B, with A relating
        // to C, gives R, A, B, C.
        IEntity currentEntity = entity;
        List<IEntity> entities = new ArrayList<>();
        // A null root gives an empty list.
        if (currentEntity != null) {
            Deque<IEntity> entityStack = new ArrayDeque<>();
            entityStack.push(currentEntity);
            while (!entityStack.isEmpty()) {
                currentEntity = entityStack.pop();
                entities.add(currentEntity);
                if (!currentEntity.getEntityRelationships().isEmpty()) {
                    // There is no visited set, so relationships must form a tree: an entity
                    // reached twice is listed twice, and a cycle never ends.
                    entityStack.addAll(currentEntity.getEntityRelationships().stream()
                            .map(IEntityRelationship::getEntity).collect(Collectors.toList()));
                }
            }
        }

        return entities;
    }

    /**
     * Given a view definition, lists the total set of entities comprising the view.
     *
     * @param view root view
     * @return list of entities
     */
    public static List<IEntity> getEntities(IView view) {
        return getEntities(view.getEntity());
    }

    /**
     * Given a view, finds the matching field within its own or its geometry fields.
     *
     * @param view root view
     * @param name field to find
     * @return matching field or null if one isn't found
     */
    public static IField getFieldByName(IAbstractView view, String name) {
        List<IField> fields = view.getFields();
        // Copied so the geometry field can be appended without touching the view's list, which
        // View may hold as unmodifiable. It goes last, so a regular field with the same name takes
        // precedence.
        List<IField> fieldsList = new ArrayList<>(fields);
        if (view.getGeometryField() != null) {
            // The geometry field must also implement IField, or this cast throws.
            fieldsList.add((IField) view.getGeometryField());
        }
        return getFieldByName(fieldsList, name);
    }

    /**
     * Given a field list, finds a field of the given name.
     *
     * @param fieldList list of fields to search
     * @param name      field to find
     * @return matching field or null if one is not found
     */
    public static IField getFieldByName(List<IField> fieldList, String name) {
        return fieldList.stream().filter(resultField -> resultField.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Given a view definition, finds the objectID field.
     *
     * @param query view
     * @return objectID field or null if one is not found
     */
    public static IField findFirstOIDField(IAbstractView query) {
        // Only the regular field list is scanned. With several OID-typed fields, the first in list
        // order is returned.
        return query.getFields().stream()
                .filter(resultField -> resultField.getType() == esriFieldType.esriFieldTypeOID)
                .findFirst().orElse(null);
    }

    /**
     * Given a view definition, finds the entity field with the given name.
     *
     * @param view      view to search in
     * @param fieldName field to find
     * @return matching entity field or null if one is not found
     */
    public static IEntityField getEntityFieldByName(IAbstractView view, String fieldName) {

        // Here the geometry field is checked first, the reverse of getFieldByName's precedence.
        Object found = null;

        if (view.getGeometryField() != null && ((IField) view.getGeometryField()).getName().equals(fieldName)) {
            found = view.getGeometryField();
        }

        // If the geometry field matched by name but is not an IEntityField, the field list is not
        // searched and null is returned.
        if (found == null) {
            found = getEntityFieldByName(view.getFields(), fieldName);
        }

        if (found != null && found instanceof IEntityField) {
            return (IEntityField) found;
        }

        return null;
    }

    /**
     * Given a list of fields, finds the first entity field with the given name
     *
     * @param fieldList  list of fields to search in
     * @param fieldName  field to find
     * @return entity field representing the given field or null if one is not found
     */
    public static IEntityField getEntityFieldByName(List<IField> fieldList, String fieldName) {
        // The instanceof test runs before the name check, so the cast cannot fail and null entries
        // are skipped.
        return (IEntityField) fieldList.stream()
                .filter(field -> ((field instanceof IEntityField) && (field.getName().equals(fieldName))))
                .findFirst().orElse(null);
    }

    /**
     * Finds a field based on its name within the given list.
     *
     * @param fieldList list of fields
     * @param fieldName field name
     * @return field object matching the name or null if one isn't found
     */
    public static IViewField getViewFieldByName(List<IField> fieldList, String fieldName) {
        IViewField matchingField = (IViewField) fieldList.stream()
                .filter(field -> ((field instanceof IViewField) && (field.getName().equals(fieldName))))
                .findFirst().orElse(null);
        return matchingField;
    }

    /**
     * Finds a field based on its name within the given list.
     *
     * @param fieldList list of fields
     * @param fieldName field name
     * @return field object matching the name or null if one isn't found
     */
    public static IField getAdvancedViewFieldByName(List<IField> fieldList, String fieldName) {
        // The instanceof test is true for every non-null entry; its only effect is to skip null
        // entries.
        IField matchingField = fieldList.stream()
                .filter(field -> ((field instanceof IField) && (field.getName().equals(fieldName))))
                .findFirst().orElse(null);
        return matchingField;
    }

    /**
     * Given a view definition, determines if the view has a single entity.
     *
     * @param view view to search
     * @return true if the view is composed of a single entity, false otherwise
     */
    public static boolean isSingleEntity(IView view) {
        return getEntities(view).size() == 1;
    }

    /**
     * Given a view definition, determines if the view has an aggregate field.
     *
     * @param view view to search
     * @return true if the view contains at least one aggregate field, false otherwise
     */
    public static boolean hasAggregatedField(IAbstractView view) {
        return view.getFields().stream().anyMatch(field -> field.getStatistic() != null);
    }

    /**
     * Given a view definition, determines if the objectID field is a calculation.
     *
     * @param view view to check
     * @return true if the objectID is not a normal field, false otherwise
     */
    public static boolean isOIDFieldCalculated(IAbstractView view) {
        // With no OID field this is false, since instanceof on null is false.
        return findFirstOIDField(view) instanceof ICalculatedField;
    }

    /**
     * Returns the value of the given property from the view JSON.
     *
     * @param json      Object which contains the view information
     * @param viewID    id.
     * @param propertyName The parameter inside this JSON.
     * @return parameter/property value
     */
    public static String getAdvancedViewProperty(JSONObject json, String viewID, String propertyName) {
        String property = null;
        try {
            // Any lookup failure, such as a missing key, is reported as an invalid parameter
            // naming the view and property.
            property = json.getString(propertyName);
        } catch (Exception ex) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_PARAMETER, viewID, propertyName);
        }
        return property;
    }

    /**
     * A required field is needed for the property.
     *
     * Throws an exception if no field with the given value as its name is found.
     *
     * @param fieldList        field list
     * @param fieldValue       value of the field
     * @param fieldName        name of the field
     * @param viewID           view id to use when logging error
     * @return field based on the name
     */
    public static IField getRequiredAdvancedViewField(List<IField> fieldList, String fieldValue, String fieldName, String viewID) {
        // The field is looked up by fieldValue, while the error names fieldName, the property that
        // held it.
        IField field = getAdvancedViewFieldByName(fieldList, fieldValue);
        if (field == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_PARAMETER, viewID, fieldName);
        }
        return field;
    }

    /**
     * Traverses the JSON (A list of Views inside an AdvancedView) to retrieve the view
     * information given the specific id.
     *
     * @param viewsJson JSON which contains the information of the Views.
     * @param viewId View ID
     * @return JSON which contains the information of the View.
     */
    public static JSONObject getView(JSONArray viewsJson, String viewId) {
        JSONObject viewJson = null;
        // A null array gives null. Every element must be an object with a string id, or
        // getJSONObject and getString throw. The first matching id wins.
        if (viewsJson != null) {
            for (int i = 0; i < viewsJson.length(); i++) {
                if (viewsJson.getJSONObject(i).getString("id").equals(viewId)) {
                     viewJson = viewsJson.getJSONObject(i);
                     break;
                }
            }
        }
        return viewJson;
    }

    /**
     * Returns a required parameter in {@code AdvancedType}.
     * If the parameter was not found, then this will throw a required exception.
     * @param viewType type object representing the view
     * @param viewID id of the view
     * @param propertyName property name to look for
     * @param propertyType property type to look for
     * @param <T> generic type
     * @return parameter/property get value
     */
    public static <T> T getRequiredViewProperty(AdvancedType  viewType, String viewID, String propertyName, Class<T> propertyType) {
        Optional<T> value = null;
        try {
            // A conversion failure, such as a NumberFormatException, and an absent value both
            // become the same invalid-parameter error.
            value = getOptionalViewProperty(viewType, propertyName, propertyType);
        } catch (Exception ex) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_PARAMETER, viewID, propertyName);
        }
        if (!value.isPresent()) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_PARAMETER, viewID, propertyName);
        }
        return value.get();
    }

    /**
     * Returns an optional parameter in {@code AdvancedType}.
     * This will try to parse if the requested value is not a String.
     * If the parameter was not found, then a {@code Optional#empty()} value is returned.
     * @param viewType type object representing the view
     * @param propertyName property name to look for
     * @param propertyType property type to look for
     * @param <T> generic type
     * @return property value or empty if one isn't found
     */
    public static <T> Optional<T> getOptionalViewProperty(AdvancedType viewType, String propertyName, Class<T> propertyType) {
        Object property = viewType.get(propertyName);
        if (property == null) {
            return Optional.empty();
        }
        // Dispatch is by class name, so only the boxed types convert. int.class is named "int" and
        // falls through to the unchecked default.
        switch (propertyType.getName()) {
            case "java.lang.Double":
                return ViewUtil.getDoubleValue(property);
            case "java.lang.Integer":
                return ViewUtil.getIntValue(property);
            case "java.lang.Long":
                return ViewUtil.getLongValue(property);
            case "java.lang.Boolean":
                return ViewUtil.getBooleanValue(property);
            default:
                // Unchecked cast: a value of another type is only detected when the caller uses
                // it, as a ClassCastException.
                return Optional.of((T) property);
        }
    }

    /**
     * Convenience method to convert the value to double.
     * @param property value to convert
     * @param <T> generic type
     * @return optional holding the double value
     */
    private static <T> Optional<T> getDoubleValue(Object property) {
        // Parsing the string form accepts both numbers and numeric strings: "2.5" gives 2.5 and an
        // Integer 3 gives 3.0.
        Double result = Double.valueOf(property.toString());
        return (Optional<T>) Optional.of(result);
    }

    /**
     * Convenience method to convert the value to an int.
     * @param property value to convert
     * @param <T> generic type
     * @return optional holding the integer value
     */
    private static <T> Optional<T> getIntValue(Object property) {
        // A fractional value fails here: a stored Double 3.0 becomes "3.0", which Integer.valueOf
        // rejects with NumberFormatException.
        Integer result = Integer.valueOf(property.toString());
        return (Optional<T>) Optional.of(result);
    }

    /**
     * Convenience method to convert the value to a long.
     * @param property value to convert
     * @param <T> generic type
     * @return optional holding the long value
     */
    private static <T> Optional<T> getLongValue(Object property) {
        // Values outside the long range, or with a fractional part, throw NumberFormatException.
        Long result = Long.valueOf(property.toString());
        return (Optional<T>) Optional.of(result);
    }

    /**
     * Convenience method to convert the value to a boolean.
     * @param property value to convert
     * @param <T> generic type
     * @return optional holding the boolean value
     */
    private static <T> Optional<T> getBooleanValue(Object property) {
        // Never throws: only "true" in any case gives true, so "yes" or "1" give false.
        Boolean result = Boolean.valueOf(property.toString());
        return (Optional<T>) Optional.of(result);
    }


}

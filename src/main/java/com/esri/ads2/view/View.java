package com.esri.ads2.view;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipType;
import com.esri.ads2.AbstractView;
import com.esri.ads2.Entity;
import com.esri.ads2.GeometryField;
import com.esri.ads2.deserialize.ViewDeserializer;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;

/**
 * Concrete implementation for a view definition and its corresponding structure.
 */
@JsonDeserialize(using = ViewDeserializer.class)
public class View extends AbstractView implements IView {

    /**
     * View ID.
     */
    private final String viewID;

    /**
     * Cached object ID field.
     */
    private final IField oidField;

    /**
     * Fields in the view.
     */
    private final List<IField> fields;

    /**
     * Geometry field, possibly null.
     */
    private final GeometryField geometryField;

    /**
     * Query where filter.
     */
    private final ICondition queryWhereFilter;

    /**
     * Query having filter.
     */
    private final ICondition queryHavingFilter;

    /**
     * Root entity.
     */
    private final IEntity entity;

    /**
     * Set of relationship results.
     */
    private EnumMap<esriEntityRelationshipType, Boolean> containsRelationship =
            new EnumMap<esriEntityRelationshipType, Boolean>(esriEntityRelationshipType.class);

    /**
     * Creates a new instance.
     *
     * @param rootEntity    root entity definition
     * @param fields        list of fields in the view
     * @param geometryField geometry definition, possibly null
     */
    public View(Entity rootEntity, List<IField> fields, GeometryField geometryField) {
        // This constructor stores the caller's list as is, without an unmodifiable wrapper, and
        // leaves the view id null.
        this.entity = rootEntity;
        this.viewID = null;
        this.fields = fields;
        // Must follow the fields assignment: getObjectIdField reads getFields().
        this.oidField = getObjectIdField();
        this.geometryField = geometryField;
        this.queryHavingFilter = null;
        this.queryWhereFilter = null;
    }

    /**
     * Creates a new instance.
     *
     * @param rootEntity        root entity definition
     * @param fields            list of fields in the view
     * @param geometryField     geometry definition, possibly null
     * @param queryWhereFilter  query where filter
     * @param queryHavingFilter query having filter
     * @param oidField          objectID field definition
     * @param viewID            view id
     */
    public View(IEntity rootEntity, List<IField> fields, GeometryField geometryField, ICondition queryWhereFilter, ICondition queryHavingFilter, IField oidField, String viewID) {
        this.entity = rootEntity;
        // Read-only wrapper over the caller's list; changes the caller makes still show through.
        this.fields = Collections.unmodifiableList(fields);
        this.geometryField = geometryField;
        this.queryWhereFilter = queryWhereFilter;
        this.queryHavingFilter = queryHavingFilter;
        // Taken as given, so it may differ from the first OID-typed field that getObjectIdField
        // returns. getOIDFieldName uses this one.
        this.oidField = oidField;
        this.viewID = viewID;
    }

    /**
     * @return The view id
     */
    @Override
    public String getId() {
        return this.viewID;
    }

    /**
     * @param rootEntity        root entity definition
     * @param fields            list of fields in the view
     * @param geometryField     geometry definition, possibly null
     * @param queryWhereFilter  query where filter
     * @param queryHavingFilter query having filter
     * @param viewID            view id
     */
    public View(IEntity rootEntity, List<IField> fields, GeometryField geometryField, ICondition queryWhereFilter, ICondition queryHavingFilter, String viewID) {
        this.entity = rootEntity;
        this.fields = Collections.unmodifiableList(fields);
        this.geometryField = geometryField;
        this.queryWhereFilter = queryWhereFilter;
        this.queryHavingFilter = queryHavingFilter;
        // As in the first constructor, this needs fields to be set first.
        this.oidField = getObjectIdField();
        this.viewID = viewID;
    }

    /**
     * @return View ID.
     */
    public String getViewID() {
        return viewID;
    }

    /**
     * @return The fields of this view.
     */
    @Override
    public List<IField> getFields() {
        return this.fields;
    }

    @Override
    public GeometryField getGeometryField() {
        return this.geometryField;
    }

    /**
     * @return Root entity.
     */
    @Override
    public IEntity getEntity() {
        return this.entity;
    }

    @Override
    public IField getObjectIdField() {
        // Scans the fields on every call and returns the first OID-typed one, or null.
        return getFields().stream().filter(field -> field.getType() == esriFieldType.esriFieldTypeOID).findFirst()
                .orElse(null);
    }

    @Override
    public ICondition getWhereFilter() {
        return queryWhereFilter;
    }

    @Override
    public ICondition getHavingFilter() {
        return queryHavingFilter;
    }

    @Override
    public String getOIDFieldName() {
        if (oidField == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "view " + viewID + "has no OID field");
        }

        return oidField.getName();
    }

    @Override
    public boolean contains(esriEntityRelationshipType type) {

        // Results, including false, are cached per relationship type, so the entity tree is
        // assumed not to change afterwards.
        if (containsRelationship.containsKey(type)) {
            return containsRelationship.get(type);
        }

        Deque<IEntity> stack = new ArrayDeque<>();
        // The root entity must be non-null: ArrayDeque rejects null elements.
        stack.push(entity);
        while (!stack.isEmpty()) {
            IEntity current = stack.pop();
            if (current instanceof IViewEntity) {
                IViewEntity viewEntity = (IViewEntity) current;
                // A view entity is searched recursively through its view's contains.
                if (viewEntity.getView().contains(type)) {
                    containsRelationship.put(type, true);
                    return true;
                }
            }
            for (IEntityRelationship relationship : current.getEntityRelationships()) {
                // Each relationship's type is tested before its entity is queued; a match returns
                // at once.
                if (relationship.getType() == type) {
                    containsRelationship.put(type, true);
                    return true;
                }
                // Depth-first: push and pop share the head. There is no visited set, so
                // relationships must not form a cycle.
                stack.push(relationship.getEntity());
            }
        }
        containsRelationship.put(type, false);
        return false;
    }


}

/*
 * Decides whether a spatial table hint should be generated for an entity and which geometry field
 * it should name. getFieldToSpatialHint gives up when the view reports a FULL relationship.
 * Otherwise it first looks at the entity's own relationships, treating the entity as the parent,
 * and then at the relationship passed in, treating the entity as the child. The first field found
 * is handed to the dialect's generateSpatialTableHint. Both checks accept only a relationship
 * whose operator is not EQUALS and whose type is INNER or LEFT, and they read only the first key
 * field on each side. In both cases the hinted field is the polygon-typed CatalogField, matched
 * against a point-typed CatalogField on the other side. The class holds no state.
 */
package com.esri.ads2.queries.util;

import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipOperator;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogField;

import java.util.List;
import java.util.Optional;

public class SpatialHintingHelper {
    private SpatialHintingHelper() {
    }

    /**
     * Returns whatever the dialect builds for the chosen field, so an empty result can come from
     * this class or from the dialect. The parent-side check takes priority, and entityRelationship
     * is consulted only if that check finds nothing.
     */
    public static Optional<SQLPart> getFieldToSpatialHint(IEntity entity, Optional<IEntityRelationship> entityRelationship,
                                                          FunctionDialect dialect, IView view) {
        if (view.contains(esriEntityRelationshipType.FULL)) {
            return Optional.empty();
        }
        // Only a CatalogEntity can qualify as parent; any other entity yields empty here and falls
        // through to the child-side check.
        Optional<IField> fieldToHint = spatialHintAsParentEntity(entity);

        if (fieldToHint.isPresent()) {
            return dialect.generateSpatialTableHint(entity, fieldToHint.get());
        } else if (entityRelationship.isPresent()) {
            fieldToHint = spatialHintAsChildEntity(entityRelationship.get());
            if (fieldToHint.isPresent()) {
                return dialect.generateSpatialTableHint(entity, fieldToHint.get());
            }
        }
        return Optional.empty();
    }

    /**
     * Looks for a polygon key on this entity joined to a point key on a CatalogEntity child. It
     * returns the parent's polygon key field.
     */
    private static Optional<IField> spatialHintAsParentEntity(IEntity entity) {
        if (isCatalogEntity(entity)) {
            // Only the first qualifying relationship in list order is examined. If its key types
            // do not match, later relationships are not tried.
            Optional<IEntityRelationship> candidateChildRelationship = getSpatialHintableChildEntity(entity.getEntityRelationships());
            if (candidateChildRelationship.isPresent()) {
                // get(0) assumes each key list has at least one field; an empty list throws
                // IndexOutOfBoundsException.
                return checkDatatypesForParentEntityHint(candidateChildRelationship.get().getParentKeyFields().get(0),
                        candidateChildRelationship.get().getKeyFields().get(0), candidateChildRelationship.get().getEntity());
            }
        }
        return Optional.empty();
    }

    private static boolean isCatalogEntity(IEntity entity) {
        return entity instanceof CatalogEntity;
    }

    /**
     * Accepts a relationship whose operator is anything but EQUALS, for example a spatial
     * operator, and whose join type is INNER or LEFT. The test is the same as in
     * isCorrectJoinType.
     */
    private static Optional<IEntityRelationship> getSpatialHintableChildEntity(List<IEntityRelationship> entityRelationships) {
        for (IEntityRelationship entityRelationship : entityRelationships) {
            if (!esriEntityRelationshipOperator.EQUALS.equals(entityRelationship.getOperator()) &&
                    (esriEntityRelationshipType.INNER.equals(entityRelationship.getType()) ||
                            esriEntityRelationshipType.LEFT.equals(entityRelationship.getType()))) {
                return Optional.of(entityRelationship);
            }
        }
        return Optional.empty();
    }

    /**
     * All three conditions must hold: the parent key is a polygon, the child key is a point, and
     * the child entity is a CatalogEntity.
     */
    private static Optional<IField> checkDatatypesForParentEntityHint(IField parentKey, IField childKey, IEntity childEntity) {
        if (
                isCatalogGeometryOfType(parentKey, esriGeometryType.esriGeometryPolygon)
                        && isCatalogGeometryOfType(childKey, esriGeometryType.esriGeometryPoint)
                        && childEntity instanceof CatalogEntity) {
            return Optional.of(parentKey);
        }
        return Optional.empty();
    }

    /**
     * Despite its name, the second parameter is just the geometry type to compare against; callers
     * pass both polygon and point. A non-CatalogField is always false.
     */
    private static boolean isCatalogGeometryOfType(IField parentKey, esriGeometryType esriGeometryPolygon) {
        return parentKey instanceof CatalogField &&
                esriGeometryPolygon.equals(((CatalogField) parentKey).getGeometryType());
    }

    /**
     * This is the reverse case, where the parent key is a point and this entity's key is a
     * polygon. The child's own polygon key field is returned.
     */
    private static Optional<IField> spatialHintAsChildEntity(IEntityRelationship entityRelationship) {
        if (isCorrectJoinType(entityRelationship)) {
            IField parentGeometryKey = entityRelationship.getParentKeyFields().get(0);
            if (parentGeometryKey instanceof CatalogField &&
                    esriGeometryType.esriGeometryPoint.equals(((CatalogField) parentGeometryKey).getGeometryType())) {
                IField childKeyField = entityRelationship.getKeyFields().get(0);
                if (childKeyField instanceof CatalogField
                        && esriGeometryType.esriGeometryPolygon.equals(((CatalogField) childKeyField).getGeometryType())) {
                    return Optional.of(childKeyField);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Same test as getSpatialHintableChildEntity, applied to a single relationship.
     */
    private static boolean isCorrectJoinType(IEntityRelationship entityRelationship) {
        return !esriEntityRelationshipOperator.EQUALS.equals(entityRelationship.getOperator()) &&
                (esriEntityRelationshipType.INNER.equals(entityRelationship.getType()) ||
                        esriEntityRelationshipType.LEFT.equals(entityRelationship.getType()));
    }
}

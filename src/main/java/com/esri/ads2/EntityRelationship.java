/*
 * Links an entity to its parent entity through two lists of key fields. The operator and
 * relationship type are read on demand from the JSON properties handed to the PropertySet parent.
 * The entities and key field lists are stored as given and returned as the same references.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IEntityRelationshipOperator;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipOperator;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipType;

import java.util.List;

import org.json.JSONObject;

public final class EntityRelationship extends PropertySet implements IEntityRelationship {

    private final IEntity entity;
    private final IEntity parentEntity;
    private final List<IField> keyFields;
    private final List<IField> parentKeyFields;

    public EntityRelationship(JSONObject jsonObject, IEntity entity, IEntity parentEntity, List<IField> keyFields, List<IField> parentKeyFields) {
        super(jsonObject);

        this.parentEntity = parentEntity;
        this.entity = entity;
        this.keyFields = keyFields;
        this.parentKeyFields = parentKeyFields;
    }

    @Override
    public IEntity getEntity() {
        return entity;
    }

    public IEntity getParentEntity() {
        return parentEntity;
    }

    @Override
    public List<IField> getKeyFields() {
        return keyFields;
    }

    @Override
    public List<IField> getParentKeyFields() {
        return parentKeyFields;
    }

    @Override
    public IEntityRelationshipOperator getOperator() {
        // When the "operator" property gives no match from fromString, the relationship falls back
        // to EQUALS. As a result this method does not return null.
        String op = getString("operator");
        esriEntityRelationshipOperator e = esriEntityRelationshipOperator.fromString(op);
        if (e != null) {
            return e;
        }
        return esriEntityRelationshipOperator.EQUALS;
    }

    @Override
    public esriEntityRelationshipType getType() {
        // Unlike getOperator, there is no default here. Whatever fromString yields for the "type"
        // property is returned.
        return esriEntityRelationshipType.fromString(getString("type"));
    }
}

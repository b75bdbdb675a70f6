/*
 * Links to a related entity through key and parent key field lists, with an operator and a type.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IEntityRelationship {
    IEntity getEntity();
    List<IField> getKeyFields();
    List<IField> getParentKeyFields();
    IEntityRelationshipOperator getOperator();
    esriEntityRelationshipType getType();
}

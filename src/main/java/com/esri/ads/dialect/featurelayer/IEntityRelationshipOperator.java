/*
 * Marker type with no members for the operator of an entity relationship.
 */
package com.esri.ads.dialect.featurelayer;

public interface IEntityRelationshipOperator {
}

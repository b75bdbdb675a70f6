/*
 * Marker subtype of IEntity that adds no members.
 */
package com.esri.ads.dialect.featurelayer;

public interface ICatalogEntity extends IEntity {
}

/*
 * An entity that wraps a view, so a view can take an entity's place.
 */
package com.esri.ads.dialect.featurelayer;

public interface IViewEntity extends IEntity {
    IAbstractView getView();
}

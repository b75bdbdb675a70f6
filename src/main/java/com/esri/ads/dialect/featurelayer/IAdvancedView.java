/*
 * A view that adds the id of a related view to the common view shape.
 */
package com.esri.ads.dialect.featurelayer;

public interface IAdvancedView extends IAbstractView {
    String getRelatedViewID();
}

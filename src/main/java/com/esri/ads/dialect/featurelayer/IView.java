/*
 * A view over one entity, with where and having filter conditions.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICondition;

public interface IView extends IAbstractView {
    IEntity getEntity();
    ICondition getWhereFilter();
    ICondition getHavingFilter();
}

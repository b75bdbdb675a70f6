/*
 * An entity that belongs to a view. It passes its name and associated condition to Entity and
 * keeps the view, which getView returns unchanged.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;

public class ViewEntity extends Entity implements IViewEntity {

    private final IAbstractView view;

    public ViewEntity(IAbstractView view, String name, ICondition associatedCondition) {
        super(name, associatedCondition);
        this.view = view;
    }

    @Override
    public IAbstractView getView() {
        return view;
    }
}

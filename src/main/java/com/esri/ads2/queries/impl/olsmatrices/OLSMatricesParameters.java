/*
 * Adapts an OLSMatrices view type to IOLSMatricesParameters, answering each getter by delegating
 * straight to the wrapped view for the y field and x fields.
 */
package com.esri.ads2.queries.impl.olsmatrices;

import com.esri.ads.dialect.advancedCapabilities.IOLSMatricesParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.impl.OLSMatrices;

import java.util.List;

public class OLSMatricesParameters implements IOLSMatricesParameters {

    private final OLSMatrices viewtype;

    public OLSMatricesParameters(OLSMatrices viewtype) {
        this.viewtype = viewtype;
    }

    @Override
    public IField getYField() {
        return viewtype.getYField();
    }

    @Override
    public List<IField> getXFields() {
        return viewtype.getXFields();
    }

}

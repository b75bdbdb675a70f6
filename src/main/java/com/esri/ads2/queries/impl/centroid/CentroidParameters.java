/*
 * Copies the extra field list and the asRoundEarth flag from a Centroid view type once, for the
 * ICentroidParameters getters that centroid queries read.
 */
package com.esri.ads2.queries.impl.centroid;

import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.impl.Centroid;

import java.util.List;

/**
 * Implements ICentroidParameters from a centroid view type.
 *
 */
public class CentroidParameters implements ICentroidParameters {

  private final List<IField> additionalFields;
  private final boolean asRoundEarth;

  public CentroidParameters(Centroid viewType) {

    this.additionalFields = viewType.getAdditionalFields();
    // A missing asRoundEarth property reads as null and becomes false, so the primitive field
    // never has to unbox a null.
    this.asRoundEarth = (viewType.getBoolean("asRoundEarth") == null)
            ? false
            : viewType.getBoolean("asRoundEarth");
  }

  @Override
  public List<IField> getAdditionalFields() {

    return additionalFields;
  }

  @Override
  public boolean isAsRoundEarth() {

    return asRoundEarth;
  }

}

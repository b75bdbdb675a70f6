/*
 * Reads the find-nearest options from a FindNearest view type once: the search cutoff distance,
 * the maximum count, the target view ID and the same-source flag. Only nearViewId is required. The
 * other three fall back to 0.0, 0 and false when they are absent.
 */
package com.esri.ads2.queries.impl.findnearest;

import com.esri.ads.dialect.advancedCapabilities.IFindNearestParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.impl.FindNearest;

/**
 * Implements IFindNearestParameters from a find-nearest view type.
 *
 */
public class FindNearestParameters implements IFindNearestParameters {

  final int limit;
  final double distance;
  final String toViewId;
  final boolean isSameSource;

  public FindNearestParameters(
          FindNearest viewtype, IAbstractView view
  ) {

    this.distance = ViewUtil
            .getOptionalViewProperty(viewtype, "searchCutoff", Double.class)
            .orElse(0.0);
    this.limit = ViewUtil
            .getOptionalViewProperty(viewtype, "maxCount", Integer.class)
            .orElse(0);
    // Unlike the optional lookups, the required lookup also receives the current view's ID.
    this.toViewId = ViewUtil
            .getRequiredViewProperty(viewtype, view.getId(), "nearViewId", String.class);
    this.isSameSource = ViewUtil
            .getOptionalViewProperty(viewtype, "sameSource", Boolean.class)
            .orElse(false);
  }

  @Override
  public double getDistance() {

    return this.distance;
  }

  @Override
  public int getLimit() {

    return this.limit;
  }

  /**
   * This getter is not an interface override; it returns the nearViewId value read in the
   * constructor.
   */
  public String getToViewId() {

    return this.toViewId;
  }

  @Override
  public boolean isSameSource() {

    return isSameSource;
  }

}

/*
 * Adapts a Trendline view type to ITrendlineParameters. The x and y fields are read from the view
 * on each call, while the regression type is resolved once from the optional regressionType
 * property and defaults to linear.
 */
package com.esri.ads2.queries.impl.trendline;

import com.esri.ads.dialect.advancedCapabilities.ITrendlineParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.impl.Trendline;

public class TrendlineParameters implements ITrendlineParameters {
    private final String type;
	private final Trendline viewtype;
	public TrendlineParameters(Trendline viewtype) {
		this.type = ViewUtil.getOptionalViewProperty(viewtype, "regressionType", String.class).orElse("linear");
		this.viewtype = viewtype; 
	}

	public IField getXField() {
		return viewtype.getXField();
	}

	public  IField getYField() {
		return viewtype.getYField();
	}
	public String getType() {
		return type;
	}

}

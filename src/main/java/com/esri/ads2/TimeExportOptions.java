/*
 * Reads optional time export settings from a JSON object: an offset, its units and a cumulative
 * flag. Each value is null when its key is missing or holds JSON null, and all three are null when
 * no object is given.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.ITimeExportOptions;
import com.esri.ads.dialect.featurelayer.esriTimeUnits;

import org.json.JSONObject;

public class TimeExportOptions implements ITimeExportOptions {

	private final Integer timeOffset;
	private final esriTimeUnits units;
	private final Boolean cumulative;

	/**
	 * Package-private, so instances are created within this package, as TimeInfo does.
	 */
	TimeExportOptions(JSONObject jObj) {
		if (jObj != null) {
			// Both has and isNull are checked because getInt throws on a missing or null value.
			// For example, {"timeOffset": null} yields null rather than an exception.
			this.timeOffset = jObj.has("timeOffset") && !jObj.isNull("timeOffset") ? jObj.getInt("timeOffset") : null;
			this.units = jObj.has("timeOffsetUnits") && !jObj.isNull("timeOffsetUnits")
					? esriTimeUnits.fromString(jObj.getString("timeOffsetUnits")) : null;
			this.cumulative = jObj.has("timeDataCumulative") && !jObj.isNull("timeDataCumulative")
					? jObj.getBoolean("timeDataCumulative") : null;

		} else {

			this.timeOffset = null;
			this.units = null;
			this.cumulative = null;
		}
	}

	@Override
	public Integer getTimeOffset() {
		return this.timeOffset;
	}

	@Override
	public esriTimeUnits getTimeOffsetUnits() {
		return this.units;
	}

	@Override
	public Boolean isTimeDataCumulative() {
		return this.cumulative;
	}

}

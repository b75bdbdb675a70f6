/*
 * Builds a layer's time settings from a JSON object. It resolves the start, end and track id field
 * names against the layer's fields, and copies the time extent, export options and interval. All
 * parsing happens once in the constructor, and the getters return the stored results. Missing or
 * null keys give null fields, extent and options, while the interval and its units use opt lookups
 * instead.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.ITimeExportOptions;
import com.esri.ads.dialect.featurelayer.ITimeInfo;
import com.esri.ads.dialect.featurelayer.esriTimeUnits;
import com.esri.ads2.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeInfo implements ITimeInfo {

	private final IField startField;
	private final IField endField;
	private final IField trackIdField;
	private final long[] timeExtent;
	private final ITimeExportOptions exportOptions;
	private final Integer timeInterval;
	private final esriTimeUnits timeIntervalUnits;

	/**
	 * timeJson must be non-null, since each helper and both opt calls invoke methods on it.
	 */
	public TimeInfo(IFeatureLayer lyr, JSONObject timeJson) {
		this.startField = getField(lyr, timeJson, "startTimeField");
		this.endField = getField(lyr, timeJson, "endTimeField");
		this.trackIdField = getField(lyr, timeJson, "trackIdField");
		this.timeExtent = timeExtentFromJson(timeJson);
		this.exportOptions = exportOptionsFromJson(timeJson);
		
		// optInt gives 0 when the key is missing, so timeInterval becomes 0 rather than null in
		// that case. optString gives an empty string, which is passed on to fromString.
		this.timeInterval = timeJson.optInt("timeInterval");
		this.timeIntervalUnits = esriTimeUnits.fromString(timeJson.optString("timeIntervalUnits"));
		
	}
	
	private IField getField(IFeatureLayer lyr, JSONObject timeJson, String fieldToLookup) {
		// The name is looked up among lyr.getFields() only when the key holds a non-null value;
		// otherwise the field is null.
		if(timeJson.has(fieldToLookup) && !timeJson.isNull(fieldToLookup)){
			String fieldName = timeJson.getString(fieldToLookup); 
			IField fld =  ViewUtil.getFieldByName(lyr.getFields(), fieldName);
			return fld;
		}else{
			return null;
		}
	}

	private long[] timeExtentFromJson(JSONObject json) {
		if(json.has("timeExtent") && !json.isNull("timeExtent")) {
			JSONArray teArr = json.getJSONArray("timeExtent");
			// Only a two-element array is accepted, read as two longs. For example, [1000, 2000]
			// gives {1000, 2000}, while any other length yields null.
			if(teArr.length() == 2) {
				long[] te = new long[2];
				te[0] = teArr.getLong(0);
				te[1] = teArr.getLong(1);
				return te;
			}else{
				return null;
			}
		}else{
			return null;
		}
		
	}
	
	private ITimeExportOptions exportOptionsFromJson(JSONObject json) {
		// The key check keeps getJSONObject from throwing on a missing or null entry. The nested
		// object is then handed to TimeExportOptions.
		if(json.has("exportOptions") && !json.isNull("exportOptions"))
			return new com.esri.ads2.TimeExportOptions(json.getJSONObject("exportOptions"));
		else
			return null;
	}

	@Override
	public IField getStartTimeField() {
		return this.startField;
	}

	@Override
	public IField getEndTimeField() {
		return this.endField;
	}

	public IField getTrackIdField() { return this.trackIdField; }

	@Override
	public ITimeExportOptions getExportOptions() {
		return this.exportOptions;
	}

	public long[] getTimeExtent() {
		return this.timeExtent;
	}

	public Integer getTimeInterval() {
		return this.timeInterval;
	}

	public esriTimeUnits getTimeIntervalUnits() {
		return this.timeIntervalUnits;
	}
}

/*
 * Holds the parameters of a summary-bins request, mostly as raw strings. Fluent setters each
 * return this, and getters expose the values through ISummaryBinsParameters. The only conversion
 * is in setBoxSize.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;

public class SummaryBinsParameters implements ISummaryBinsParameters {

	private String where;
	private String geometry;
	private String geometryType;
	private String inSR;
	private String spatialRel;
	private String outSR;
	private String outStatistics;
	private Double boxSize;

	public SummaryBinsParameters setWhere(String where) {
		this.where = where;
		return this;
	}

	public SummaryBinsParameters setGeometry(String geometry) {
		this.geometry = geometry;
		return this;
	}

	public SummaryBinsParameters setGeometryType(String geometryType) {
		this.geometryType = geometryType;
		return this;
	}

	public SummaryBinsParameters setInSR(String inSR) {
		this.inSR = inSR;
		return this;
	}

	public SummaryBinsParameters setSpatialRel(String spatialRel) {
		this.spatialRel = spatialRel;
		return this;
	}

	public SummaryBinsParameters setOutSR(String outSR) {
		this.outSR = outSR;
		return this;
	}

	public SummaryBinsParameters setOutStatistics(String outStatistics) {
		this.outStatistics = outStatistics;
		return this;
	}

	/**
	 * Parses the text eagerly, so "250" becomes 250.0. Double.parseDouble throws
	 * NumberFormatException for non-numeric text and NullPointerException for null, and the error
	 * reaches the caller of this setter.
	 */
	public SummaryBinsParameters setBoxSize(String boxSize) {
		this.boxSize = Double.parseDouble(boxSize);
		return this;
	}

	@Override
	public String getWhere() {
		return where;
	}

	@Override
	public String getGeometry() {
		return geometry;
	}

	@Override
	public String getGeometryType() {
		return geometryType;
	}

	@Override
	public String getInSR() {
		return inSR;
	}

	@Override
	public String getSpatialRel() {
		return spatialRel;
	}

	@Override
	public String getOutSR() {
		return outSR;
	}

	@Override
	public String getOutStatistics() {
		return outStatistics;
	}

	@Override
	public Double getBoxSize() {
		return boxSize;
	}
}

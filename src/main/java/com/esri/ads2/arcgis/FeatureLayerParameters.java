/*
 * Holds the settings of one feature-layer query plus its classification options. Package-private
 * fluent setters, each returning this, fill it, and public getters expose it through
 * IFeatureLayerParameters and IClassificationParameters. Most setters assign directly. The setters
 * for object ids, time, order-by, group-by and statistics ignore a null or empty list, so an
 * earlier value stays in place. setOutFields ignores only null, and setGeometry is the one public
 * setter.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.advancedCapabilities.esriTimeInterval;
import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriQueryMode;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class FeatureLayerParameters implements
        IFeatureLayerParameters,
        IClassificationParameters {


    /**
     * Defaults to 0 rather than null, so getResultRecordCount returns 0 until a setter runs;
     * setResultRecordCount accepts null and can replace it.
     */
    private Integer resultRecordCount = 0;

    private Integer resultOffset;

    /**
     * Starts empty, and setOutStatistics refuses null or empty lists, so getOutStatistics never
     * returns null.
     */
    private List<IOutStatistic> outStatistics = new ArrayList<>();

    private List<String> groupByForStatistics;

    private List<IOrderBy> orderByFields;

    private Boolean returnExtentOnly;

    private Boolean returnCountOnly;

    private Boolean returnIdsOnly;

    private Boolean returnDistinctValues;

    private SpatialReference outSR;

    private Integer geometryPrecision;

    private Double maxAllowableOffset;

    private Boolean returnGeometry;

    private List<IField> outFields;

    private String spatialRel;

    private List<Timestamp> timeFilter;

    private ICondition where;

    /**
     * Stays null until setObjectIds receives a non-empty list; after that the same list instance
     * is cleared and refilled on each later call.
     */
    private List<Long> objectIds;

    private SpatialReference inSR;

    private String geometryType;

    private Geometry geometry;

    private esriQueryMode queryMode;

    private IClassificationDefinition classificationDefintion;

    /**
     * Primitive ints, so they read 0 until setMaxUniqueValues or setMaxSampleSize is called.
     */
    private int maxUniqueValues;

    private int maxSampleSize;

    private IField field;

    private int bins;

    @Override
    public esriQueryMode getQueryMode() {
        return queryMode;
    }

    @Override
    public ICondition getWhere() {
        return where;
    }

    @Override
    public List<Long> getObjectIds() {
        return objectIds;
    }

    @Override
    public List<Timestamp> getTimeFilter() {
        return timeFilter;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public SpatialReference getInSR() {
        return inSR;
    }

    @Override
    public String getSpatialRel() {
        return spatialRel;
    }

    @Override
    public List<IField> getOutFields() {
        return outFields;
    }

    @Override
    public Boolean isReturnGeometry() {
        return returnGeometry;
    }

    @Override
    public Double getMaxAllowableOffset() {
        return maxAllowableOffset;
    }

    @Override
    public Integer getGeometryPrecision() {
        return geometryPrecision;
    }

    @Override
    public SpatialReference getOutSR() {
        return outSR;
    }

    @Override
    public Boolean isReturnDistinctValues() {
        return returnDistinctValues;
    }

    @Override
    public Boolean isReturnIdsOnly() {
        return returnIdsOnly;
    }

    @Override
    public Boolean isReturnCountOnly() {
        return returnCountOnly;
    }

    @Override
    public Boolean isReturnExtentOnly() {
        return returnExtentOnly;
    }

    @Override
    public List<IOrderBy> getOrderByFields() {
        return orderByFields;
    }

    @Override
    public List<String> getGroupByForStatistics() {
        return groupByForStatistics;
    }

    @Override
    public List<IOutStatistic> getOutStatistics() {
        return outStatistics;
    }

    @Override
    public Integer getResultOffset() {
        return resultOffset;
    }

    @Override
    public Integer getResultRecordCount() {
        return resultRecordCount;
    }

    private List<IField> groupByFields;

    private List<IOutStatistic> statistics;

    private esriTimeInterval timeSeriesType;

    private long startTime;
    private long endTime;

    @Override
    public IClassificationDefinition getClassificationDefinition() {
        return classificationDefintion;
    }

    @Override
    public int getMaxUniqueValues() {
        return maxUniqueValues;
    }

    @Override
    public int getMaxSampleSize() {
        return maxSampleSize;
    }

    /**
     * Setters are package-private, so only code in this package can fill the object; the rest of
     * the program sees it through the read-only interfaces.
     */
    FeatureLayerParameters setClassificationDefinition(IClassificationDefinition classificationDefintion) {
        this.classificationDefintion = classificationDefintion;
        return this;
    }

    FeatureLayerParameters setWhere(ICondition where) {
        this.where = where;
        return this;
    }

    FeatureLayerParameters setQueryMode(esriQueryMode queryMode) {
        this.queryMode = queryMode;
        return this;
    }

    /**
     * Copies the ids into this object's own list, replacing any earlier ids. For example, setting
     * [1, 2] and then [3] leaves [3], while setting [1, 2] and then [] leaves [1, 2], because
     * empty input returns early.
     */
    FeatureLayerParameters setObjectIds(List<Long> objectIds) {

        if (isNullOrEmpty(objectIds)) {
            return this;
        }

        // The list is reused rather than replaced, so a list already returned by getObjectIds sees
        // the new contents.
        if (this.objectIds == null) {
            this.objectIds = new ArrayList<>();
        } else {
            this.objectIds.clear();
        }

        this.objectIds.addAll(objectIds);
        return this;
    }

    /**
     * Treats null the same as an empty list. The raw List type lets every list setter share this
     * check whatever its element type.
     */
    private boolean isNullOrEmpty(List list) {
        return list != null ? list.size() == 0 : true;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * show through getTimeFilter.
     */
    FeatureLayerParameters setTime(List<Timestamp> timeFilter) {

        if (isNullOrEmpty(timeFilter)) {
            return this;
        }

        this.timeFilter = timeFilter;

        return this;
    }

    public FeatureLayerParameters setGeometry(Geometry geometry) {
        this.geometry = geometry;
        return this;
    }

    FeatureLayerParameters setGeometryType(String geometryType) {
        this.geometryType = geometryType;
        return this;
    }

    FeatureLayerParameters setInSR(SpatialReference inSR) {
        this.inSR = inSR;
        return this;
    }

    FeatureLayerParameters setSpatialRel(String spatialRel) {
        this.spatialRel = spatialRel;
        return this;
    }

    /**
     * Unlike the other list setters, an empty list is accepted here. The list is copied, so the
     * caller's later changes do not affect this object.
     */
    FeatureLayerParameters setOutFields(List<IField> outFields) {

        if (outFields == null) {
            return this;
        }

        this.outFields = new ArrayList<>(outFields);

        return this;

    }

    FeatureLayerParameters setReturnGeometry(Boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
        return this;
    }

    FeatureLayerParameters setMaxAllowableOffset(Double maxAllowableOffset) {
        this.maxAllowableOffset = maxAllowableOffset;
        return this;
    }

    FeatureLayerParameters setGeometryPrecision(Integer geometryPrecision) {
        this.geometryPrecision = geometryPrecision;
        return this;
    }

    FeatureLayerParameters setOutSR(SpatialReference outSR) {
        this.outSR = outSR;
        return this;
    }

    FeatureLayerParameters setReturnDistinctValues(Boolean returnDistinctValues) {
        this.returnDistinctValues = returnDistinctValues;
        return this;
    }

    FeatureLayerParameters setReturnIdsOnly(Boolean returnIdsOnly) {
        this.returnIdsOnly = returnIdsOnly;
        return this;
    }

    FeatureLayerParameters setReturnCountOnly(Boolean returnCountOnly) {
        this.returnCountOnly = returnCountOnly;
        return this;
    }

    FeatureLayerParameters setReturnExtentOnly(Boolean returnExtentOnly) {
        this.returnExtentOnly = returnExtentOnly;
        return this;
    }

    /**
     * Keeps the caller's list reference, and an empty list leaves any earlier ordering in place.
     */
    FeatureLayerParameters setOrderByFields(List<IOrderBy> orderByFields) {

        if (isNullOrEmpty(orderByFields)) {
            return this;
        }

        this.orderByFields = orderByFields;
        return this;
    }

    /**
     * Like setOrderByFields, this stores the reference as given and skips null or empty input.
     */
    FeatureLayerParameters setGroupByForStatistics(List<String> groupByForStatistics) {

        if (isNullOrEmpty(groupByForStatistics)) {
            return this;
        }

        this.groupByForStatistics = groupByForStatistics;

        return this;
    }

    /**
     * Skipping null or empty input here keeps the non-null guarantee that the field's initial
     * empty list establishes.
     */
    FeatureLayerParameters setOutStatistics(List<IOutStatistic> outStatistics) {

        if (isNullOrEmpty(outStatistics)) {
            return this;
        }

        this.outStatistics = outStatistics;

        return this;
    }

    FeatureLayerParameters setResultOffset(Integer resultOffset) {
        this.resultOffset = resultOffset;
        return this;
    }

    FeatureLayerParameters setResultRecordCount(Integer resultRecordCount) {
        this.resultRecordCount = resultRecordCount;
        return this;
    }

    FeatureLayerParameters setMaxUniqueValues(int maxUniqueValues) {
        this.maxUniqueValues = maxUniqueValues;
        return this;
    }

    FeatureLayerParameters setMaxSampleSize(int maxSampleSize) {
        this.maxSampleSize = maxSampleSize;
        return this;
    }
}

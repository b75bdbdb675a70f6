package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.advancedCapabilities.esriTimeInterval;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.dialect.OutStatistic;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.IAdvancedViewType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Time series view over one field, split by a time interval between a start and an end time, with
 * group-by fields and out statistics.
 */
public class TimeSeries extends AdvancedType {
    private String onStatisticField;
    private List<IField> groupByFields;
    private List<IOutStatistic> outStatistics;
    private IField field;
    private esriTimeInterval timeInterval;
    private long startTime;
    private long endTime;

    /**
     * Enumeration of time series fields.
     */
    public enum TimeSeriesFieldAttributes implements IAdvancedViewType {
        BUCKET,
        LOW,
        HIGH;

        /**
         * BUCKET is an integer field, while LOW and HIGH are date fields.
         */
        public AdvancedViewField generateField() {
            switch (this) {
                case BUCKET:
                    return new AdvancedViewField("bucket", "bucket", esriFieldType.esriFieldTypeInteger);
                case LOW:
                    return new AdvancedViewField("low", "low", esriFieldType.esriFieldTypeDate);
                case HIGH:
                    return new AdvancedViewField("high", "high", esriFieldType.esriFieldTypeDate);
                default:
                    throw new AssertionError("Unknown operations " + this);
            }
        }
    }

    /**
     * Constructor.
     *
     * @param typeInfo      Properties specific to the view's type.
     * @param catalogFields The catalog fields.
     * @param viewID        The view's identifier.
     */
    public TimeSeries(JSONObject typeInfo, List<IField> catalogFields, String viewID) {
        super(typeInfo, catalogFields, viewID);

        this.type = Type.TIMESERIES;

        this.field = ViewUtil.getRequiredAdvancedViewField(catalogFields, ViewUtil.getRequiredViewProperty(this, viewID, "field", String.class), "field", viewID);
        this.groupByFields = getChartGroupByFields();
        this.outStatistics = getChartOutStatistics();

        // Only the first outStatistics entry names the statistic column, by the name that
        // getChartOutStatistics gave it. An empty array passes getChartOutStatistics but makes
        // get(0) throw.
        this.onStatisticField = outStatistics.get(0).getOutStatisticFieldName();

        String strTimeInterval = ViewUtil.getRequiredViewProperty(this, viewID, "timeInterval", String.class);
        // valueOf needs an exact, case-sensitive constant name and throws IllegalArgumentException
        // otherwise.
        this.timeInterval = esriTimeInterval.valueOf(strTimeInterval);

        // Both times are required, and nothing here checks that startTime precedes endTime.
        this.startTime = ViewUtil.getRequiredViewProperty(this, viewID, "startTime", Long.class);
        this.endTime = ViewUtil.getRequiredViewProperty(this, viewID, "endTime", Long.class);
    }

    /**
     * Describe the view fields.
     *
     * @return The view fields.
     */
    public List<IField> describeFields() {
        // If super keeps enum order, the result is bucket, then the statistic column inserted at
        // index 1, then low and high, then the group-by fields. The statistic column is typed as
        // an integer.
        List<IField> list = super.describeFields(TimeSeriesFieldAttributes.class);
        list.add(1, new AdvancedViewField(this.onStatisticField, this.onStatisticField, esriFieldType.esriFieldTypeInteger));
        list.addAll(groupByFields);
        return list;
    }

    /**
     * Get the field on which the time series is calculated.
     *
     * @return The field on which the time series is calculated.
     */
    public IField getField() {
        return field;
    }

    /**
     * Get the group by fields.
     *
     * @return The group by fields.
     */
    public List<IField> getGroupByFields() {
        return groupByFields;
    }

    /**
     * Get the out statistics.
     *
     * @return The out statistics.
     */
    public List<IOutStatistic> getOutStatistics() {
        return outStatistics;
    }

    /**
     * Return the time interval.
     */
    public esriTimeInterval getTimeInterval() {
        return timeInterval;
    }

    /**
     * Return the temporal filter's start time.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Return the temporal filter's end time.
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Get the view's group by fields.
     *
     * @return The view's group by fields.
     */
    private List<IField> getChartGroupByFields() {
        // Names not found in the catalog are skipped. Kept fields take their catalog name and
        // alias but are typed as strings. An empty array gives an empty list.
        List<IField> fields = new ArrayList<>();

        IField catalogField;

        JSONArray jsonArray = ViewUtil.getRequiredViewProperty(this, this.viewID, "groupByFields", JSONArray.class);

        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                catalogField = ViewUtil.getFieldByName(this.catalogFields, (String)jsonArray.getString(i));
                if (catalogField != null) {
                    fields.add(new AdvancedViewField(catalogField.getName(), catalogField.getAlias(), esriFieldType.esriFieldTypeString));
                }
            }
        }

        return fields;
    }

    /**
     * Get the view's out statistics.
     *
     * @return The view's out statistics.
     */
    private List<IOutStatistic> getChartOutStatistics() {
        // Each entry needs statisticType and onStatisticField, while outStatisticFieldName is
        // optional (optString yields "" when absent). Output names must be unique: two entries
        // both named "total" fail on the second with GENERAL_ERROR. The check uses the name as
        // OutStatistic reports it.
        List<IOutStatistic> statistics = new ArrayList<>();

        JSONArray outstatArray = ViewUtil.getRequiredViewProperty(this, this.viewID, "outStatistics", JSONArray.class);
        if (outstatArray.length() > 0) {
            HashSet<String> osnames = new HashSet<>();
            for (int i = 0; i < outstatArray.length(); i++) {
                JSONObject os = (JSONObject) outstatArray.get(i); 
                String stat = ViewUtil.getAdvancedViewProperty(os, this.viewID, "statisticType");
                String onStatisticFieldName = ViewUtil.getAdvancedViewProperty(os, this.viewID, "onStatisticField");
                String outName = os.optString("outStatisticFieldName");
                IField onStatField = ViewUtil.getFieldByName(catalogFields, onStatisticFieldName); 
                OutStatistic s = new OutStatistic(stat, onStatField, outName); 
                if (osnames.contains(s.getOutStatisticFieldName())) {
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR);
                } else {
                    statistics.add(s);
                    osnames.add(s.getOutStatisticFieldName());
                }
            }
        }

        return statistics;
    }
}

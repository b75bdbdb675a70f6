/*
 * Describes one output statistic for a query: the statistic kind, the field it is computed on, and
 * the name of the result column. The constructor runs its three setters in order. The statistic
 * type string is parsed into an enum, and the same raw string is used to build a default output
 * name when none is given.
 */
package com.esri.ads2.dialect;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.util.WebUtil;

public class OutStatistic implements IOutStatistic {

    private esriStatisticType statisticType;
    private IField onStatisticField;
    private String outStatisticFieldName;

    public OutStatistic(String statisticType, IField onStatisticField, String outStatisticFieldName) {
        setStatisticType(statisticType);
        setOnStatisticField(onStatisticField);
        setOutStatisticFieldName(outStatisticFieldName, statisticType, onStatisticField);
    }

    @Override
    public esriStatisticType getStatisticType() {
        return statisticType;
    }

    public void setStatisticType(String statisticType) {
        this.statisticType = esriStatisticType.fromString(statisticType);
    }

    @Override
    public IField getOnStatisticField() {
        return onStatisticField;
    }

    public void setOnStatisticField(IField onStatisticField) {
        this.onStatisticField = onStatisticField;
    }

    @Override
    public String getOutStatisticFieldName() {
        return outStatisticFieldName;
    }

    /**
     * Takes the raw type string and the field as arguments rather than reading this object's
     * fields, so the default name is built from the string as passed, not from the parsed enum.
     */
    public void setOutStatisticFieldName(String outStatisticFieldName, String statisticType, IField onStatisticField) {
        // Without an explicit name, default to "<statisticType>_<fieldName>"
        if (WebUtil.isBlank(outStatisticFieldName)) {
            // Example: type "sum" with field "pop" gives "sum_pop"; with a null field the name
            // becomes "sum_".
            String suffix = onStatisticField != null ? onStatisticField.getName() : "";
            this.outStatisticFieldName = statisticType + "_" + suffix;
        }
        else
        {
            this.outStatisticFieldName = outStatisticFieldName;
        }
    }

}

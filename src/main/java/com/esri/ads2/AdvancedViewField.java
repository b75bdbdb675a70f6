/*
 * Holds a name, an alias and a field type, each set once in the constructor. The other getters of
 * the interface return constant nulls, including the boxed Boolean from getNullable, so a caller
 * that unboxes it must check for null first.
 */
package com.esri.ads2;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAdvancedViewField;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * Computed column of an advanced view, referenced by its bare name. It has no backing column, so
 * everything but name, alias and type is null.
 */
public class AdvancedViewField implements IAdvancedViewField {
    /**
     * The bare column name used to refer to this computed column.
     */
    private final String name;
    private final String alias;
    private final esriFieldType type;

    public AdvancedViewField(String name, String alias, esriFieldType type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public esriFieldType getType() {
        return type;
    }

    /**
     * No statistic is attached to this column, so the result is always null.
     */
    @Override
    public esriStatisticType getStatistic() {
        return null;
    }

    /**
     * The Boolean is boxed, so null here means unknown; unboxing it at a caller would throw
     * NullPointerException.
     */
    @Override
    public Boolean getNullable() {
        return null;
    }

    @Override
    public Integer getLength() {
        return null;
    }

    @Override
    public Integer getScale() {
        return null;
    }

    @Override
    public Integer getPrecision() {
        return null;
    }

    /**
     * Null: the column carries no spatial reference, geometry type or extent.
     */
    @Override
    public SpatialReference getSpatialReference() {
        return null;
    }

    @Override
    public esriGeometryType getGeometryType() {
        return null;
    }

    @Override
    public Envelope getExtent() {
        return null;
    }
}

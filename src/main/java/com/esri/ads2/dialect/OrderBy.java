/*
 * Holds one sort key for a feature-layer query: either a field or an output statistic, plus a sort
 * direction. Each constructor fills one of the two sources and sets the other to null, so at most
 * one of getField and getOutStatistic returns a value.
 */
package com.esri.ads2.dialect;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.esriOrderByDirection;

public class OrderBy implements IOrderBy {

    private final IField field;
    private final esriOrderByDirection direction;
    private final IOutStatistic outStatistic;

    public OrderBy(IField field, esriOrderByDirection direction)
    {
        this.field = field;
        // A null direction falls back to ascending; the statistic constructor applies the same
        // default.
        this.direction = (direction != null) ? direction : esriOrderByDirection.ASC;
        this.outStatistic = null;
    }

    public OrderBy(IOutStatistic outStatistic, esriOrderByDirection direction)
    {
        this.outStatistic = outStatistic;
        this.direction = direction != null ? direction : esriOrderByDirection.ASC;
        this.field = null;
    }

    @Override
    public esriOrderByDirection getDirection() {
        return this.direction;
    }

    @Override
    public IField getField() {
        return this.field;
    }

    @Override
    public IOutStatistic getOutStatistic() {
        return this.outStatistic;
    }

}

/*
 * Wraps one field of an entity: its name, an optional statistic, an explicit type and an alias,
 * with the rest of the field contract answered from an IFieldInfo. The three constructors fill
 * different subsets: the first sets only the explicit values, the second only fieldInfo and
 * entity, and the third also parses the statistic and type from strings. getAlias and getType
 * prefer the explicit value and fall back to getFieldInfo(), which subclasses supply. The other
 * metadata getters read the fieldInfo field directly, so they need an instance built by a
 * constructor that sets it.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads2.deserialize.EntityFieldDeserializer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.apache.commons.lang.StringUtils;

@JsonDeserialize(using = EntityFieldDeserializer.class)
public abstract class EntityField extends EntityTreeField implements IEntityField {
    private final String name;
    private final esriStatisticType statistic;

    protected IEntity entity;
    private final esriFieldType type;
    private final String alias;
    protected IFieldInfo fieldInfo;

    /**
     * This form sets no fieldInfo or entity; getType returns the given type.
     */
    public EntityField(String name, esriStatisticType statistic, esriFieldType type, String alias) {
        this.name = name;
        this.statistic = statistic;
        this.type = type;
        this.alias = alias;
    }

    public EntityField(IFieldInfo fieldInfo, IEntity entity, String name) {
        this.fieldInfo = fieldInfo;
        this.entity = entity;
        this.name = name;
        this.statistic = null;
        this.type = null;
        this.alias = null;

    }
    /**
     * An empty or null stat or alias is stored as null. getStatistic then reports no statistic,
     * and getAlias falls back to the field info. The type string is parsed by
     * esriFieldType.fromString.
     */
    public EntityField(IFieldInfo fieldInfo, IEntity entity, String name, String stat, String alias, String type){
        this.fieldInfo = fieldInfo;
        this.entity = entity;
        this.name = name;
        this.statistic = StringUtils.isEmpty(stat) ? null :  esriStatisticType.fromString(stat);
        this.type = esriFieldType.fromString(type);
        this.alias = StringUtils.isEmpty(alias) ? null : alias;

    }

    @Override
    public IEntity getEntity() {
        return entity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public esriStatisticType getStatistic() {
        return statistic;
    }

    @Override
    public String getAlias() {
        // An empty alias counts as absent. For example, alias "" returns
        // getFieldInfo().getAlias().
        return StringUtils.isEmpty(alias) ? getFieldInfo().getAlias() : alias;
    }

    @Override
    public esriFieldType getType() {
        // An explicit type wins; otherwise fieldInfo supplies it, and without fieldInfo it is null.
        if(type != null || getFieldInfo() == null)
            return type;
        return getFieldInfo().getType();
    }

    @Override
    public Boolean getNullable() {
        // This and the getters below read fieldInfo itself rather than getFieldInfo(). They rely
        // on a constructor that received a field info.
        return fieldInfo.getNullable();
    }

    @Override
    public Integer getLength() {
        return fieldInfo.getLength();
    }

    @Override
    public Integer getScale() {
        return fieldInfo.getScale();
    }

    @Override
    public Integer getPrecision() {
        return fieldInfo.getPrecision();
    }

    @Override
    public SpatialReference getSpatialReference() {
        return fieldInfo.getSpatialReference();
    }

    @Override
    public esriGeometryType getGeometryType() {
        return fieldInfo.getGeometryType();
    }

    @Override
    public Envelope getExtent() {
        return fieldInfo.getExtent();
    }
}

/*
 * Describes a field whose value comes from an expression term rather than a stored column. The
 * JSON creator parses the expression text using contexts that Jackson injects, while the other
 * constructors take a ready ITerm and type strings. Scale, precision, spatial reference, geometry
 * type and extent are always null, and the JSON path also leaves length and nullable null.
 */
package com.esri.ads2;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.util.WebUtil;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.deserialize.EntityTreeContext;
import com.esri.ads2.deserialize.RelationalCatalogContext;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

/**
 * An ADS 2 Calculated Field.
 *
 */
@JsonDeserialize(as = CalculatedField.class)
public final class CalculatedField extends EntityTreeField implements ICalculatedField {
   private final ITerm expression;
   private final String name;
   private final esriFieldType type;
   private final String alias;
   /**
    * Null when no statistic applies; the string constructor maps a blank statistic string to null.
    */
   private final esriStatisticType statisic;
   private final Integer length;
   private final Boolean nullable;

   @JsonCreator
   public CalculatedField(@JsonProperty("expression") String expression, @JsonProperty("name") String name,
         @JsonProperty("type") esriFieldType type, @JsonProperty("statistic") esriStatisticType statistic,
         @JsonProperty("alias") String alias, @JacksonInject EntityTreeContext entityTreeContext,
         @JacksonInject RelationalCatalogContext rcContext, @JacksonInject UniqueNameGenerator nameGenerator) {
      // The expression is checked early because it is parsed only at the end. Name and type are
      // also required, and a missing alias falls back to the name.
      Objects.requireNonNull(expression);
      this.name = Objects.requireNonNull(name);
      this.alias = alias != null ? alias : name;
      this.statisic = statistic;
      this.type = Objects.requireNonNull(type);
      this.nullable = null;
      this.length = null;

      // Parsing uses the injected entity tree, relational catalog and unique name generator, so
      // deserialization must supply all three.
      this.expression = Expressions.createExpression(expression, entityTreeContext, rcContext, nameGenerator);
   }

   /**
    * Delegates with length and nullable both null.
    */
   public CalculatedField (ITerm expression, String name, String type, String alias, String statisic) {
      this(expression, name, type, alias, statisic, null, null);
   }

   /**
    * Unlike the JSON creator, this constructor null-checks nothing and does not default the alias
    * to the name. The type is parsed with esriFieldType.fromString.
    */
   public CalculatedField (ITerm expression, String name, String type, String alias, String statisic, Integer length, Boolean nullable) {
      this.expression = expression;
      this.name = name;
      this.type = esriFieldType.fromString(type);
      this.alias = alias;
      this.statisic = WebUtil.isBlank(statisic)?null:esriStatisticType.fromString(statisic);
      this.length = length;
      this.nullable = nullable;
   }

   @Override
   public ITerm getExpression() {
      return this.expression;
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public esriStatisticType getStatistic() {
      return this.statisic;
   }

   @Override
   public String getAlias() {
      return this.alias;
   }

   @Override
   public esriFieldType getType() {
      return this.type;
   }

   @Override
   public Boolean getNullable() {
      return this.nullable;
   }

   @Override
   public Integer getLength() {
      return this.length;
   }

   /**
    * A calculated field carries no scale, precision, geometry or extent metadata, so these getters
    * return null.
    */
   @Override
   public Integer getScale() {
      return null;
   }

   @Override
   public Integer getPrecision() {
      return null;
   }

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

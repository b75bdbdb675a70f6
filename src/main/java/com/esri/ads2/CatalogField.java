/*
 * Describes a column taken from a relational catalog, pairing the common entity field data with
 * its catalog field info. Code-built instances go through a chain of constructors ending in
 * EntityField's six-argument one. JSON deserialization uses the creator that looks up the owning
 * entity by name and the field info by catalog id in the injected contexts.
 */
package com.esri.ads2;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.deserialize.EntityTreeContext;
import com.esri.ads2.deserialize.RelationalCatalogContext;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Descriptor of a logical Column
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(as = CatalogField.class)
public class CatalogField extends EntityField implements ICatalogField {
   /**
    * Set only by the JSON creator; the other constructors leave it null.
    */
   private final String catalogId;
   private final ICatalogFieldInfo catalogFieldInfo;

   /**
    * The shorter constructors fill the missing entity, statistic, alias and type with null.
    */
   public CatalogField(ICatalogFieldInfo iCatalogFieldInfo, String name) {
      this(iCatalogFieldInfo, null, name, null);
   }

   public CatalogField(ICatalogFieldInfo iCatalogFieldInfo, IEntity entity, String name) {
      this(iCatalogFieldInfo, entity, name, null);
   }

   public CatalogField(ICatalogFieldInfo iCatalogFieldInfo, IEntity entity, String name, String statistic) {
      this(iCatalogFieldInfo, entity, name, statistic, null, null);
   }

   public CatalogField(ICatalogFieldInfo iCatalogFieldInfo, IEntity entity, String name, String statistic,
         String alias, String type) {
      super(iCatalogFieldInfo, entity, name, statistic, alias, type);
      this.catalogId = null;
      this.catalogFieldInfo = iCatalogFieldInfo;
   }

   /**
    * entityName is resolved through the entity tree context and catalogId through the relational
    * catalog context while deserializing. Both contexts must already know those names at that
    * point. Any exception from the lookups propagates, since the constructor declares throws
    * Exception.
    */
   @JsonCreator
   public CatalogField(@JacksonInject EntityTreeContext entityTreeContext,
         @JacksonInject RelationalCatalogContext rcContext, @JsonProperty("name") String name,
         @JsonProperty("alias") String alias, @JsonProperty("catalogId") String catalogId,
         @JsonProperty("statistic") esriStatisticType statistic, @JsonProperty("type") esriFieldType type, @JsonProperty("entityName") String entityName) throws Exception {
      super(name, statistic, type, alias);
      this.catalogId = catalogId;
      this.entity = entityTreeContext.byName(entityName);
      this.catalogFieldInfo = rcContext.byCatalogId(catalogId);
   }

   @Override
   public ICatalogFieldInfo getFieldInfo() {
      return this.catalogFieldInfo;
   }
}

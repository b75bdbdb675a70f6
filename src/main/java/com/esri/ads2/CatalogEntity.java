/*
 * Describes a catalog table or view, built either from JSON with just a name and catalog id or
 * from entity info with a filter and index list. In the second case the entity info becomes the
 * property store when it implements IPropertySet.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor of a logical Table or View
 *
 */
@JsonDeserialize(as = CatalogEntity.class)
public class CatalogEntity  extends Entity implements ICatalogEntity {
   private final IEntityInfo baseEntity;

   private final List<IIndexInfo> indexInfoList;
   private final String catalogId;

   @JsonCreator
   public CatalogEntity(@JsonProperty("name") String name, @JsonProperty("catalogId") String catalogId) {
      super(name, null);
      this.baseEntity = null;
      this.indexInfoList = new ArrayList<>();
      this.catalogId = catalogId;
      // The catalog id is also stored as a property, so getString("catalogId") returns it too.
      this.set("catalogId", catalogId);
   }

   /**
    *
    * @param entityInfo entity information (layer in AGS)
    * @param name name of the entity
    * @param filter filter expression
    * @param indexInfos index information
    */
   public CatalogEntity(IEntityInfo entityInfo, String name, ICondition filter, List<IIndexInfo> indexInfos) {
      super(name, filter);
      this.indexInfoList = indexInfos;

      // When entityInfo is reused as the store, set calls write into that object. Otherwise a
      // fresh PropertySet replaces the one Entity created.
      if (entityInfo instanceof IPropertySet) {
         this.propertySet = (IPropertySet)entityInfo;
      } else {
         this.propertySet = new PropertySet();
      }

      this.catalogId = null;
      this.baseEntity = entityInfo;
   }

   public IEntityInfo getEntityInfo() {
      return this.baseEntity;
   }

   /**
    * Returns a new list on each call, so changes made by callers do not reach the stored list.
    */
   public List<IIndexInfo> indexInfos() {
      return Lists.newArrayList(this.indexInfoList);
   }

   public String getCatalogId() {
      return this.catalogId;
   }
}

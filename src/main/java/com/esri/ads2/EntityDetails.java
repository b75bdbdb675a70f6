/*
 * Mutable holder for an entity's primary key catalog ids, index list, alias and spatial flag,
 * filled by setters and read through the IEntityDetailedInfo getters. Each getter returns null
 * until its setter runs, except isSpatial, which defaults to false.
 */
package com.esri.ads2;

import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pojo for entity details.
 *
 */
public class EntityDetails implements IEntityDetailedInfo {
   private List<String> _primaryKey;
   private List<IIndexInfo> _indexInfos;
   private boolean _bHasSpatialData = false;
   private String _alias;

   public void setPrimaryKeys(List<String> primaryKey) {
      _primaryKey = primaryKey;
   }
   public void supportsSpatial(boolean bHasSpatialData) {
      _bHasSpatialData = bHasSpatialData;
   }

   public void setAlias(String alias) {
      _alias = alias;
   }

   public void setIndexInfos(Collection<IIndexInfo> indexInfos) {
      // Copies the collection into an ArrayList, which detaches it from the caller's collection;
      // setPrimaryKeys instead keeps the caller's list.
      this._indexInfos = new ArrayList<>(indexInfos);
   }

   @Override
   public boolean isSpatial() {
      return _bHasSpatialData;
   }

   @Override
   public List<String> getPrimaryKeyFieldCatalogIds() {
      return _primaryKey;
   }

   @Override
   public List<IIndexInfo> getIndexInfos() {
      return _indexInfos;
   }

   @Override
   public String getAlias() {
      return _alias;
   }
}

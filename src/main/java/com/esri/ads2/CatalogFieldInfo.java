/*
 * Keeps a catalog column's metadata as named entries in a PropertySet, and typed getters read them
 * back by key. Each constructor chains to a shorter one and adds its extra entries on top of
 * catalog id, type and alias. The spatialReference and extent getters return null when their key
 * holds no value.
 */
package com.esri.ads2;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public class CatalogFieldInfo extends PropertySet implements ICatalogFieldInfo {
   public CatalogFieldInfo (String catalogId, esriFieldType type, String alias) {
      this.set("catalogId", catalogId);
      this.set("type", type);
      this.set("alias", alias);
   }

   public CatalogFieldInfo (String catalogId, esriFieldType type, String alias, boolean nullable) {
      this(catalogId, type, alias);
      set("nullable", nullable);
   }

   public CatalogFieldInfo (String catalogId, esriFieldType type, String alias, boolean nullable, int length) {
      this(catalogId, type, alias, nullable);
      set("length", length);
   }

   /**
    * Chains to the three-argument form rather than the length overload, so this field gets scale
    * and precision but no length entry.
    */
   public CatalogFieldInfo (String catalogId, esriFieldType type, String alias, boolean nullable, int scale, int precision) {
      this(catalogId, type, alias);
      set("nullable", nullable);
      set("scale", scale);
      set("precision", precision);
   }

   @Override
   public String getCatalogId() {
      return this.getString("catalogId");
   }

   @Override
   public String getAlias() {
      return this.getString("alias");
   }

   @Override
   public esriFieldType getType() {
      // The cast works because the constructors store the enum object itself under "type", not its
      // name.
      return (esriFieldType)this.get("type");
   }

   @Override
   public Boolean getNullable() {
      return this.getBoolean("nullable");
   }

   @Override
   public Integer getLength() {
      return this.getInteger("length");
   }

   @Override
   public Integer getScale() {
      return this.getInteger("scale");
   }

   @Override
   public Integer getPrecision() {
      return this.getInteger("precision");
   }

   @Override
   public SpatialReference getSpatialReference() {
      Object obj = this.get("spatialReference");
      if(obj != null) {
         return (SpatialReference)obj;
      } else {
         return null;
      }
   }

   @Override
   public esriGeometryType getGeometryType() {
      // Geometry type is kept as a string and converted on read. No constructor here sets it, so
      // it must be supplied through set("geometryType", ...).
      return esriGeometryType.fromString(this.getString("geometryType"));
   }

   @Override
   public Envelope getExtent() {
      Object obj = this.get("extent");
      if(obj != null) {
         return (Envelope)obj;
      } else {
         return null;
      }
   }

   /**
    * getSpatialReference casts this entry back, so a value of any other type stored under this key
    * would throw ClassCastException on read.
    */
   public void setSpatialReference(SpatialReference sr) {
      this.set("spatialReference", sr);
   }
}

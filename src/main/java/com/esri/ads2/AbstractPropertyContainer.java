/*
 * Forwards every IPropertySet call to the protected propertySet delegate. Subclasses have to
 * assign that delegate before any call, or each method throws NullPointerException.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IPropertySet;

import java.util.Set;

/**
 * An ADS 2 Abstract Property Container.
 *
 */
public class AbstractPropertyContainer implements IPropertySet {

   /**
    * Entity assigns a new PropertySet here, and CatalogEntity may replace it with its entity info
    * object.
    */
   protected IPropertySet propertySet;

   @Override
   public void set(String key, Object value) {
      this.propertySet.set(key, value);
   }

   /** Return the underlying property object */
   @Override
   public Object get(String key) {
      return this.propertySet.get(key);
   }

   /** Return the underlying value as a String or null */
   @Override
   public String getString(String key) {
      return this.propertySet.getString(key);
   }

   @Override
   public Boolean getBoolean(String key) {
      return this.propertySet.getBoolean(key);
   }

   @Override
   public Integer getInteger(String key) {
      return this.propertySet.getInteger(key);
   }

   @Override
   public Double getDouble(String key) {
      return this.propertySet.getDouble(key);
   }

   @Override
   public Set<String> keySet() {
      return this.propertySet.keySet();
   }
}

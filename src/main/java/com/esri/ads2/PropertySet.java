/*
 * Implements the property set over a HashMap. The typed getters convert stored values each time
 * they are read, so one key can be read as a string, boolean, integer or double. The JSON
 * constructor fills the same map that set writes to.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IPropertySet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * String-keyed property bag. Values are kept as given; JSON values stay raw (a JSONArray stays a
 * JSONArray) and JSON null becomes null.
 */
public class PropertySet implements IPropertySet {
   private final Map<String, Object> properties = new HashMap<>();

   public PropertySet() {
   }

   /**
    * Copies every key of json; a null json gives an empty set.
    */
   public PropertySet(JSONObject json) {
      if (json != null) {
         for (Object key : json.keySet()) {
            Object value = json.get((String) key);
            // JSONObject.NULL becomes Java null, so every getter reports the key as having no
            // value while keySet still lists it.
            properties.put((String) key, value == JSONObject.NULL ? null : value);
         }
      }
   }

   @Override
   public void set(String key, Object value) {
      // A null value is accepted and is then read back as absent by every getter.
      properties.put(key, value);
   }

   @Override
   public Object get(String key) {
      return properties.get(key);
   }

   @Override
   public String getString(String key) {
      Object value = properties.get(key);
      return value == null ? null : value.toString();
   }

   @Override
   public Boolean getBoolean(String key) {
      Object value = properties.get(key);
      // Values that are not Boolean are parsed from their text: "true" in any case gives true, and
      // anything else, such as 1 or "yes", gives false.
      return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
   }

   @Override
   public Integer getInteger(String key) {
      Object value = properties.get(key);
      // Other numbers are cut down through intValue, so Double 2.9 gives 2. A string such as "12"
      // is parsed, while "1.5" throws NumberFormatException.
      return value == null || value instanceof Integer ? (Integer) value
            : value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString());
   }

   @Override
   public Double getDouble(String key) {
      Object value = properties.get(key);
      // Other numbers are widened through doubleValue, so Integer 3 gives 3.0. Text is parsed with
      // Double.valueOf, which throws NumberFormatException when the text is not a number.
      return value == null || value instanceof Double ? (Double) value
            : value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString());
   }

   @Override
   public Set<String> keySet() {
      // Returns the HashMap's live key set, not a copy.
      return properties.keySet();
   }

   public Map<String, Object> asMap() {
      // A read-only view that still shows later set calls.
      return Collections.unmodifiableMap(properties);
   }
}

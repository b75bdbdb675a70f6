package com.esri.ads.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A utility class for converting json object.
 *
 */
public class JSONUtil
{
   /**
    * Create a JSON object from a HashMap
    *
    * @param map Map of json properties
    *
    * @return A JSON object with the properties mapped from the Hash Map
    */
   public static JSONObject mapToJSONObject(HashMap<String,String> map)
   {
      final JSONObject obj = new JSONObject();

      // A null map throws NullPointerException. In org.json, putting a null value removes the key,
      // so entries with null values are absent from the result.
      for (Map.Entry<String, String> ent : map.entrySet())
      {
         obj.put(ent.getKey(), ent.getValue());
      }

      return obj;
   }

   /**
    * Create a HashMap from a JSON Object
    *
    * @param  obj JSON Object to be populated in a map
    *
    * @return HashMap with the properties mapped in the JSON Object
    */
   public static HashMap<String,String> JSONObjectToMap(JSONObject obj)
   {
      final HashMap<String,String> map = new HashMap<>();

      // Every value is read through getString. Key order is not kept, because the result is a
      // HashMap.
      final Iterator<String> keys = obj.keys();

      while (keys.hasNext())
      {
         final String key = keys.next();

         map.put(key, obj.getString(key));
      }

      return map;
   }

   /**
    * If value is null then return JSONObject.NULL else return the current value
    *
    * @param  value Value to be checked for null.
    * @return JSONObject.NULL if the parameter value is null else parameter value.
    */
   public static Object checkForNull(Object value) {
      // This lets callers store an explicit JSON null, because putting a plain null into a
      // JSONObject drops the key instead.
      if (value == null) {
         return JSONObject.NULL;
      }
      return value;
   }

   /**
    * This method returns a JSONObject with the information contained in the SpatialReference object
    *
    * @param sr SpatialReference object to be parsed
    * @return A JSONObject with the information contained the SpatialReference object
    */
   public static JSONObject toJSONObject(SpatialReference sr) {
      // Export to JSON
      String jsonString = OperatorExportToJson.local().execute(sr, new Point());

      // The export needs a geometry, so an empty Point is passed in and only its
      // "spatialReference" member is kept. getJSONObject throws if that member is missing.
      JSONObject jsonSr = new JSONObject(jsonString);

      return jsonSr.getJSONObject("spatialReference");
   }

   /**
    * This method returns a JSONObject with the information contained in the Geometry object
    *
    * @param geometry Geometry object to be parsed
    * @return A JSONObject with the information contained in the Geometry object
    */
   public static JSONObject toJSONObject(Geometry geometry, SpatialReference spatialReference) {
      // Export to JSON
      String jsonString = OperatorExportToJson.local().execute(spatialReference, geometry);
      // Unlike the spatial reference overload, this returns the whole exported object rather than
      // a single member of it.
      JSONObject jsonObject = new JSONObject(jsonString);

      return jsonObject;
   }

}

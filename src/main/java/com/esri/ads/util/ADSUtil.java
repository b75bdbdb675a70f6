/*
 * Turns an output spatial reference parameter into a SpatialReference, accepting either a bare
 * integer WKID or a JSON object, and returns null for blank input. The JSON form is tried in
 * order: a "wkt" string, then a non-null "latestWkid", then "wkid".
 */
package com.esri.ads.util;

import com.esri.core.geometry.SpatialReference;

import org.json.JSONObject;

/**
 * A basic utility class.
 *
 */
public class ADSUtil
{
   private static final String LATEST_WKID = "latestWkid";

   private ADSUtil()
   {
   }

   public static SpatialReference jsonToSpatialReference(String outSR)
   {
      SpatialReference spatialReference;

      if (WebUtil.isBlank(outSR))
      {
         spatialReference = null;
      }
      else
      {
         int outsr;
         try
         {
            // A numeric string such as "4326" goes straight to SpatialReference.create.
            // Non-numeric text such as {"wkid":4326} throws NumberFormatException and is parsed as
            // JSON below.
            outsr = Integer.parseInt(outSR);
            spatialReference = SpatialReference.create(outsr);
         }
         catch (NumberFormatException ex)
         {
            JSONObject outSRJSON = new JSONObject(outSR);

            if (outSRJSON.has("wkt"))
            {
               spatialReference = SpatialReference.create(outSRJSON.getString("wkt"));
            }
            else if ((outSRJSON.has(LATEST_WKID)) && (!outSRJSON.isNull(LATEST_WKID)))
            {
               int latestWkid = outSRJSON.getInt(LATEST_WKID);
               // If the latestWkid cannot be created, the object's "wkid" is used instead.
               try {
                  spatialReference = SpatialReference.create(latestWkid);
               }
               catch (Exception exc) {
                  /* If the latest WKID cannot be "created" then try to create using the initial WKID */
                  spatialReference = SpatialReference.create(outSRJSON.getInt("wkid"));
               }
            }
            else
            {
               spatialReference = SpatialReference.create((outSRJSON.getInt("wkid")));
            }
         }
      }
      return spatialReference;
   }
}

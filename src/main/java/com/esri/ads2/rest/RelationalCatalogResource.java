/*
 * Exposes a relational catalog as JSON. Each public method asks the registry for an
 * IRelationalCatalogSupport that matches the given catalog info, walks the entities, fields,
 * indexes or relationships it reports, and copies chosen properties into org.json objects. The
 * support object is opened per call in try-with-resources, so it is closed before the JSON is
 * returned and no catalog state is kept between calls. When the registry yields no support, each
 * method returns an empty JSON object or array instead of failing.
 */
package com.esri.ads2.rest;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.util.JSONUtil;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.SpatialReference;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelationalCatalogResource
{
  /**
   * Defaults to the shared singleton, and useRegistryInstance replaces it for this instance only.
   */
  DialectRegistry registry = DialectRegistry.getInstance();

  public RelationalCatalogResource()
  {

  }

  /**
   * Takes an Object and casts it, so passing anything other than a DialectRegistry throws
   * ClassCastException here rather than at first use.
   */
  public void useRegistryInstance(Object inst)
  {
    registry = (DialectRegistry)inst;
  }


  public JSONObject listEntities(final RelationalCatalogInfo relationalCatalogInfo) throws Exception
  {
    JSONObject jsonEntities = new JSONObject();

    // try-with-resources accepts a null resource and simply skips close for it.
    try (IRelationalCatalogSupport rcSupport = registry.getIRelationalCatalogSupport(relationalCatalogInfo))
    {
      if (rcSupport != null)
      {
        JSONArray array = new JSONArray();
        for (Iterator<IEntityInfo> it = rcSupport.entityInfos(); it.hasNext(); )
        {
          IEntityInfo entityInfo = it.next();
          // Only unmanaged entities are listed. With no support the result is {} with no
          // "entities" key, while a support with no unmanaged entities gives {"entities": []}.
          if (entityInfo.isManaged() == false) {
            array.put(new JSONObject().put("catalogId", entityInfo.getCatalogId()).put("alias", entityInfo.getAlias()));
          }
        }
        jsonEntities.put("entities", array);
      }
    }

    return jsonEntities;
  }


  public JSONObject getEntityDetails(final RelationalCatalogInfo relationalCatalogInfo, final String entityCatalogId) throws Exception
  {
    JSONObject jsonEntity = new JSONObject();

    try
    {

      try (IRelationalCatalogSupport rcSupport = registry.getIRelationalCatalogSupport(relationalCatalogInfo))
      {
        if (rcSupport != null) {

          // A null detail result, such as for an unknown catalog id, leaves the returned object
          // empty rather than throwing.
          IEntityDetailedInfo entityDetails = rcSupport.entityDetailedInfo(entityCatalogId);
          if (entityDetails != null) {
            JSONArray indexInfos = new JSONArray();
            List<IIndexInfo> list = entityDetails.getIndexInfos();


            // Each index becomes one object holding its type, its field catalog ids in the order
            // returned, and its uniqueness flag.
            for (IIndexInfo info : list) {
              indexInfos.put(new JSONObject()
                  .put("type", info.getType())
                  .put("fields", new JSONArray(info.getIndexFieldCatalogIds()))
                  .put("unique", info.isUnique())
              );
            }

            jsonEntity.put("entity", new JSONObject()
                    .put("alias", entityDetails.getAlias())
                    .put("hasGeometry", entityDetails.isSpatial())
                    .put("primaryKeyFields", new JSONArray(entityDetails.getPrimaryKeyFieldCatalogIds()))
                    .put("indexInfo", indexInfos)
            );
          }
        }
      }
    } catch (Exception ex) {
      throw ex;
    }

    return jsonEntity;
  }

  /**
   * Returns null for a missing envelope. Because org.json's put removes a key whose value is null,
   * the "getExtent" key is then absent from the field JSON.
   */
  private JSONObject extentToJSON(SpatialReference sr, Envelope e)
  {
    if (e == null) {
      return null;
    }

    OperatorExportToJson exportToJson = (OperatorExportToJson)OperatorFactoryLocal.getInstance().getOperator(Operator.Type.ExportToJson);

    return new JSONObject(exportToJson.execute(sr, e));
  }



  public JSONObject listFields(final RelationalCatalogInfo relationalCatalogInfo, final String entityCatalogId) throws Exception
  {
    JSONObject jsonFields = new JSONObject();

    try (IRelationalCatalogSupport rcSupport = registry.getIRelationalCatalogSupport(relationalCatalogInfo))
    {
      if (rcSupport != null)
      {
        JSONArray array = new JSONArray();
        for (Iterator<ICatalogFieldInfo> it = rcSupport.fieldInfos(entityCatalogId); it.hasNext(); )
        {
          ICatalogFieldInfo fieldInfo = it.next();
          JSONObject fieldJson = new JSONObject()
                  .put("catalogId", fieldInfo.getCatalogId())
                  .put("type", fieldInfo.getType())
                  .put("alias", fieldInfo.getAlias())
                  .put("nullable", fieldInfo.getNullable())
                  .put("length", fieldInfo.getLength())
                  .put("precision", fieldInfo.getPrecision())
                  .put("scale", fieldInfo.getScale());

          // Only geometry fields get geometryType, spatialReference and extent entries, and other
          // field types carry just the common keys.
          if (fieldInfo.getType() == esriFieldType.esriFieldTypeGeometry) {
            fieldJson.put("geometryType", fieldInfo.getGeometryType())
                     .put("spatialReference", JSONUtil.toJSONObject(fieldInfo.getSpatialReference()))
                     .put("getExtent", extentToJSON(fieldInfo.getSpatialReference(), fieldInfo.getExtent()));
          }

          array.put(fieldJson);
        }
        jsonFields.put("fields", array);
      }
    }

    return jsonFields;
  }

  /**
   * Returns a JSON array directly, with one object per related entity pairing keyFields with
   * parentKeyFields. It is empty when there is no support or no relationship is reported.
   */
  public JSONArray listJoins(final RelationalCatalogInfo relationalCatalogInfo, final String entityCatalogId) throws Exception
  {
    JSONArray jsonJoins = new JSONArray();

    try
    {
      try (IRelationalCatalogSupport rcSupport = registry.getIRelationalCatalogSupport(relationalCatalogInfo))
      {
        if (rcSupport != null)
        {
          Iterator<IEntityRelationshipInfo> it = rcSupport.relatedEntityInfos(entityCatalogId);
          if (it.hasNext())
          {
            for (; it.hasNext(); )
            {
              IEntityRelationshipInfo entityRelationship = it.next();
              JSONObject entRel = new JSONObject()
                      .put("catalogId", entityRelationship.getEntityCatalogId())
                      .put("keyFields", new JSONArray(entityRelationship.getKeyFieldCatalogIds()))
                      .put("parentKeyFields", new JSONArray(entityRelationship.getParentKeyFieldCatalogIds()));
              jsonJoins.put(entRel);
            }
          }
        }
      }

    } catch (Exception ex) {
      throw ex;
    }

    return jsonJoins;
  }


}

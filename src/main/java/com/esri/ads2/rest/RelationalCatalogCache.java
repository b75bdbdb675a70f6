/*
 * Caches relational catalog lookups in front of an IRelationalCatalogSupport obtained from
 * DialectRegistry. Each cached method checks its ConcurrentHashMap first. On a miss it opens a new
 * support through getRCSupport, stores the result and closes the support with try-with-resources,
 * so the cache itself keeps nothing open. The entity listing uses a scheme flag: the full list is
 * reloaded until one complete load succeeds, and after that the cached map is returned, including
 * entries added by single lookups.
 */
package com.esri.ads2.rest;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.Envelope;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class RelationalCatalogCache implements IRelationalCatalogSupport {
    /**
     * FL is the starting state and makes entityInfos reload; RCS is set once a full load finishes.
     */
    private enum EntityPopulationScheme {
        RCS, FL;
    }

    private EntityPopulationScheme entityScheme;
    private Map<String, IEntityInfo> entityMap;
    private Map<String, List<ICatalogFieldInfo>> fieldInfoMap;
    private Map<String, List<IEntityRelationshipInfo>> entityRelationshipMap;
    private Map<String, IEntityDetailedInfo> entityDetailedInfoMap;
    private final RelationalCatalogInfo relationalCatalogInfo;
    private Map<String, Optional<Envelope>> envelopeMap;

    public RelationalCatalogCache(final RelationalCatalogInfo relationalCatalogInfo) {
        this.relationalCatalogInfo = relationalCatalogInfo;
        this.fieldInfoMap = new ConcurrentHashMap<>();
        this.entityRelationshipMap = new ConcurrentHashMap<>();
        this.entityDetailedInfoMap = new ConcurrentHashMap<>();
        this.envelopeMap = new ConcurrentHashMap<>();
        this.entityMap = new ConcurrentHashMap<>();
        this.entityScheme = EntityPopulationScheme.FL;
    }

    private synchronized void setScheme(final EntityPopulationScheme scheme) {
        this.entityScheme = scheme;
    }

    @Override
    public synchronized Iterator<IEntityInfo> entityInfos() throws Exception {
        if (entityMap.isEmpty() || entityScheme == EntityPopulationScheme.FL) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                entityMap.clear();
                final Iterator<IEntityInfo> iEntityInfoIterator = rcSupport.entityInfos();
                // Keyed by each entry's catalog id; on duplicate ids the last entry wins.
                iEntityInfoIterator.forEachRemaining(iEntityInfo -> entityMap.put(iEntityInfo.getCatalogId(), iEntityInfo));
                setScheme(EntityPopulationScheme.RCS);
            }
        }
        return entityMap.values().iterator();
    }

    @Override
    public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId) throws Exception {
        // The check and the put are not atomic, so concurrent misses for the same id may each
        // query the catalog, and the last put wins; the iterator is copied into a list so later
        // calls can replay it.
        if (!fieldInfoMap.containsKey(entityCatalogId)) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                fieldInfoMap.put(entityCatalogId, Lists.newArrayList(rcSupport.fieldInfos(entityCatalogId)));
            }
        }

        return fieldInfoMap.get(entityCatalogId).iterator();
    }

    @Override
    public Iterator<IEntityRelationshipInfo> relatedEntityInfos(String entityCatalogId) throws Exception {
        if (!entityRelationshipMap.containsKey(entityCatalogId)) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                entityRelationshipMap.put(entityCatalogId, Lists.newArrayList(rcSupport.relatedEntityInfos(entityCatalogId)));
            }
        }

        return entityRelationshipMap.get(entityCatalogId).iterator();
    }

    @Override
    public IEntityDetailedInfo entityDetailedInfo(String entityCatalogId) throws Exception {
        if (!entityDetailedInfoMap.containsKey(entityCatalogId)) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                // ConcurrentHashMap rejects null values, so a null result is returned without
                // being cached.
                final IEntityDetailedInfo detailedInfo = rcSupport.entityDetailedInfo(entityCatalogId);
                if (detailedInfo == null) {
                    return null;
                }
                entityDetailedInfoMap.put(entityCatalogId, detailedInfo);
            }
        }

        return entityDetailedInfoMap.get(entityCatalogId);
    }

    /**
     * Nothing to release, since each support is closed right after use.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean verifyIsOIDField(IField field) throws Exception {
        // Not cached; every call opens a new support.
        try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
            return rcSupport.verifyIsOIDField(field);
        }
    }

    @Override
    public IEntityInfo entityInfo(String entityCatalogId) {
        // Served from the cache first, with no scheme check.
        if (entityMap.containsKey(entityCatalogId)) {
            return entityMap.get(entityCatalogId);
        }
        try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
            final IEntityInfo iEntityInfo = rcSupport.entityInfo(entityCatalogId);
            if (iEntityInfo != null) {
                // Stored under the id the result reports, so if that differs from the requested
                // id, later lookups by the requested id miss again.
                entityMap.put(iEntityInfo.getCatalogId(), iEntityInfo);
                return iEntityInfo;
            }
        } catch (Exception e) {
            // Any failure from the support, including opening or closing it, is wrapped as a
            // general error.
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        // Reached only when the support returns null; reports the requested id as an invalid
        // entity.
        throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, entityCatalogId);
    }

    @Override
    public Optional<Envelope> getEnvelope(IRelationalCatalogSupport relationalCatalogSupport, String fieldCatalogId) throws Exception {
        // Caches the Optional per field id, so an empty Optional is remembered too; the caller's
        // support is passed through to the new one.
        if (!envelopeMap.containsKey(fieldCatalogId)) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                envelopeMap.put(fieldCatalogId, rcSupport.getEnvelope(relationalCatalogSupport, fieldCatalogId));
            }
        }

        return envelopeMap.get(fieldCatalogId);
    }

    /**
     * Returns a new support on each call; the callers close it with try-with-resources.
     */
    private IRelationalCatalogSupport getRCSupport() {
        return DialectRegistry.getInstance().getIRelationalCatalogSupport(relationalCatalogInfo, false);
    }
}

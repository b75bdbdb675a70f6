/*
 * Caches catalog field infos by catalog id, loading them one entity at a time on demand from the
 * relational catalog support.
 */
package com.esri.ads2.deserialize;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RelationalCatalogContext implements CatalogFieldInfoContainer {
    
    private final IRelationalCatalogSupport rcSupport;
    
    private final Map<String, ICatalogFieldInfo> catalogFieldInfoMap = new HashMap<>();

    public RelationalCatalogContext(IRelationalCatalogSupport rcSupport) {
        this.rcSupport = rcSupport;
    }

    @Override
    public ICatalogFieldInfo byCatalogId(String catalogId) throws Exception {
        // On a miss, the last part of the field's catalog id is dropped to form its entity's id.
        // For parts [a, b, c], the entity id is built from [a, b], and all of that entity's field
        // infos are loaded into the map at once.
        if (!catalogFieldInfoMap.containsKey(catalogId)) {
            String [] pieces = RelationalCatalogDelegate.unescapeEntity(catalogId);
            String [] newPieces = Arrays.copyOfRange(pieces, 0, pieces.length - 1);
            String entityCatalogId = RelationalCatalogDelegate.createCatalogIdFromParts(newPieces);
            fieldInfos(entityCatalogId);
        }
        // Returns null if the load did not include this id, and such an id is loaded again on
        // every call.
        return catalogFieldInfoMap.get(catalogId);
    }
    
    private void fieldInfos(String entityCatalogId) throws Exception {
        Iterator<ICatalogFieldInfo> infos = rcSupport.fieldInfos(entityCatalogId);
        infos.forEachRemaining(iCatalogFieldInfo -> {
            catalogFieldInfoMap.put(iCatalogFieldInfo.getCatalogId(), iCatalogFieldInfo);
        });
    }
}

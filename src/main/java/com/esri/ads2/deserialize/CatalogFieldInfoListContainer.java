package com.esri.ads2.deserialize;

import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.utils.ViewUtil;

import java.util.List;

/**
 * Implements a {@link CatalogFieldInfoContainer} using the {@link ICatalogFieldInfo}s from a {@link List}.
 * {@link #byCatalogId(java.lang.String)} is implemented using {@link ViewUtil#getCatalogFieldInfos(java.util.List, java.lang.String)}.
 * @see #byCatalogId(java.lang.String)
 */
public class CatalogFieldInfoListContainer implements CatalogFieldInfoContainer {
    
    private final List<ICatalogFieldInfo> catalogFieldInfoList;
    
    public CatalogFieldInfoListContainer(List<ICatalogFieldInfo> catalogFieldInfoList){
        // The list is kept by reference, not copied, so later changes to it show up in lookups.
        this.catalogFieldInfoList = catalogFieldInfoList;
    }

    /**
     * Uses {@link ViewUtil#getCatalogFieldInfos(java.util.List, java.lang.String)} to return the 
     * {@link CatalogFieldInfo} associated with the given catalog id.
     * @param catalogId The catalog id to search for.
     * @return The {@link CatalogFieldInfo}.
     * @see ViewUtil#getCatalogFieldInfos(java.util.List, java.lang.String)
     */
    @Override
    public CatalogFieldInfo byCatalogId(String catalogId) {
        // The result is cast to CatalogFieldInfo, so the matching list element must be one, or a
        // ClassCastException is thrown.
        return (CatalogFieldInfo) ViewUtil.getCatalogFieldInfos(catalogFieldInfoList, catalogId);
    }

}

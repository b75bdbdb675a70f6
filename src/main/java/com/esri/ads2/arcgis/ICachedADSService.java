/*
 * Extends IADSService with access to a relational catalog cache.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.IADSService;
import com.esri.ads.dialect.IRelationalCatalogSupport;

public interface ICachedADSService extends IADSService {

	public IRelationalCatalogSupport getCatalogCache();
}

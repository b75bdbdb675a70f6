package com.esri.ads.dialect;

/**
 * A dialect serving both the relational catalog and feature layers.
 */
public interface IDialect extends IRelationalCatalogSupport, IFeatureLayerSupport
{
}

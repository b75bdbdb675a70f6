package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.core.geometry.SpatialReference;

/**
 * Extends the CatalogFieldInfo class to create Catalog geometry field information
 * for virtual Catalogs.
 *
 */
public class VirtualCatalogGeomFieldInfo extends CatalogFieldInfo {
    int srid;
    esriGeometryType geomType;

    /**
     * Constructor.  Data type of field is fixed to geometry.
     * @param name Catalog field Name
     * @param srid Catalog field SRID
     * @param geomType Catalog field geometry type
     */
    public VirtualCatalogGeomFieldInfo(String name, int srid, esriGeometryType geomType) {
        // There is no backing catalog, so super gets nulls and name, dataType and srid are set
        // here. getCatalogId returns null to match.
        super(null, null, null);
        this.srid = srid;
        this.geomType = geomType;
        this.set("name", name);
        this.set("dataType", "geometry");
        // The srid is kept both as an int and as its string form. getSpatialReference builds a new
        // reference from the int on each call.
        this.set("srid", Integer.toString(srid));
    }

    @Override
    public String getCatalogId() {
        return null;
    }

    @Override
    public esriFieldType getType() {
        return esriFieldType.esriFieldTypeGeometry;
    }

    @Override
    public SpatialReference getSpatialReference() {
        return SpatialReference.create(srid);
    }

    @Override
    public esriGeometryType getGeometryType() {
        return geomType;
    }

}

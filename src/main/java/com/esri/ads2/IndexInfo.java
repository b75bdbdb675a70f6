/*
 * Describes an index over one or more catalog fields: a type parsed from a string, a name, a
 * uniqueness flag set after construction, and a growable list of field ids. The constructors seed
 * the list and addField appends to it. getIndexFieldCatalogIds returns that same list, so changes
 * a caller makes to it show up in the index.
 */
package com.esri.ads2;

import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.relationalcatalog.esriIndexType;

import java.util.ArrayList;
import java.util.List;

public class IndexInfo implements IIndexInfo {
    
    private esriIndexType type;
    private boolean unique;
    private List<String> fields = new ArrayList<>();
    private String name;

    public IndexInfo(String indexType, List<String> catalogFields, String name) {
        this.type = esriIndexType.fromString(indexType);
        // addAll copies the ids into this object's own list, so later changes to the caller's list
        // do not reach it.
        this.fields.addAll(catalogFields);
        this.name = name;
    }

    public IndexInfo(String indexType, String catalogField, String name) {
        this.type = esriIndexType.fromString(indexType);
        this.fields.add(catalogField);
        this.name = name;
    }
    
    public void setUnique(boolean isUnique) {
        this.unique = isUnique;
    }
    
    public void addField(String fieldName) {
        this.fields.add(fieldName);
    }

    @Override
    public esriIndexType getType() {
       return type;
    }

    @Override
    public List<String> getIndexFieldCatalogIds() {
        return this.fields;
    }

    @Override
    public boolean isUnique() { return unique; }

    @Override
    public String name() {
        return name;
    }
}

package com.esri.ads2.view;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipType;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.impl.BoxPlot;
import com.esri.ads2.view.viewtypes.impl.Buffer;
import com.esri.ads2.view.viewtypes.impl.Centroid;
import com.esri.ads2.view.viewtypes.impl.FindNearest;
import com.esri.ads2.view.viewtypes.impl.Histogram;
import com.esri.ads2.view.viewtypes.impl.Locate;
import com.esri.ads2.view.viewtypes.impl.OLSMatrices;
import com.esri.ads2.view.viewtypes.impl.RegressionStats;
import com.esri.ads2.view.viewtypes.impl.TimeSeries;
import com.esri.ads2.view.viewtypes.impl.Trendline;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An advanced view built over an underlying view. Fields, geometry and OID come from its
 * AdvancedType. Relationship checks span the underlying view and any related views.
 */
public class AdvancedView implements IAdvancedView {

    /**
     * View ID.
     */
    private String id;

    /**
     *  view ID the advanced view applies to.
     */
    private String viewID;

    /**
     * associated advanced view type.
     */
    private AdvancedType viewType;

    /**
     * Views used to obtain advanced field geometry and object ID fields.
     * Holds the underlying view and any related views added later.
     */
    private Map<String, IAbstractView> views = new HashMap<>();

    /**
     * View.
     */
    private IAbstractView view;

    /**
     * Fields in the view.
     */
    protected List<IField> catalogFields;

    /**
     * Advanced view fields computed at startup.
     */
    private List<IField> staticFields;

    /**
     * Set of relationship results.
     */
    private final EnumMap<esriEntityRelationshipType, Boolean> containsRelationship = new EnumMap<>(esriEntityRelationshipType.class);

    /**
     * Creates a new instance.
     *
     * @param typeInfo field entry
     * @param view     view that contains the field
     * @param id       advanced view id.
     */
    public AdvancedView(JSONObject typeInfo, IAbstractView view, String id) {
        // Order matters: id, catalogFields and view must be set before getTypeView, which passes
        // them to the type constructors, and staticFields needs viewType.
        this.id = id;
        this.viewID = view.getId();
        this.views.put(view.getId(), view);
        this.catalogFields = view.getFields();
        this.view = view;
        this.viewType = getTypeView(typeInfo);
        this.staticFields = getFields();
    }



    /**
     * @return The fields of this view.
     */
    @Override
    public List<IField> getFields() {
        // The cached list is recomputed whenever it is empty, so a type that describes no fields
        // is asked again on every call.
        if ((staticFields == null || staticFields.isEmpty()) && viewType != null) {
            staticFields = viewType.describeFields();
        }
        return staticFields;
    }

    /**
     * The source fields of this view.
     *
     * @return The src fields of this view.
     */
    public List<IField> getCatalogFields() {
        return catalogFields;
    }



    public AdvancedType getViewType(){
        return this.viewType;
    }

    public IAbstractView getView() {
        // Looked up by viewID in the map, so a related view added with the same id replaces the
        // underlying view here.
        return this.views.get(viewID);
    }

    public void addRelatedView(IAbstractView view){
        // contains() caches its answers and does not recompute them, so a related view added after
        // a type was checked is not seen for that type.
        this.views.put(view.getId(), view);
    }

    /**
     * @return Related  View ID.
     */
    @Override
    public String getRelatedViewID() {
        return this.viewType.getRelatedViewID();
    }

    /**
     * Creates a new AdvancedType instance from the requested view type.
     * @param typeInfo view type information
     * @return type instance
     */
    public AdvancedType getTypeView(JSONObject typeInfo) {
        AdvancedType typeView = null;
        // An unrecognized type throws ADS_INVALID_ADVANCED_VIEW_TYPE with this view's id.
        String type = typeInfo.optString("type");
        if (type != null) {
            if (type.equalsIgnoreCase(AdvancedType.Type.HISTOGRAM.toString())) {
                typeView = new Histogram(typeInfo, catalogFields, id);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.TIMESERIES.toString())) {
                typeView = new TimeSeries(typeInfo, catalogFields, id);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.BOXPLOT.toString())) {
                typeView = new BoxPlot(typeInfo, catalogFields, id);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.LOCATE.toString())) {
                typeView = new Locate(typeInfo, catalogFields, id);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.BUFFER.toString())) {
                // Buffer, FindNearest and Centroid also receive the underlying view.
                typeView = new Buffer(typeInfo, catalogFields, id, view);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.FINDNEAREST.toString())) {
                typeView = new FindNearest(typeInfo, catalogFields, id, view);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.REGRESSION.toString())) {
                typeView = new Trendline(typeInfo, catalogFields, id);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.OLSMATRICES.toString())) {
                typeView = new OLSMatrices(typeInfo, catalogFields, id);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.REGRESSIONSTATISTICS.toString())) {
                typeView = new RegressionStats(typeInfo, catalogFields, id);
            } else if (type.equalsIgnoreCase(AdvancedType.Type.CENTROID.toString())) {
                typeView = new Centroid(typeInfo, catalogFields, id,view);
            } else  {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_TYPE, this.id);
            }
        }
        return typeView;
    }

    public String getType() {
        return viewType != null ? viewType.getType().toString() : null;
    }

    public IAbstractView getView(String id) {
        // Returns null for an unknown id.
        return (IAbstractView) views.get(id);
    }

    /**
     * @return Its geometry field, that must be a {@code IGeometryField}.
     */
    @Override
    public IGeometryField getGeometryField() {
        return this.viewType.getGeometryField();
    }

    /**
     * @return The OID field.
     */
    @Override
    public IField getObjectIdField() {
        // The OID field comes from the advanced type, not from the underlying view.
        return viewType.getObjectIdField();
    }

    /**
     * @return The view id
     */
    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getOIDFieldName() {
        if(getObjectIdField() == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "view " + viewID + "has no OID field");
        }

        return getObjectIdField().getName();
    }

    @Override
    public boolean contains(esriEntityRelationshipType type) {

        // Both true and false results are cached per relationship type. The first view containing
        // the type ends the search.
        if(containsRelationship.containsKey(type)) {

            return containsRelationship.get(type);

        } else {

            // Go through each of the views associated with this view
            for(IAbstractView theView : views.values()){
                if(theView.contains(type)){
                    containsRelationship.put(type, true);
                    return true;
                }
            }
            containsRelationship.put(type, false);
            return false;
        }

    }
}

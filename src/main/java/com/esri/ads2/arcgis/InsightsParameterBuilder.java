/*
 * Specializes FeatureLayerParameterBuilder for Insights queries. The constructor switches the
 * inherited query mode to INSIGHTS. Each override delegates to the base builder and then returns
 * this typed as InsightsParameterBuilder, so a chain of calls keeps access to this subclass's
 * methods. No override adds parsing or checks of its own, so behaviour on bad input, including the
 * IOException from setGeometryFilter, is exactly the base builder's.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.esriQueryMode;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.util.List;

public class InsightsParameterBuilder  extends FeatureLayerParameterBuilder {

	
	public InsightsParameterBuilder(IFeatureLayer featureLayer) {
		super(featureLayer);
		
		// Runs after the base constructor, so INSIGHTS replaces any query mode the base builder
		// chose for the same feature layer.
		queryMode = esriQueryMode.INSIGHTS;
	}

	@Override
	public InsightsParameterBuilder setWhere(String where) {
        super.setWhere(where);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setObjectIds(String objectIds) {
        super.setObjectIds(objectIds);
        
        return this;
    }
	
	
	@Override
	public InsightsParameterBuilder setTime(String time) {
		super.setTime(time);
		return this;
	}

	
	/**
	 * The IOException from the base geometry parsing passes straight through to the caller.
	 */
	@Override
	public InsightsParameterBuilder setGeometryFilter(String geometryString,
			String geometryType, String inSR) throws IOException {
	    super.setGeometryFilter(geometryString, geometryType, inSR);
		return this;
	}

	@Override
	public InsightsParameterBuilder setSpatialRel(String spatialRel) {
		super.setSpatialRel(spatialRel);
		return this;
	}

	/**
	 * There are two overloads, one taking a single string and one taking a list of names; both
	 * delegate to the matching base method.
	 */
	@Override
	public InsightsParameterBuilder setOutFields(String outFields) {
		super.setOutFields(outFields);
		return this;
	}
	
	@Override
	public InsightsParameterBuilder setOutFields(List<String> outFields) {
		super.setOutFields(outFields);
		return this;
	}

	@Override
	public InsightsParameterBuilder setReturnGeometry(String returnGeometry) {
		super.setReturnGeometry(returnGeometry);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setMaxAllowableOffset(String maxAllowableOffset) {
        super.setMaxAllowableOffset(maxAllowableOffset);
        
        return this;
    }

    /**
     * Unlike the other overrides, the declared return type is FeatureLayerParameterBuilder. A
     * chain continued from this call therefore sees only the base builder's methods unless the
     * result is cast.
     */
    @Override
    public FeatureLayerParameterBuilder setGeometryPrecision(
            String geometryPrecision) {
    	super.setGeometryPrecision(geometryPrecision);
    	return this;
    }

    @Override
    public InsightsParameterBuilder setOutSR(String outSR) {
    	super.setOutSR(outSR);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setReturnDistinctValues(String returnDistinctValues) {
    	super.setReturnDistinctValues(returnDistinctValues);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setReturnIdsOnly(String returnIdsOnly) {
    	super.setReturnIdsOnly(returnIdsOnly);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setReturnExtentOnly(String returnExtentOnly) {
    	super.setReturnExtentOnly(returnExtentOnly);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setReturnCountOnly(String returnCountOnly) {
    	super.setReturnCountOnly(returnCountOnly);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setGroupByForStatistics(String groupByForStatistics) {
    	super.setGroupByForStatistics(groupByForStatistics);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setOrderByFields(String orderByFields) {
    	super.setOrderByFields(orderByFields);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setOutStatistics(String outStatistics) {
    	super.setOutStatistics(outStatistics);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setResultOffset(String resultOffset) {
    	super.setResultOffset(resultOffset);
        
        return this;
    }

    @Override
    public InsightsParameterBuilder setResultRecordCount(String resultRecordCount) {
    	super.setResultRecordCount(resultRecordCount);
        
        return this;
    }

    @Override
	public InsightsParameterBuilder setClassificationDefinition(String classificationDef) {
		super.setClassificationDefinition(classificationDef);
	    
	    return this;
	}

    @Override
	public InsightsParameterBuilder setGeometry(Geometry geometry) {
		super.setGeometry(geometry);
		
		return this;
	}

    @Override
	public InsightsParameterBuilder setInSr(SpatialReference inSR) {
		super.setInSr(inSR);
		
		return this;
	}
}

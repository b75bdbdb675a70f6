/*
 * After the parent's registrations, registers both intersects operators again as plain
 * TemplatedSQL with the same ST_Intersects template, so neither of these later entries calls
 * ST_IntersectsFilter.
 */
package com.esri.ads2.dialect.impl.hana;

import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads2.dialect.functions.TemplatedSQL;

public class SAPHANAFunctionDialect12andUnder extends SAPHANAFunctionDialect
{
	@Override
	public void registerFunctions()
	{
		super.registerFunctions();
        registerFunction(SpatialOperators.esriSpatialRelIndexIntersects, new TemplatedSQL("$0.ST_Intersects( $1 ) = 1"));
        registerFunction(SpatialOperators.esriSpatialRelIntersects, new TemplatedSQL("$0.ST_Intersects( $1 ) = 1"));
	}
}

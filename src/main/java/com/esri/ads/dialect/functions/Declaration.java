/*
 * Builds SQL that declares a variable typed for a geometry field and assigns it a value.
 */
package com.esri.ads.dialect.functions;

import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;

public interface Declaration extends Function
{
	SQLPart declare(SQLPart variable, IGeometryField geomField, SQLPart value) throws ADSInternalException;
}

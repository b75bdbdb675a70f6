/*
 * Emits a DECLARE statement typed by the geometry field's "dataType" property, followed by a SET
 * statement assigning the value, each ending in a semicolon.
 */
package com.esri.ads.dialect.functions;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;

public class DeclareSetDeclaration implements Declaration
{

	@Override
	public SQLPart declare(SQLPart variable, IGeometryField geomField, SQLPart value) throws ADSInternalException
	{
		String dataType = "";
		// The field info must implement IPropertySet, otherwise this cast throws
		// ClassCastException.
		dataType = ((IPropertySet) geomField.getFieldInfo()).getString("dataType");

		SQLPart declare = new CompoundExpression().append("DECLARE").append(variable).append(dataType).append(";");
		SQLPart set = new CompoundExpression().append("SET").append(variable).append("=").append(value).append(";");

		// declare is a CompoundExpression, so this adds the SET fragments to it and returns the
		// same object.
		return declare.append(set);
	}
}

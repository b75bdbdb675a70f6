package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.impl.oracle.OracleTypes;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects Geometry Type Information
 * 
 * {@link AbstractSelectQuery}
 */
public final class OracleGeometryTypeSelectQuery extends AbstractSelectQuery {
	/**
	 * The table's alias in the generated SQL
	 */
	private static final String ALIAS = "a";
	
	/**
	 * The table and column name of the geometry field for which information is required
	 */
	private final ICatalogFieldInfo sourceField;

	/**
	 * Derived once from "dataType"; it chooses between the MDSYS and SDE catalogs in both
	 * columns() and from().
	 */
	private final boolean isSDOGeometry;
	
	/**
	 * Query to find the DIMINFO of a layer
	 */
	private static final String SDO_DIMINFO_TEMPLATE = ",(SELECT DIMINFO FROM user_sdo_geom_metadata WHERE TABLE_NAME='%1$s' AND COLUMN_NAME = '%2$s') AS DIMINFO";

	/**
	 * Name of the diminfo field
	 */
	public static final String DIMINFO = "DIMINFO";
	
	/**
	 * This query will find the geometry type, srid, auth_name, auth_srid and srtext
	 * @param dialect
	 * @param sourceField The field for which we require geometry info
	 */
	public OracleGeometryTypeSelectQuery(FunctionDialect dialect, ICatalogFieldInfo sourceField) {
		super(dialect);
		this.sourceField = sourceField;
		isSDOGeometry = ((IPropertySet) sourceField).getString("dataType").contentEquals(OracleTypes.MDSYS_SDO_GEOMETRY_TYPE);
	}

	@Override
	public List<SQLPart> columns() {
		List<SQLPart> columns = new ArrayList<>();
		
		String shape = ALIAS + "." + qualifyUtil.qualify(sourceField.getAlias());
		SQLPart caseStmt = new CompoundExpression();
		if(isSDOGeometry) {
			// The SDO path selects the shape itself, reuses cs.srid as AUTH_SRID, and adds a
			// DIMINFO subquery keyed on sqlTable and the field alias. These names go in as text
			// literals, so they must be spelled as stored in user_sdo_geom_metadata.
			caseStmt.append(shape).append(
					",cs.srid AS SRID, cs.auth_name AS AUTH_NAME, cs.srid AS AUTH_SRID, cs.wktext AS SRTEXT"+
					String.format(SDO_DIMINFO_TEMPLATE, ((IPropertySet) sourceField).getString("sqlTable"), sourceField.getAlias()));
		} else {
			// The ST_GEOMETRY path takes the type from SDE.ST_GEOMETRYTYPE and the reference data
			// from SDE.SPATIAL_REFERENCES.
			caseStmt.append("SDE.ST_GEOMETRYTYPE ( "+shape+" ) AS GEOMETRYTYPE").append(",cs.AUTH_SRID AS SRID, cs.AUTH_NAME AS AUTH_NAME, cs.AUTH_SRID AS AUTH_SRID, cs.SRTEXT AS SRTEXT");
		}
		columns.add(caseStmt);

		return columns;
	}

	@Override
	public SQLPart from() {
		String sridField;
		String spRefTable;
		if(isSDOGeometry) {
			sridField = ALIAS + "." + qualifyUtil.qualify(sourceField.getAlias()) + ".sdo_srid";
			spRefTable = "mdsys.cs_srs cs ";
		} else {
			sridField = "SDE.ST_SRID( "+ALIAS+ "." + qualifyUtil.qualify(sourceField.getAlias())+")";
			spRefTable = "SDE.SPATIAL_REFERENCES cs ";
		}
		
		// The LEFT JOIN keeps the row when its SRID has no reference entry; the reference columns
		// are then null.
		SQLPart from = new CompoundExpression()
				.append(qualifyUtil.fullTable(sourceField)).append(" "+ALIAS+" ")
				.append(SQL.LEFT).append(SQL.JOIN).append(spRefTable)
				.append(SQL.ON)
				.append(sridField);
		
		if(isSDOGeometry) {
			from.append(" = cs.srid ");
		} else {
			from.append(" = cs.AUTH_SRID ");
		}
		
		return from;
	}

	@Override
	public SQLPart where() {
		String shape = ALIAS + "." + qualifyUtil.qualify(sourceField.getAlias());
		// Null shapes are skipped so the sampled row has a geometry to describe.
		return new CompoundExpression().append(shape).append(" IS NOT NULL");
	}

	@Override
	public SQLPart limit() {
		// Only one non-null row is read.
		return new Expression("1");
	}
}

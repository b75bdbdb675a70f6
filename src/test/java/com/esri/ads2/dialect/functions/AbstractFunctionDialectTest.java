/*
 * Checks the lookup rules through the PostgreSQL and SQL Server function sets. Names match in any
 * case, lookups by data type fall back to plain functions, and an entry registered with a type
 * name overrides the SQL-type entry.
 */
package com.esri.ads2.dialect.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Types;

import org.junit.jupiter.api.Test;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLFunctions;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerFunctions;

/** The function registry and column types that every dialect's function set registers into. */
class AbstractFunctionDialectTest {

	@Test
	void functionsAreFoundWhateverTheCaseOrKeyTheyWereRegisteredUnder() {
		final PostgreSQLFunctions functions = new PostgreSQLFunctions();
		// Both lookups hit one case-insensitive entry, so the same instance comes back.
		assertSame(functions.getFunction(esriStatisticType.count.name()), functions.getFunction("COUNT"));
		assertSame(functions.getFunction("st_srid"), functions.getFunction("ST_SRID"));
		// An unknown name gives null rather than an exception.
		assertNull(functions.getFunction("NO_SUCH_FUNCTION"));
	}

	@Test
	void dataTypeFunctionsFallBackToThePlainFunction() {
		final SQLServerFunctions functions = new SQLServerFunctions();
		// geography has its own ST_X, which is found although the name is lower case.
		assertNotSame(functions.getFunction("ST_X"), functions.getFunctionForDataType("geography", "st_x"));
		assertSame(functions.getFunction("ST_X"), functions.getFunctionForDataType("geometry", "ST_X"));
		// There is no geography entry for AND, so the plain function is returned.
		assertSame(functions.getFunction("AND"), functions.getFunctionForDataType("geography", "AND"));
	}

	@Test
	void aTypeNameEntryWinsOverTheSqlTypeEntry() {
		final SQLServerFunctions functions = new SQLServerFunctions();
		// Null comes from either an unsupported type name or a name entry mapped to null, and both
		// are checked before the SQL-type entry.
		assertNull(functions.toEsriType(Types.BINARY, "timestamp"));
		assertEquals(esriFieldType.esriFieldTypeString, functions.toEsriType(Types.BINARY, "binary"));
		// The PostgreSQL set gives no field type for TIME columns named "time".
		assertNull(new PostgreSQLFunctions().toEsriType(Types.TIME, "time"));
	}
}

/*
 * Drives the PostgreSQL dialect's write-back calls (materialize, createIndex, drop and loadData)
 * and its estimated extent against the example database, checking each result with plain SQL or
 * the REST resources. Each test instance gets a random table name from the dialect in its field
 * initializers. dropTable removes that table and closes the dialect after every test, whatever its
 * outcome. materialize copies the cities that match a where clause into that table, and most tests
 * start from it.
 */
package com.esri.ads2.dialect.impl.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads2.Entity;
import com.esri.ads2.ExampleDatabase;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.rest.FeatureLayerResource;
import com.esri.ads2.rest.RelationalCatalogResource;
import com.esri.core.geometry.Envelope;

/** Write-back as the host does it, each result read back from ads_example; every test writes one new $IN_ table. */
class WritebackTest {

	/**
	 * JUnit makes one instance per test method by default, so every field below is fresh for each
	 * test.
	 */
	private final RelationalCatalogInfo catalog = ExampleDatabase.catalog();
	/**
	 * The cast holds only while the example catalog maps to the PostgreSQL dialect; any other
	 * dialect class would throw ClassCastException here.
	 */
	private final PostgreSQLDialect dialect = (PostgreSQLDialect) DialectRegistry.getInstance().getDialect(catalog);
	private final String table = dialect.generateRandomEntityId("test", "public");
	/**
	 * Strips the prefix by its length, so the generated id must begin with public.
	 */
	private final String name = table.substring("public.".length());
	/**
	 * The double quotes stop PostgreSQL from folding the generated name to lower case in raw SQL.
	 */
	private final String quoted = "public.\"" + name + "\"";

	/**
	 * Declared only because the field initializers can throw checked exceptions, and Java then
	 * requires every constructor to declare them.
	 */
	WritebackTest() throws Exception {
	}

	@AfterEach
	void dropTable() throws Exception {
		// IF EXISTS keeps cleanup from failing for tests that dropped the table themselves or
		// never created it.
		dialect.execute("DROP TABLE IF EXISTS " + quoted);
		// Comes after the drop, which still runs through this dialect.
		dialect.close();
	}

	/** The example layer, read from the given table in place of public.cities. */
	private FeatureLayerInfo layer(String entity) throws Exception {
		// Every occurrence of "public.cities in the serialized JSON is replaced, so field ids such
		// as public.cities.pop move to the new entity along with the entity itself.
		return FeatureLayerResource.createFeatureLayerInfo(catalog,
				new JSONObject(ExampleDatabase.json("service.json").toString().replace("\"public.cities", "\"" + entity)));
	}

	/**
	 * Sets the where as the filter of the layer's entity, then has the dialect write that filtered
	 * layer into this test's table and returns the name the dialect reports.
	 */
	private String materialize(String where) throws Exception {
		final FeatureLayerInfo cities = layer("public.cities");
		((Entity) ((IView) cities.getView()).getEntity()).setFilter(Expressions.createWhereExpression(where, cities.getFields()));
		return dialect.materialize(cities, table);
	}

	/** Rows of a plain SQL query, one a line, columns joined with |. */
	private String sql(String query) throws Exception {
		// rs.getString returns null for SQL NULL, and StringBuilder appends it as the text null,
		// which the drop test relies on.
		final StringBuilder rows = new StringBuilder();
		try (Connection connection = dialect.getConnection(); ResultSet rs = connection.createStatement().executeQuery(query)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// The separator goes only before the second and later columns: values a and b
					// give a|b.
					rows.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.append('\n');
			}
		}
		return rows.toString();
	}

	@Test
	void materialize() throws Exception {
		// The dialect returns the same qualified name it was asked to write.
		assertEquals(table, materialize("pop > 1000000"));
		final RelationalCatalogResource resource = new RelationalCatalogResource();
		// The written table exists in public, yet the entity listing leaves it out.
		assertFalse(resource.listEntities(catalog).toString().contains("$IN_"));
		// The copy keeps esri_oid as a non-nullable field, then as its primary key, and adds a
		// non-unique spatial index on shape.
		assertTrue(resource.listFields(catalog, table).toString().contains("{\"catalogId\":\"" + table + ".esri_oid\",\"nullable\":false"));
		final String details = resource.getEntityDetails(catalog, table).toString();
		assertTrue(details.contains("\"primaryKeyFields\":[\"" + table + ".esri_oid\"]"), details);
		assertTrue(details.contains("{\"unique\":false,\"type\":\"SPATIAL\",\"fields\":[\"" + table + ".shape\"]}"), details);
		// The copy is read back through the example layer pointed at the new table: four cities
		// over a million, in name order, Berlin first and a pop of 2873000 last.
		final JSONArray rows = new FeatureLayerResource(layer(table))
				.query(ExampleDatabase.params("outFields", "name,pop", "orderByFields", "name")).getJSONArray("features");
		assertEquals(4, rows.length());
		assertEquals("Berlin", rows.getJSONObject(0).getJSONObject("attributes").getString("name"));
		assertEquals(2873000, rows.getJSONObject(3).getJSONObject("attributes").getInt("pop"));
	}

	@Test
	void createIndex() throws Exception {
		// The index is named IDX_ plus the table name and then the columns joined by an
		// underscore, so columns name and pop add name_pop with no separator after the table name.
		dialect.createIndex(materialize("pop > 0"), new String[] {"name", "pop"});
		assertEquals("CREATE INDEX \"IDX_" + name + "name_pop\" ON " + quoted + " USING btree (name, pop)\n",
				sql("SELECT indexdef FROM pg_indexes WHERE indexname = 'IDX_" + name + "name_pop'"));
	}

	@Test
	void drop() throws Exception {
		dialect.drop(materialize("pop > 0"));
		// to_regclass gives NULL for a relation that no longer exists, and sql() shows that as
		// null.
		assertEquals("null\n", sql("SELECT to_regclass('" + quoted + "')"));
	}

	@Test
	void loadData() throws Exception {
		final FeatureLayerInfo cities = layer("public.cities");
		// The column metadata, the target table, a query result and an empty Optional go in, and
		// the table name comes back; only Lisbon and Porto have a pop under 1000000.
		assertEquals(table, dialect.loadData(dialect.getBulkRecordMetadata().addColumn("objectid", esriFieldType.esriFieldTypeOID)
				.addColumn("name", esriFieldType.esriFieldTypeString).addColumn("area", esriFieldType.esriFieldTypeDouble)
				.addColumn("shape", esriFieldType.esriFieldTypeGeometry, 0, 0, 4326), table, dialect.query(cities,
				new FeatureLayerParameterBuilder(cities).setWhere("pop < 1000000").setOutFields("*").setReturnGeometry("true").build()),
				Optional.empty()));
		// area comes back with eight decimals (100.05 as 100.05000000), and every shape keeps SRID
		// 4326.
		assertEquals("1|Lisbon|100.05000000|POINT(-9.139 38.722)|4326\n6|Porto|41.42000000|POINT(-8.611 41.15)|4326\n",
				sql("SELECT objectid, name, area, ST_AsText(shape), ST_SRID(shape) FROM " + quoted + " ORDER BY 1"));
		// After loading, the table carries exactly two indexes.
		assertEquals("2\n", sql("SELECT count(*) FROM pg_indexes WHERE tablename = '" + name + "'"));
	}

	@Test
	void estimatedExtent() throws Exception {
		// a 10 % page sample: on the one-page table it holds every row or none (no extent)
		Optional<Envelope> extent;
		int tries = 0;
		do {
			extent = dialect.getEnvelope(catalog.getCatalogCache(), "public.cities.shape");
		} while (extent.isEmpty() && ++tries < 500);
		// xmin and ymin are Lisbon's longitude and latitude; xmax and ymax are the largest values
		// in the sample.
		assertEquals(new Envelope(-9.139, 38.722, 13.405, 52.52), extent.get());
	}

	@Test
	void secondMaterializeAndDropOfMissingTableFail() throws Exception {
		materialize("pop > 1000000");
		// A second materialize into the existing table fails with the general error code and
		// leaves the four rows from the first call in place.
		assertEquals(MessageCodes.GENERAL_ERROR, assertThrows(ADSInternalException.class, () -> materialize("pop > 0")).getLogCode());
		assertEquals("4\n", sql("SELECT count(*) FROM " + quoted));
		dialect.drop(table);
		// Dropping a table that is already gone reports a database error, not the general one.
		assertEquals(MessageCodes.ADS_SQL_DATABASE_ERROR, assertThrows(ADSInternalException.class, () -> dialect.drop(table)).getLogCode());
	}
}

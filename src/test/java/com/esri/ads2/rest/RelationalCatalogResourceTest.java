/*
 * Runs RelationalCatalogResource against the catalog from ExampleDatabase.catalog() and checks the
 * JSON it returns for entity lists, entity details, fields and joins. It also tests how
 * RelationalCatalogDelegate builds and splits catalog ids. Most checks compare serialised JSON
 * text, so they depend on the key order and formatting that toString emits. One test creates a
 * temporary table through the PostgreSQL dialect and drops it in a finally block.
 */
package com.esri.ads2.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.esri.ads2.ExampleDatabase;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLDialect;
import com.esri.ads2.factory.DialectRegistry;

class RelationalCatalogResourceTest {

	/**
	 * JUnit Jupiter makes a new test instance per method by default, so each test gets its own
	 * resource.
	 */
	private final RelationalCatalogResource resource = new RelationalCatalogResource();

	@Test
	void listEntities() throws Exception {
		// Turning the array into text lets the checks look for entries without depending on their
		// position.
		final String entities = resource.listEntities(ExampleDatabase.catalog()).getJSONArray("entities").toString();
		// This matches only if the entry has exactly these two keys in this order; the message
		// argument prints the whole array on failure.
		assertTrue(entities.contains("{\"catalogId\":\"public.cities\",\"alias\":\"cities\"}"), entities);
		assertTrue(entities.contains("\"public.landmarks\""), entities);
	}

	@Test
	void getEntityDetails() throws Exception {
		final JSONObject entity = resource.getEntityDetails(ExampleDatabase.catalog(), "public.cities").getJSONObject("entity");
		assertTrue(entity.getBoolean("hasGeometry"));
		// Key fields are given as full ids of the form schema.table.column.
		assertEquals("[\"public.cities.objectid\"]", entity.getJSONArray("primaryKeyFields").toString());
		final String indexes = entity.getJSONArray("indexInfo").toString();
		assertTrue(indexes.contains("{\"unique\":false,\"type\":\"SPATIAL\",\"fields\":[\"public.cities.shape\"]}"), indexes);
	}

	@Test
	void listFields() throws Exception {
		final JSONArray fields = resource.listFields(ExampleDatabase.catalog(), "public.cities").getJSONArray("fields");
		// Fields are checked by position (0, 4 and 5), so the order the resource returns columns
		// in is part of what is tested.
		assertEquals(6, fields.length());
		assertEquals("esriFieldTypeInteger", fields.getJSONObject(0).get("type").toString());
		assertEquals("esriFieldTypeDate", fields.getJSONObject(4).get("type").toString());
		final JSONObject shape = fields.getJSONObject(5);
		assertEquals("esriGeometryPoint", shape.get("geometryType").toString());
		assertEquals(4326, shape.getJSONObject("spatialReference").getInt("wkid"));
	}

	@Test
	void listJoins() throws Exception {
		// The parentKeyFields belong to the requested table (cities), and the keyFields belong to
		// the joined table named by catalogId.
		final JSONObject join = resource.listJoins(ExampleDatabase.catalog(), "public.cities").getJSONObject(0);
		assertEquals("public.landmarks", join.getString("catalogId"));
		assertEquals("[\"public.landmarks.city_id\"]", join.getJSONArray("keyFields").toString());
		assertEquals("[\"public.cities.objectid\"]", join.getJSONArray("parentKeyFields").toString());
	}

	@Test
	void listJoinsKeepsTwoKeysToOneTableApart() throws Exception {
		// Two foreign keys from one table to the same parent must give two separate joins, not one
		// join with two key columns.
		final RelationalCatalogInfo catalog = ExampleDatabase.catalog();
		try (PostgreSQLDialect dialect = (PostgreSQLDialect) DialectRegistry.getInstance().getDialect(catalog)) {
			// Dropping first means a table left by an aborted earlier run cannot make CREATE fail.
			dialect.execute("DROP TABLE IF EXISTS public.trips");
			// REFERENCES with no column list points at the primary key of public.cities.
			dialect.execute("CREATE TABLE public.trips (tid integer PRIMARY KEY, from_city integer REFERENCES public.cities,"
					+ " to_city integer REFERENCES public.cities)");
			try {
				final List<String> keys = new ArrayList<>();
				// JSONArray iterates plain Objects, hence the cast.
				resource.listJoins(catalog, "public.trips").forEach(join -> keys.add(((JSONObject) join).getJSONArray("parentKeyFields").toString()));
				// Natural-order sorting makes the assertion independent of the order the joins
				// come back in.
				keys.sort(null);
				assertEquals(List.of("[\"public.trips.from_city\"]", "[\"public.trips.to_city\"]"), keys);
			} finally {
				dialect.execute("DROP TABLE public.trips");
			}
		}
	}

	@Test
	void catalogIdsQuoteEveryPartOnlyWhenOneHoldsADotOrAQuote() {
		assertEquals("s.t.c", RelationalCatalogDelegate.createCatalogId("s", "t", "c"));
		// One part holding a dot or a quote makes every part quoted, even plain "s", and an
		// embedded quote is doubled.
		final String quoted = RelationalCatalogDelegate.createCatalogId("s", "my.t", "a\"b");
		assertEquals("\"s\".\"my.t\".\"a\"\"b\"", quoted);
		// Splitting must keep the dot inside my.t and undo the doubled quote.
		assertArrayEquals(new String[] {"s", "my.t", "a\"b"}, RelationalCatalogDelegate.unescapeEntity(quoted));
		// Unquoted ids with only two parts also split.
		assertArrayEquals(new String[] {"s", "t"}, RelationalCatalogDelegate.unescapeEntity("s.t"));
	}
}

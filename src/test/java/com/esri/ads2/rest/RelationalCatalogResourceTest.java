package com.esri.ads2.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.esri.ads2.ExampleDatabase;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;

class RelationalCatalogResourceTest {

	private final RelationalCatalogResource resource = new RelationalCatalogResource();

	@Test
	void listEntities() throws Exception {
		final String entities = resource.listEntities(ExampleDatabase.catalog()).getJSONArray("entities").toString();
		assertTrue(entities.contains("{\"catalogId\":\"public.cities\",\"alias\":\"cities\"}"), entities);
		assertTrue(entities.contains("\"public.landmarks\""), entities);
	}

	@Test
	void getEntityDetails() throws Exception {
		final JSONObject entity = resource.getEntityDetails(ExampleDatabase.catalog(), "public.cities").getJSONObject("entity");
		assertTrue(entity.getBoolean("hasGeometry"));
		assertEquals("[\"public.cities.objectid\"]", entity.getJSONArray("primaryKeyFields").toString());
		final String indexes = entity.getJSONArray("indexInfo").toString();
		assertTrue(indexes.contains("{\"unique\":false,\"type\":\"SPATIAL\",\"fields\":[\"public.cities.shape\"]}"), indexes);
	}

	@Test
	void listFields() throws Exception {
		final JSONArray fields = resource.listFields(ExampleDatabase.catalog(), "public.cities").getJSONArray("fields");
		assertEquals(6, fields.length());
		assertEquals("esriFieldTypeInteger", fields.getJSONObject(0).get("type").toString());
		assertEquals("esriFieldTypeDate", fields.getJSONObject(4).get("type").toString());
		final JSONObject shape = fields.getJSONObject(5);
		assertEquals("esriGeometryPoint", shape.get("geometryType").toString());
		assertEquals(4326, shape.getJSONObject("spatialReference").getInt("wkid"));
	}

	@Test
	void listJoins() throws Exception {
		final JSONObject join = resource.listJoins(ExampleDatabase.catalog(), "public.cities").getJSONObject(0);
		assertEquals("public.landmarks", join.getString("catalogId"));
		assertEquals("[\"public.landmarks.city_id\"]", join.getJSONArray("keyFields").toString());
		assertEquals("[\"public.cities.objectid\"]", join.getJSONArray("parentKeyFields").toString());
	}

	@Test
	void catalogIdsQuoteEveryPartOnlyWhenOneHoldsADotOrAQuote() {
		assertEquals("s.t.c", RelationalCatalogDelegate.createCatalogId("s", "t", "c"));
		final String quoted = RelationalCatalogDelegate.createCatalogId("s", "my.t", "a\"b");
		assertEquals("\"s\".\"my.t\".\"a\"\"b\"", quoted);
		assertArrayEquals(new String[] {"s", "my.t", "a\"b"}, RelationalCatalogDelegate.unescapeEntity(quoted));
		assertArrayEquals(new String[] {"s", "t"}, RelationalCatalogDelegate.unescapeEntity("s.t"));
	}
}

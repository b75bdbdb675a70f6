/*
 * Exercises the REST feature layer resource end to end on the example PostgreSQL database. It
 * covers query options (where, paging, geometry and time filters, ids, counts, extents, distinct
 * values and statistics), bins, renderers, single features, and the errors raised for bad requests
 * and bad layer definitions. One layer built before all tests is shared by most of them, which
 * read results through the column and whole helpers. Tests that need a changed definition copy
 * service.json and build their own layer, and a few run dialect functions or a GroupingQuery
 * directly.
 */
package com.esri.ads2.rest;

import static com.esri.ads2.ExampleDatabase.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.ExampleDatabase;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLDialect;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLFunctions;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLQueryAssembler;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.impl.GroupingQuery;

class FeatureLayerResourceTest {

	/**
	 * Built once by buildLayer; tests only query it.
	 */
	private static FeatureLayerResource layer;

	@BeforeAll
	static void buildLayer() throws Exception {
		layer = ExampleDatabase.layer("service.json");
	}

	/** One attribute of every feature, in order. */
	private static List<Object> column(JSONObject result, String name) {
		// opt returns null for a missing attribute, so absent values stay in place as nulls and
		// the list indexes line up with the features.
		final List<Object> values = new ArrayList<>();
		final JSONArray features = result.getJSONArray("features");
		for (int i = 0; i < features.length(); i++) {
			values.add(features.getJSONObject(i).getJSONObject("attributes").opt(name));
		}
		return values;
	}

	/** One numeric attribute of every feature as whole numbers (null where absent). */
	private static List<Long> whole(JSONObject result, String name) {
		// Any JSON number becomes a long (3.0E6 gives 3000000); an attribute that is not a number
		// throws ClassCastException.
		return column(result, name).stream().map(v -> v == null ? null : ((Number) v).longValue()).collect(Collectors.toList());
	}

	private static String errorOf(String... namesAndValues) {
		// Returns the message of the expected exception; the test fails if the query succeeds
		// instead.
		return assertThrows(ADSException.class, () -> layer.query(params(namesAndValues))).getMessage();
	}

	@Test
	void describeService() throws Exception {
		final JSONObject contents = layer.describeService(params("extensionName", "cities")).getJSONObject("contents");
		// This limit of 1000 is the one the dialect tests see as TOP or LIMIT 1001.
		assertEquals(1000, contents.getInt("maxRecordCount"));
		assertEquals("cities", contents.getJSONArray("layers").getJSONObject(0).getString("name"));
	}

	@Test
	void queryWhereOrderAndPaging() throws Exception {
		// Two per page in descending pop: the first page gives Berlin and Madrid with more rows
		// left, and the page at offset 2 gives Rome and Paris with none left.
		final JSONObject first = layer.query(params("where", "pop > 1000000", "outFields", "name,pop",
				"orderByFields", "pop DESC", "resultRecordCount", "2", "returnGeometry", "false"));
		assertEquals(List.of("Berlin", "Madrid"), column(first, "name"));
		assertTrue(first.getBoolean("exceededTransferLimit"));
		final JSONObject last = layer.query(params("where", "pop > 1000000", "outFields", "name", "orderByFields", "pop DESC",
				"resultOffset", "2", "resultRecordCount", "2", "returnGeometry", "false"));
		assertEquals(List.of("Rome", "Paris"), column(last, "name"));
		assertFalse(last.getBoolean("exceededTransferLimit"));
	}

	@Test
	void queryWhereWithNumberAndDateFunctions() throws Exception {
		// Each where is joined with objectid = 1 and must return Lisbon; the AM/PM forms check
		// that 12 PM stays 12, 12 AM becomes 00 and 03 PM becomes 15.
		for (String where : new String[] {"TRUNCATE(area, 0) = 100",
				"DATE(2021, 5, 6, 12, 15, 0, 'PM') = TIMESTAMP '2021-05-06 12:15:00'",
				"DATE(2021, 5, 6, 12, 15, 0, 'AM') = TIMESTAMP '2021-05-06 00:15:00'",
				"DATEVALUE('05/06/2021 03:15:00 PM', 'MM/DD/YYYY HH:MI:SS AM') = TIMESTAMP '2021-05-06 15:15:00'",
				"DATEVALUE('05/06/2021 12:15:00 AM', 'MM/DD/YYYY HH:MI:SS AM') = TIMESTAMP '2021-05-06 00:15:00'"}) {
			assertEquals(List.of("Lisbon"), column(layer.query(params("where", where + " AND objectid = 1", "outFields", "name",
					"returnGeometry", "false")), "name"), where);
		}
	}

	@Test
	void dateValueOfAColumnTakesAmOrPmFromTheValue() throws Exception {
		// DATEVALUE is translated over a column d, not a literal, with the format bound as a
		// parameter; the rows then carry their own AM or PM.
		final SQLPart dateValue = new PostgreSQLFunctions().getFunction("DATEVALUE").translate(new Expression("d"),
				new ValueExpression("?", new StatementParameter("MM/DD/YYYY HH:MI:SS AM")));
		// Resources close in reverse order: the result set first, then the dialect.
		try (PostgreSQLDialect dialect = (PostgreSQLDialect) DialectRegistry.getInstance().getDialect(ExampleDatabase.catalog());
				ResultSet rs = dialect.executeQuery(new CompoundExpression().append(SQL.SELECT).append(dateValue)
						.append("FROM ( VALUES ('05/06/2021 03:15:00 PM'), ('05/06/2021 12:15:00 AM') ) v (d)"))) {
			for (String expected : new String[] {"2021-05-06 15:15:00", "2021-05-06 00:15:00"}) {
				assertTrue(rs.next());
				assertEquals(Timestamp.valueOf(expected), rs.getTimestamp(1));
			}
		}
	}

	@Test
	void groupingQueryAppliesTheInheritedConditionsItKeeps() throws Exception {
		final FeatureLayerInfo info = FeatureLayerResource.createFeatureLayerInfo(ExampleDatabase.catalog(), ExampleDatabase.json("service.json"));
		// The single where expression is passed among the conditions the query keeps, so every
		// returned row must satisfy pop > 1000000, and exactly four do.
		final GroupingQuery query = new GroupingQuery(new PostgreSQLFunctions(), (IView) info.getView(), new HashSet<>(info.getFields()),
				Set.of(Expressions.createWhereExpression("pop > 1000000", info.getFields())), Map.of(), false);
		int rows = 0;
		try (PostgreSQLDialect dialect = (PostgreSQLDialect) DialectRegistry.getInstance().getDialect(ExampleDatabase.catalog());
				ResultSet rs = dialect.executeQuery(query.assemble(new PostgreSQLQueryAssembler()))) {
			while (rs.next()) {
				assertTrue(rs.getInt("pop") > 1000000);
				rows++;
			}
		}
		assertEquals(4, rows);
	}

	@Test
	void queryGeometryFilterInWebMercator() throws Exception {
		// The envelope is xmin, ymin, xmax, ymax in 4326, and the output is projected to 3857.
		final JSONObject result = layer.query(params("geometry", "-10,38,0,42", "inSR", "4326", "geometryType",
				"esriGeometryEnvelope", "spatialRel", "esriSpatialRelIntersects", "outFields", "name", "outSR", "3857",
				"orderByFields", "name"));
		assertEquals(List.of("Lisbon", "Madrid", "Porto"), column(result, "name"));
		assertEquals(3857, result.getJSONObject("spatialReference").getInt("wkid"));
		final JSONObject lisbon = result.getJSONArray("features").getJSONObject(0).getJSONObject("geometry");
		// Web Mercator x is lon·20037508.342789244/180, so Lisbon's -9.139 gives about -1017348.8.
		assertEquals(-9.139 * 20037508.342789244 / 180, lisbon.getDouble("x"), 1e-3);
	}

	@Test
	void queryTimeFilter() throws Exception {
		// 1019 to 1177: Porto (1123) and Lisbon (1147)
		assertEquals(List.of("Lisbon", "Porto"), column(layer.query(params("time", "-30000000000000,-25000000000000",
				"outFields", "name", "orderByFields", "name", "returnGeometry", "false")), "name"));
	}

	@Test
	void queryIdsCountAndExtent() throws Exception {
		// The ids arrive in no set order, so they are sorted first; sort(null) uses their natural
		// order.
		final JSONArray ids = layer.query(params("where", "pop < 2500000", "returnIdsOnly", "true")).getJSONArray("objectIds");
		final List<Object> sorted = new ArrayList<>(ids.toList());
		sorted.sort(null);
		assertEquals(List.of(1, 3, 6), sorted);
		assertEquals(2, layer.query(params("where", "pop < 1000000", "returnCountOnly", "true")).getInt("count"));
		// Without a where, the extent spans all six cities, from Lisbon's longitude to the largest
		// latitude.
		final JSONObject extent = layer.query(params("returnExtentOnly", "true")).getJSONObject("extent");
		assertEquals(-9.139, extent.getDouble("xmin"), 1e-9);
		assertEquals(52.52, extent.getDouble("ymax"), 1e-9);
	}

	@Test
	void queryDistinctValues() throws Exception {
		assertEquals(List.of("Lisbon", "Madrid"), column(layer.query(params("returnDistinctValues", "true", "outFields", "name",
				"where", "objectid < 3", "orderByFields", "name", "returnGeometry", "false")), "name"));
		// Combined with returnCountOnly, the count is of distinct names: six, one per city.
		assertEquals(6, layer.query(params("returnDistinctValues", "true", "returnCountOnly", "true", "outFields", "name"))
				.getInt("count"));
	}

	@Test
	void queryOutStatisticsGroupedByField() throws Exception {
		// Three cities exceed 2.5 million; each group holds one city, so n is 1, and Madrid's
		// visitors sum comes back absent and stays null through whole.
		final JSONObject result = layer.query(params("where", "pop > 2500000", "groupByFieldsForStatistics", "name",
				"orderByFields", "name", "outStatistics",
				"[{\"statisticType\":\"sum\",\"onStatisticField\":\"visitors\",\"outStatisticFieldName\":\"total\"},"
						+ "{\"statisticType\":\"count\",\"onStatisticField\":\"objectid\",\"outStatisticFieldName\":\"n\"}]"));
		assertEquals(List.of("Berlin", "Madrid", "Rome"), column(result, "name"));
		assertEquals(Arrays.asList(3000000L, null, 7600000L), whole(result, "total"));
		assertEquals(List.of(1L, 1L, 1L), whole(result, "n"));
	}

	@Test
	void summaryBins() throws Exception {
		final JSONObject result = layer.bins(params("boxSize", "5", "outStatistics",
				"[{\"statisticType\":\"sum\",\"onStatisticField\":\"pop\",\"outStatisticFieldName\":\"total\"}]"));
		// The Count of all bins adds up to the six cities.
		assertEquals(6, whole(result, "Count").stream().mapToLong(c -> c).sum());
		// Lisbon (-9.139, 38.722) lies in the cell (-2, 7): x from -10 to -5, y from 35 to 40
		final int lisbon = whole(result, "total").indexOf(545000L);
		assertEquals(List.of(-2L, 7L), List.of(whole(result, "gridX").get(lisbon), whole(result, "gridY").get(lisbon)));
		assertEquals("[[[-10,35],[-10,40],[-5,40],[-5,35],[-10,35]]]",
				result.getJSONArray("features").getJSONObject(lisbon).getJSONObject("geometry").getJSONArray("rings").toString());
	}

	@Test
	void generateRenderer() throws Exception {
		// Equal intervals over pop from 232000 to 3645000 give a width of 3413000/3 ≈ 1137666.67,
		// so the first class ends at about 1369666.67 and the last at the maximum.
		final JSONObject breaks = layer.generateRenderer(params("classificationDef", "{\"type\":\"classBreaksDef\","
				+ "\"classificationField\":\"pop\",\"classificationMethod\":\"esriClassifyEqualInterval\",\"breakCount\":3}"));
		assertEquals(232000, breaks.getInt("minValue"));
		final JSONArray infos = breaks.getJSONArray("classBreakInfos");
		assertEquals(3, infos.length());
		assertEquals(232000 + (3645000 - 232000) / 3.0, infos.getJSONObject(0).getDouble("classMaxValue"), 1e-6);
		assertEquals(3645000, infos.getJSONObject(2).getDouble("classMaxValue"), 1e-6);
		// The three cities under 2.5 million each form their own value, listed in alphabetical
		// order.
		final JSONObject unique = layer.generateRenderer(params("where", "pop < 2500000",
				"classificationDef", "{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"name\"]}"));
		assertEquals("[{\"count\":1,\"description\":\"\",\"label\":\"Lisbon\",\"value\":\"Lisbon\"},"
				+ "{\"count\":1,\"description\":\"\",\"label\":\"Paris\",\"value\":\"Paris\"},"
				+ "{\"count\":1,\"description\":\"\",\"label\":\"Porto\",\"value\":\"Porto\"}]",
				unique.getJSONArray("uniqueValueInfos").toString());
	}

	@Test
	void feature() throws Exception {
		final JSONObject feature = layer.feature(params("featureId", "1")).getJSONObject("feature");
		assertEquals("Lisbon", feature.getJSONObject("attributes").getString("name"));
		assertEquals(1600000, feature.getJSONObject("attributes").getInt("visitors"));
		assertEquals(38.722, feature.getJSONObject("geometry").getDouble("y"), 1e-9);
		// With asHTML the feature comes back as an HTML table of name and value cells.
		final String html = layer.feature(params("featureId", "1", "asHTML", "true")).getString("content");
		assertTrue(html.contains("<td>Lisbon</td></tr>") && html.contains("<td>pop</td><td>545000</td>"), html);
	}

	@Test
	void harmlessMistakesGiveTheProjectsOwnError() throws Exception {
		assertTrue(errorOf("outFields", "nosuch").contains("Cannot find field 'nosuch'"));
		// the same mistake in a request on another thread leaves this error's details alone
		final ADSException first = assertThrows(ADSException.class, () -> layer.query(params("outFields", "nosuch")));
		final Thread other = new Thread(() -> errorOf("outFields", "other"));
		other.start();
		other.join();
		assertTrue(first.getLogCode().message().contains("'nosuch'"), first.getLogCode().message());
		// Each mistake is reported through the project's exception with a message naming the kind
		// of fault.
		assertTrue(errorOf("where", "pop >").contains("Syntax Error"));
		assertTrue(errorOf("where", "nosuch = 1").contains("Invalid Syntax"));
		assertTrue(errorOf("orderByFields", "pop SIDEWAYS").contains("Invalid OrderBy"));
		assertTrue(errorOf("time", "1,2,3").contains("Wrong time specifiers."));
		// Two statistics that share the output name t are refused.
		assertTrue(errorOf("outStatistics", "[{\"statisticType\":\"sum\",\"onStatisticField\":\"pop\",\"outStatisticFieldName\":\"t\"},"
				+ "{\"statisticType\":\"max\",\"onStatisticField\":\"pop\",\"outStatisticFieldName\":\"t\"}]")
				.contains("Duplicate outStatistic field name."));
	}

	@Test
	void layerDefinitionMistakesGiveTheProjectsOwnError() throws Exception {
		final String service = ExampleDatabase.json("service.json").toString();
		final RelationalCatalogInfo catalog = ExampleDatabase.catalog();
		// The quoted entity form with both quotes leaves field ids such as public.cities.pop
		// alone, so each case breaks exactly one reference.
		for (String[] mistake : new String[][] {{"\"public.cities\"", "\"public.nosuch\"", "Invalid entity: public.nosuch"},
				{"public.cities.pop", "public.cities.nosuch", "Invalid field: public.cities.nosuch"},
				{"\"uniqueIdFields\":[\"objectid\"]", "\"uniqueIdFields\":[\"nosuch\"]", "Invalid uniqueIdFieldnosuch"}}) {
			final JSONObject bad = new JSONObject(service.replace(mistake[0], mistake[1]));
			// The (Object) cast selects the createFeatureLayerInfo overload that takes an Object.
			assertTrue(assertThrows(ADSException.class, () -> FeatureLayerResource.createFeatureLayerInfo((Object) catalog, bad))
					.getMessage().contains(mistake[2]));
		}
	}

	@Test
	void objectIdIsTheUniqueFieldOnlyWhenItIsANotNullInteger() throws Exception {
		assertEquals(List.of("Lisbon"), column(layer.query(params("objectIds", "1", "outFields", "name")), "name"));
		// pop may be null: the object id becomes the row number in pop order, and 1 is the smallest city
		final JSONObject service = ExampleDatabase.json("service.json");
		// Makes pop the layer's unique id field in a copy of the service JSON.
		service.getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").put("uniqueIdFields", new JSONArray("[\"pop\"]"));
		final FeatureLayerResource byPop = new FeatureLayerResource(FeatureLayerResource.createFeatureLayerInfo(ExampleDatabase.catalog(), service));
		assertEquals(List.of("Porto"), column(byPop.query(params("objectIds", "1", "outFields", "name")), "name"));
	}

	@Test
	@SuppressWarnings("deprecation")
	void deprecatedFormsRethrowLayerErrorsAndWrapDatabaseErrors() throws Exception {
		final FeatureLayerInfo info = FeatureLayerResource.createFeatureLayerInfo((Object) ExampleDatabase.catalog(), ExampleDatabase.json("service.json"));
		final HashMap<String, String> bad = new HashMap<>(params("outFields", "nosuch"));
		// A bad field through the static, deprecated query surfaces as GENERAL_ERROR.
		assertSame(MessageCodes.GENERAL_ERROR, assertThrows(ADSException.class, () -> FeatureLayerResource.query(info, bad)).getLogCode());
		final JSONObject catalog = ExampleDatabase.json("catalog.json");
		// Puts no_such_database into the third user-defined connection property of a copied
		// catalog.
		catalog.getJSONObject("jsonProperties").getJSONObject("connectionProperties").getJSONArray("userDefinedProperties")
				.getJSONObject(2).put("value", "no_such_database");
		final RelationalCatalogInfo missing = new RelationalCatalogInfo(catalog);
		final RuntimeException wrapped = assertThrows(RuntimeException.class,
				() -> FeatureLayerResource.createFeatureLayerInfo((Object) missing, ExampleDatabase.json("service.json")));
		// The database error arrives as the cause of a RuntimeException and keeps its own log
		// code.
		assertSame(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, ((ADSException) wrapped.getCause()).getLogCode());
	}
}

/*
 * Builds SQL text for four non-PostgreSQL dialects by pairing each dialect's function set with its
 * own query assembler over one example layer, then checks fragments of the generated string
 * without running it. The layer is loaded once before all tests and only read afterwards. params()
 * hands each test a fresh builder over that layer. The last test instead loads each dialect's
 * settings into the registry and checks which log code a failed catalog listing carries.
 */
package com.esri.ads2.dialect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.ads2.ExampleDatabase;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.dialect.impl.hana.HANAQueryAssembler;
import com.esri.ads2.dialect.impl.hana.SAPHANAFunctionDialect;
import com.esri.ads2.dialect.impl.oracle.OracleFunctions;
import com.esri.ads2.dialect.impl.oracle.OracleQueryAssembler;
import com.esri.ads2.dialect.impl.oracle.queries.FeatureServiceExtentQuery;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerFunctions;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerQueryAssembler;
import com.esri.ads2.dialect.impl.teradata.TeradataFunctionDialect;
import com.esri.ads2.dialect.impl.teradata.TeradataQueryAssembler;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;
import com.esri.ads2.queries.config.OutStatisticConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.rest.FeatureLayerResource;
import com.esri.ads2.rest.RelationalCatalogResource;

/** Each dialect's own function set and assembler over the example layer; no server of theirs runs here. */
class OtherDialectsTest {

	private static FeatureLayerInfo layer;

	@BeforeAll
	static void layer() throws Exception {
		// Reads the example catalog and service definition; if this throws, every test in the
		// class fails.
		layer = FeatureLayerResource.createFeatureLayerInfo(ExampleDatabase.catalog(), ExampleDatabase.json("service.json"));
	}

	/**
	 * A new builder per call, so settings made in one test never reach another.
	 */
	private static FeatureLayerParameterBuilder params() {
		return new FeatureLayerParameterBuilder(layer);
	}

	@Test
	void oracleCountAndExtent() throws Exception {
		// Count, extent and an out-statistic in one extent query: the innermost SummaryResults
		// subquery applies the where, the middle level aggregates, and the outer EnvelopeResults
		// level reads the envelope's corners.
		final String sql = new FeatureServiceExtentQuery(new CountOrExtentConfig(new OracleFunctions(), layer,
				params().setWhere("pop > 1000000").setReturnCountOnly("true").setReturnExtentOnly("true")
						.setOutStatistics("[{\"statisticType\":\"sum\",\"onStatisticField\":\"pop\",\"outStatisticFieldName\":\"total\"}]").build()))
				.assemble(new OracleQueryAssembler(null, layer.getView())).SQL();
		// Ordinate 1 is x and ordinate 2 is y, so the select runs min x first and max y last.
		assertTrue(sql.startsWith("SELECT EnvelopeResults.count , SDO_GEOM.sdo_min_mbr_ordinate(EnvelopeResults.env_agg, 1) ,"), sql);
		assertTrue(sql.contains("SDO_GEOM.sdo_max_mbr_ordinate(EnvelopeResults.env_agg, 2)"), sql);
		// The statistic's column is the statistic type joined to the requested name: sum and total
		// give sum_total.
		assertTrue(sql.contains("SDO_AGGR_MBR(SummaryResults.\"shape\") AS env_agg , COUNT ( * ) AS count , SUM ( SummaryResults.pop ) AS sum_total FROM"), sql);
		// The where lands on the innermost subquery, with the field name quoted.
		assertTrue(sql.endsWith(") SummaryResults WHERE \"pop\" > 1000000 ) EnvelopeResults"), sql);
	}

	@Test
	void sqlServerQuery() throws Exception {
		// The string literal 'Rome' should become a bind parameter while the number stays inline.
		final String sql = new FeatureServiceSelectQuery(new FeatureLayerQueryConfig(new SQLServerFunctions(), layer,
				params().setWhere("pop > 1000000 AND name <> 'Rome'").setOutFields("name,pop").setOrderByFields("pop DESC")
						.setReturnGeometry("true").build())).assemble(new SQLServerQueryAssembler()).SQL();
		// TOP 1001 is one above the maxRecordCount of 1000 that the service reports.
		assertTrue(sql.startsWith("SELECT TOP 1001 [name] , [pop] , [shape].STAsBinary() AS [shape] FROM ("), sql);
		// Filter and order are applied outside the AQSResults subquery, with bracketed names.
		assertTrue(sql.endsWith(" [AQSResults] WHERE ( [pop] > 1000000 AND [name] <> ? ) ORDER BY [pop] DESC"), sql);
	}

	@Test
	void hanaSpatialFilter() throws Exception {
		// An envelope from -10, 38 to 1, 42 in SRID 4326 is turned into two corner points for the
		// rectangle test.
		final String sql = new FeatureServiceSelectQuery(new FeatureLayerQueryConfig(new SAPHANAFunctionDialect(), layer,
				params().setGeometryFilter("{\"xmin\":-10,\"ymin\":38,\"xmax\":1,\"ymax\":42}", "esriGeometryEnvelope", "4326")
						.setSpatialRel("esriSpatialRelIntersects").setOutFields("name").setReturnGeometry("false").build()))
				.assemble(new HANAQueryAssembler()).SQL();
		// The corners go in as WKT points (xmin ymin) and (xmax ymax), and the function's result
		// is compared with 1.
		assertTrue(sql.contains(" WHERE \"cities\".\"shape\".ST_IntersectsRectPlanar(ST_GeomFromWKT('POINT(-10.0 38.0)', 4326), "
				+ "ST_GeomFromWKT('POINT(1.0 42.0)', 4326)) = 1 )"), sql);
		// With no orderByFields the query is still ordered by esri_oid ascending, and this dialect
		// limits with a trailing LIMIT rather than TOP.
		assertTrue(sql.endsWith(" ORDER BY \"esri_oid\" ASC LIMIT 1001"), sql);
	}

	@Test
	void teradataOutStatistics() throws Exception {
		// The order may name the statistic's output alias total, not only a field.
		final String sql = new FeatureServiceSelectQuery(new OutStatisticConfig(new TeradataFunctionDialect(), layer, params()
				.setOutStatistics("[{\"statisticType\":\"sum\",\"onStatisticField\":\"pop\",\"outStatisticFieldName\":\"total\"}]")
				.setGroupByForStatistics("name").setOrderByFields("total DESC").build())).assemble(new TeradataQueryAssembler()).SQL();
		// The sum is taken over the value cast to DECIMAL(38, 15), and the alias takes the
		// requested name as it is.
		assertTrue(sql.startsWith("SELECT TOP 1001 \"name\" , SUM ( CAST (\"pop\" AS DECIMAL (38, 15) ) ) AS \"total\" FROM ("), sql);
		assertTrue(sql.endsWith(" \"AQSResults\" GROUP BY \"name\" ORDER BY \"total\" DESC"), sql);
	}

	@Test
	void connectionErrorIsTheProjectsOwn() throws Exception {
		// For each type, the registry is initialized with that type's settings before its catalog
		// is read.
		for (String type : new String[] {"hana", "teradata"}) {
			DialectRegistry.getInstance().initialize(ExampleDatabase.json(type + ".json"));
			final RelationalCatalogInfo catalog = new RelationalCatalogInfo(ExampleDatabase.json("catalog-" + type + ".json"));
			// Listing entities needs a live server, and none runs here, so the call must throw.
			final ADSInternalException e = assertThrows(ADSInternalException.class, () -> new RelationalCatalogResource().listEntities(catalog));
			// HANA connects in its constructor: the registry wraps the driver's error in its general one
			assertEquals("hana".equals(type) ? MessageCodes.GENERAL_ERROR : MessageCodes.ADS_SQL_INVALID_HOST, e.getLogCode(), type);
		}
	}
}

/*
 * Test helper that reads JSON files from the example directory. It initialises the dialect
 * registry from postgresql.json, then builds a relational catalog and, on request, a feature layer
 * resource from a service file.
 */
package com.esri.ads2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.rest.FeatureLayerResource;

/**
 * The host's part, as example/Example.java does it, over the database that example/setup-db.sh prepares.
 */
public final class ExampleDatabase {

	private ExampleDatabase() {
	}

	public static JSONObject json(String file) throws Exception {
		// The path is relative, so it resolves against the working directory the tests run in.
		return new JSONObject(Files.readString(Path.of("example", file)));
	}

	public static RelationalCatalogInfo catalog() throws Exception {
		// Called on every catalog() call, and so on every layer() call, before the catalog JSON is
		// read.
		DialectRegistry.getInstance().initialize(json("postgresql.json"));
		return new RelationalCatalogInfo(json("catalog.json"));
	}

	public static FeatureLayerResource layer(String serviceFile) throws Exception {
		return new FeatureLayerResource(FeatureLayerResource.createFeatureLayerInfo(catalog(), json(serviceFile)));
	}

	/** Request parameters from alternating names and values. */
	public static Map<String, String> params(String... namesAndValues) {
		final Map<String, String> params = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// An odd number of arguments throws ArrayIndexOutOfBoundsException at the last name; a
			// repeated name keeps its later value.
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return params;
	}
}

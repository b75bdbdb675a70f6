// Example host: does the host server's part and no more. It registers a datastore type, builds the catalog
// connection and (for layer operations) the feature layer from the JSON files in this folder, calls one
// operation with key=value request parameters and prints the JSON that comes back.
// Usage: example/run.sh OPERATION [key=value ...]
//   type=FILE, catalog=FILE and service=FILE choose other JSON files (defaults: postgresql.json, catalog.json, service.json);
//   catalog operations take entity=<entity catalog id>.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.rest.FeatureLayerResource;
import com.esri.ads2.rest.RelationalCatalogResource;

public class Example {

	public static void main(String[] args) throws Exception {
		final Map<String, String> params = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			final int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		System.out.println(run(args[0], params));
	}

	static JSONObject read(String file) throws Exception {
		final Path path = Path.of(file);
		return new JSONObject(Files.readString(path.isAbsolute() || Files.exists(path) ? path : Path.of("example", file)));
	}

	static Object run(String operation, Map<String, String> params) throws Exception {
		DialectRegistry.getInstance().initialize(read(params.getOrDefault("type", "postgresql.json")));
		final RelationalCatalogInfo catalog = new RelationalCatalogInfo(read(params.getOrDefault("catalog", "catalog.json")));
		final RelationalCatalogResource catalogResource = new RelationalCatalogResource();
		final String entity = params.get("entity");
		switch (operation) {
			case "listEntities": return catalogResource.listEntities(catalog);
			case "getEntityDetails": return catalogResource.getEntityDetails(catalog, entity);
			case "listFields": return catalogResource.listFields(catalog, entity);
			case "listJoins": return catalogResource.listJoins(catalog, entity);
			default: break;
		}
		final FeatureLayerResource layer = new FeatureLayerResource(
				FeatureLayerResource.createFeatureLayerInfo(catalog, read(params.getOrDefault("service", "service.json"))));
		switch (operation) {
			case "describeService": return layer.describeService(params);
			case "query": return layer.query(params);
			case "bins": return layer.bins(params);
			case "generateRenderer": return layer.generateRenderer(params);
			case "feature": return layer.feature(params);
			default: throw new IllegalArgumentException("Unknown operation: " + operation);
		}
	}
}

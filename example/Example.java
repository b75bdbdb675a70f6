// Example host: does the host server's part and no more. It registers a datastore type, builds the catalog
// connection and (for layer operations) the feature layer from the JSON files in this folder, calls one
// operation with key=value request parameters and prints the JSON that comes back.
// Usage: example/run.sh OPERATION [key=value ...]
//   type=FILE, catalog=FILE and service=FILE choose other JSON files (defaults: postgresql.json, catalog.json, service.json);
//   catalog operations take entity=<entity catalog id>; layer operations take entity=<id> to read that table in place of
//   public.cities; extent takes field=<field catalog id>; write-back (writeBack below) writes into a new $IN_ table.
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IDialect;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads2.Entity;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLDialect;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.queries.impl.boxplot.BoxPlotParameters;
import com.esri.ads2.queries.impl.histogram.HistogramParameters;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesParameters;
import com.esri.ads2.rest.FeatureLayerResource;
import com.esri.ads2.rest.RelationalCatalogResource;
import com.esri.ads2.view.viewtypes.impl.BoxPlot;
import com.esri.ads2.view.viewtypes.impl.Histogram;
import com.esri.ads2.view.viewtypes.impl.TimeSeries;
import com.esri.core.geometry.OperatorExportToJson;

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
			case "extent": return catalog.getCatalogCache().getEnvelope(catalog.getCatalogCache(), params.get("field"))
					.map(envelope -> OperatorExportToJson.local().execute(null, envelope)).orElse("null");
			case "createIndex": case "drop": return writeBack(operation, params, catalog, null);
			default: break;
		}
		final FeatureLayerInfo info = FeatureLayerResource.createFeatureLayerInfo(catalog, new JSONObject(read(params.getOrDefault("service",
				"service.json")).toString().replace("\"public.cities", "\"" + params.getOrDefault("entity", "public.cities"))));
		final FeatureLayerResource layer = new FeatureLayerResource(info);
		switch (operation) {
			case "describeService": return layer.describeService(params);
			case "query": return layer.query(params);
			case "bins": return layer.bins(params);
			case "generateRenderer": return layer.generateRenderer(params);
			case "feature": return layer.feature(params);
			case "histogram": case "timeseries": case "boxPlot": return analysis(operation, params, info);
			default: return writeBack(operation, params, catalog, info);
		}
	}

	// The dialect's own analyses over the layer, parameters as an advanced view's ("[...]" values are JSON arrays).
	static JSONArray analysis(String operation, Map<String, String> params, FeatureLayerInfo info) throws Exception {
		final JSONObject parameters = new JSONObject();
		params.forEach((k, v) -> parameters.put(k, v.startsWith("[") ? new JSONArray(v) : v));
		final JSONObject typeInfo = new JSONObject().put("parameters", parameters);
		try (IDialect dialect = DialectRegistry.getInstance().getDialect(info)) {
			final IAdvancedCapabilities advanced = (IAdvancedCapabilities) dialect;
			final ResultSet rs = switch (operation) {
				case "histogram" -> advanced.histogram(info, new HistogramParameters(new Histogram(typeInfo, info.getFields(), "0")));
				case "timeseries" -> advanced.timeseries(info, new TimeSeriesParameters(new TimeSeries(typeInfo, info.getFields(), "0")));
				default -> advanced.boxPlot(info, new BoxPlotParameters(new BoxPlot(typeInfo, info.getFields(), "0")));
			};
			final JSONArray rows = new JSONArray();
			while (rs.next()) {
				final JSONObject row = new JSONObject();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
				}
				rows.put(row);
			}
			return rows;
		}
	}

	// materialize and loadData write the layer's rows (where=...) into into=<id>, else a new $IN_ table of the first
	// writable schema, and return its id; createIndex (fields=a,b) and drop take entity=<table id>.
	static Object writeBack(String operation, Map<String, String> params, RelationalCatalogInfo catalog, FeatureLayerInfo info)
			throws Exception {
		try (IDialect dialect = DialectRegistry.getInstance().getDialect(catalog)) {
			final IWritebackSupport writeback = (IWritebackSupport) dialect;
			final String entity = params.get("entity");
			switch (operation) {
				case "createIndex": writeback.createIndex(entity, params.get("fields").split(",")); return entity;
				case "drop": writeback.drop(entity); return entity;
				default: break;
			}
			final String into = params.getOrDefault("into", writeback.generateRandomEntityId(null, writeback.isWritable()));
			switch (operation) {
				case "materialize":
					((Entity) ((IView) info.getView()).getEntity()).setFilter(Expressions.createWhereExpression(params.get("where"), info.getFields()));
					return writeback.materialize(info, into);
				case "loadData":
					final PostgreSQLDialect postgreSQL = (PostgreSQLDialect) dialect;
					final IBulkRecordMetadata md = postgreSQL.getBulkRecordMetadata();
					for (IField f : info.getFields()) {
						md.addColumn(f.getName(), f == info.getObjectIdField() ? esriFieldType.esriFieldTypeOID : f.getType());
					}
					md.addColumn(info.getGeometryField().getName(), esriFieldType.esriFieldTypeGeometry, 0, 0,
							info.getGeometryField().getSpatialReference().getID());
					return postgreSQL.loadData(md, into, dialect.query(info, new FeatureLayerParameterBuilder(info).setWhere(params.get("where"))
							.setOutFields("*").setReturnGeometry("true").build()), Optional.empty());
				default: throw new IllegalArgumentException("Unknown operation: " + operation);
			}
		}
	}
}

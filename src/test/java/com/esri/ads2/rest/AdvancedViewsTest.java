/*
 * Checks the results of each advanced view type against values recomputed in Java from the sample
 * data script. readSample parses the INSERT rows of example/sample.sql with two regular
 * expressions into paired lists, city rows with their names and landmark coordinates with their
 * labels, once before all tests. The helpers turn those into columns, distances, medians and
 * least-squares fits, which the tests compare with the features returned by each view's layer.
 * directCalls goes past the REST layer to the dialect's advanced capabilities, and badParameter
 * checks that a broken view definition is refused when the layer is built.
 */
package com.esri.ads2.rest;

import static com.esri.ads2.ExampleDatabase.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IDialect;
import com.esri.ads2.ExampleDatabase;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.impl.boxplot.BoxPlotParameters;
import com.esri.ads2.queries.impl.histogram.HistogramParameters;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesParameters;
import com.esri.ads2.view.viewtypes.impl.BoxPlot;
import com.esri.ads2.view.viewtypes.impl.Histogram;
import com.esri.ads2.view.viewtypes.impl.TimeSeries;

/** The advanced view types in example/advanced/, expectations computed from example/sample.sql. */
class AdvancedViewsTest {

	/** cities: objectid, pop, area, founding year, lon, lat; landmarks: lon, lat. */
	private static final List<double[]> cities = new ArrayList<>(), landmarks = new ArrayList<>();
	/**
	 * names.get(i) belongs to cities.get(i), and labels.get(i) to landmarks.get(i); lookups use
	 * indexOf, so a repeated name would always find the first row.
	 */
	private static final List<String> names = new ArrayList<>(), labels = new ArrayList<>();

	@BeforeAll
	static void readSample() throws Exception {
		// The path is relative to the working directory, so the tests must run where example/ can
		// be reached.
		final String sql = Files.readString(Path.of("example/sample.sql"));
		// Matches (objectid, 'name', pop, area, 'founded...', ST_SetSRID(ST_Point(lon, lat); group
		// 5 keeps only the leading digits of the quoted value and skips the rest up to the closing
		// quote.
		Matcher m = Pattern.compile("\\((\\d+), '(\\w+)', (\\d+), ([\\d.]+), '(\\d+)[^']*', ST_SetSRID\\(ST_Point\\(([-\\d.]+), ([-\\d.]+)").matcher(sql);
		while (m.find()) {
			names.add(m.group(2));
			// The array order gives the indexes used below: 0 objectid, 1 pop, 2 area, 3 year, 4
			// lon, 5 lat.
			cities.add(new double[] {num(m, 1), num(m, 3), num(m, 4), num(m, 5), num(m, 6), num(m, 7)});
		}
		// The two patterns cannot match the same row: here the second field is a number, while in
		// a city row it is a quoted name.
		m = Pattern.compile("\\(\\d+, \\d+, '([\\w ]+)', \\d+, ([-\\d.]+), ([-\\d.]+)\\)").matcher(sql);
		while (m.find()) {
			labels.add(m.group(1));
			landmarks.add(new double[] {num(m, 2), num(m, 3)});
		}
	}

	private static double num(Matcher m, int group) {
		return Double.parseDouble(m.group(group));
	}

	/**
	 * One field of every city in file order; column(1), for example, is every population.
	 */
	private static double[] column(int index) {
		return cities.stream().mapToDouble(c -> c[index]).toArray();
	}

	private static List<JSONObject> query(String type, String... namesAndValues) throws Exception {
		// Runs the REST query of the layer built from advanced/<type>.json with the given name and
		// value pairs.
		final JSONArray features = ExampleDatabase.layer("advanced/" + type + ".json").query(params(namesAndValues)).getJSONArray("features");
		final List<JSONObject> result = new ArrayList<>();
		features.forEach(f -> result.add((JSONObject) f));
		return result;
	}

	private static JSONObject single(String type) throws Exception {
		// For views that return a single row, such as the box plot and the regressions; it reads
		// the first feature's attributes.
		return query(type, "outFields", "*").get(0).getJSONObject("attributes");
	}

	/** Metres on a sphere of the mean earth radius. */
	private static double distance(double lon1, double lat1, double lon2, double lat2) {
		// a is the haversine of the central angle; two points one degree of latitude apart give
		// about 111195 m.
		final double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
	}

	/** Median of sorted values from index from (inclusive) to to (exclusive). */
	private static double median(double[] v, int from, int to) {
		// For an odd count both indexes meet at the middle, and for an even count they are the two
		// middle values: from 0 to 6 reads indexes 2 and 3, and from 0 to 5 reads index 2 twice.
		return (v[from + (to - from - 1) / 2] + v[from + (to - from) / 2]) / 2;
	}

	/** slope, intercept and r2 of the least-squares line of y on x. */
	private static double[] fit(double[] x, double[] y) {
		// getAsDouble throws on an empty array, so at least one row is needed; if every x is
		// equal, sxx is 0 and the slope becomes infinite or NaN.
		final double mx = Arrays.stream(x).average().getAsDouble(), my = Arrays.stream(y).average().getAsDouble();
		double sxy = 0, sxx = 0, syy = 0;
		for (int i = 0; i < x.length; i++) {
			sxy += (x[i] - mx) * (y[i] - my);
			sxx += (x[i] - mx) * (x[i] - mx);
			syy += (y[i] - my) * (y[i] - my);
		}
		// slope = sxy/sxx, intercept = my − slope·mx, and r2 = sxy²/(sxx·syy), the squared
		// correlation.
		return new double[] {sxy / sxx, my - sxy / sxx * mx, sxy * sxy / (sxx * syy)};
	}

	@Test
	void histogram() throws Exception {
		final List<JSONObject> bins = query("histogram", "outFields", "*", "orderByFields", "bucket");
		assertEquals(3, bins.size());
		for (int i = 0; i < 3; i++) {
			final JSONObject bin = bins.get(i).getJSONObject("attributes");
			// Three bins 1300000 wide from 0: [0, 1.3M), [1.3M, 2.6M) and [2.6M, 3.9M); a pop
			// lying exactly on an edge counts in the upper bin.
			final double low = 1300000.0 * i, high = low + 1300000;
			assertEquals(low, bin.getDouble("low"), 1e-6);
			assertEquals(Arrays.stream(column(1)).filter(p -> p >= low && p < high).count(), bin.getLong("freq"));
		}
	}

	@Test
	void timeseries() throws Exception {
		final List<JSONObject> centuries = query("timeseries", "outFields", "*", "orderByFields", "bucket");
		assertEquals(8, centuries.size());
		for (int i = 0; i < 8; i++) {
			// Bucket i covers the years 500 + 100i up to, but not including, the next century; i =
			// 6 is 1100 to 1199.
			final int from = 500 + 100 * i;
			assertEquals(Arrays.stream(column(3)).filter(y -> y >= from && y < from + 100).count(),
					centuries.get(i).getJSONObject("attributes").getLong("n"));
		}
		// without outStatisticFieldName the column takes the statistic's own name
		final JSONObject service = ExampleDatabase.json("advanced/timeseries.json");
		// Removes the name from the first statistic in a copy of the service JSON, then builds a
		// separate layer from the copy; a count on objectid then yields the column count_objectid.
		service.getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").getJSONObject("advancedViewInfo")
				.getJSONObject("parameters").getJSONArray("outStatistics").getJSONObject(0).remove("outStatisticFieldName");
		final JSONObject unnamed = new FeatureLayerResource(FeatureLayerResource.createFeatureLayerInfo(ExampleDatabase.catalog(), service))
				.query(params("outFields", "*", "orderByFields", "bucket"));
		assertEquals(centuries.get(0).getJSONObject("attributes").getLong("n"),
				unnamed.getJSONArray("features").getJSONObject(0).getJSONObject("attributes").getLong("count_objectid"));
	}

	@Test
	void boxplot() throws Exception {
		final JSONObject box = single("boxplot");
		final double[] pop = column(1);
		// Sorted in place; column builds a new array, so cities is left untouched.
		Arrays.sort(pop);
		final int n = pop.length;
		assertEquals(pop[0], box.getDouble("minimum"));
		// q1 is the median of the lower n/2 values and q3 the median of those from (n+1)/2 on, so
		// for an odd n the middle value is in neither half: with n = 7, q1 reads indexes 0 to 2
		// and q3 indexes 4 to 6.
		assertEquals(median(pop, 0, n / 2), box.getDouble("q1"));
		assertEquals(median(pop, 0, n), box.getDouble("median"));
		assertEquals(median(pop, (n + 1) / 2, n), box.getDouble("q3"));
		assertEquals(pop[n - 1], box.getDouble("maximum"));
		// No sample value falls outside the whiskers, so the two outlier counts add up to 0.
		assertEquals(0, box.getInt("lowCount") + box.getInt("highCount"));
	}

	/** Each feature is the sample point (columns x, x + 1) of the row that its attribute names. */
	private static void assertPoints(String type, String attribute, List<String> keys, List<double[]> rows, int x) throws Exception {
		final List<JSONObject> points = query(type, "outFields", "*");
		assertEquals(rows.size(), points.size());
		for (JSONObject p : points) {
			// indexOf finds the row whose name or label equals the feature's attribute; an unknown
			// attribute gives -1, and rows.get then throws.
			final double[] row = rows.get(keys.indexOf(p.getJSONObject("attributes").getString(attribute)));
			assertEquals(row[x], p.getJSONObject("geometry").getDouble("x"), 1e-9);
			assertEquals(row[x + 1], p.getJSONObject("geometry").getDouble("y"), 1e-9);
		}
	}

	@Test
	void locate() throws Exception {
		// Landmark points are columns 0 and 1 of landmarks.
		assertPoints("locate", "label", labels, landmarks, 0);
	}

	@Test
	void buffer() throws Exception {
		final List<JSONObject> buffers = query("buffer", "outFields", "*");
		assertEquals(cities.size(), buffers.size());
		for (JSONObject b : buffers) {
			final double[] c = cities.get(names.indexOf(b.getJSONObject("attributes").getString("name")));
			final JSONArray ring = b.getJSONObject("geometry").getJSONArray("rings").getJSONArray(0);
			for (int i = 0; i < ring.length(); i++) {
				// Every ring vertex must lie 1000 m from its city's point on the sphere, within 10
				// m (1 % of the radius).
				assertEquals(1000, distance(c[4], c[5], ring.getJSONArray(i).getDouble(0), ring.getJSONArray(i).getDouble(1)), 10);
			}
		}
	}

	@Test
	void findNearest() throws Exception {
		final List<JSONObject> pairs = query("findnearest", "outFields", "*");
		assertEquals(cities.size(), pairs.size());
		for (JSONObject pair : pairs) {
			final JSONObject a = pair.getJSONObject("attributes");
			// Using from_oid − 1 as the index relies on the sample's objectids running 1 to n in
			// file order.
			final double[] from = cities.get(a.getInt("from_oid") - 1);
			double nearest = Double.MAX_VALUE;
			int to = 0;
			for (double[] c : cities) {
				final double d = distance(from[4], from[5], c[4], c[5]);
				// c != from compares array identity, so the city itself is skipped even when
				// another city shares its coordinates; on a tie the earlier city is kept.
				if (c != from && d < nearest) {
					nearest = d;
					to = (int) c[0];
				}
			}
			assertEquals(to, a.getInt("to_oid"));
			// The reported distance may differ from the spherical one by up to 0.5 % of it.
			assertEquals(nearest, a.getDouble("distance"), nearest * 0.005);
		}
	}

	@Test
	void regression() throws Exception {
		// The exponential fit is the linear fit of ln(pop) on area; both fits use area as x and
		// pop as y.
		final double[] linear = fit(column(2), column(1)), exponential = fit(column(2), Arrays.stream(column(1)).map(Math::log).toArray());
		for (String type : new String[] {"regression", "regression-exponential"}) {
			final double[] expected = type.equals("regression") ? linear : exponential;
			final JSONObject line = single(type);
			// The tolerance is 1e-9 relative to the expected value, while r2 is compared with an
			// absolute 1e-9.
			assertEquals(expected[0], line.getDouble("slope"), Math.abs(expected[0]) * 1e-9);
			assertEquals(expected[1], line.getDouble("intercept"), Math.abs(expected[1]) * 1e-9);
			assertEquals(expected[2], line.getDouble("r2"), 1e-9);
		}
	}

	@Test
	void olsMatrices() throws Exception {
		// The matrices are sums of uncentred products: yx1 = Σ pop·area, x1x1 = Σ area² and x1 = Σ
		// area, together with the count, sum and mean of pop.
		final JSONObject m = single("olsmatrices");
		final double[] pop = column(1), area = column(2);
		double yx = 0, xx = 0;
		for (int i = 0; i < pop.length; i++) {
			yx += pop[i] * area[i];
			xx += area[i] * area[i];
		}
		assertEquals(yx, m.getDouble("yx1"), 1e-3);
		assertEquals(xx, m.getDouble("x1x1"), 1e-6);
		assertEquals(Arrays.stream(area).sum(), m.getDouble("x1"), 1e-9);
		assertEquals(pop.length, m.getInt("n"));
		assertEquals(Arrays.stream(pop).sum(), m.getDouble("ysum"));
		assertEquals(Arrays.stream(pop).average().getAsDouble(), m.getDouble("yavg"), 1e-6);
	}

	@Test
	void regressionStatistics() throws Exception {
		final JSONObject s = single("regressionstatistics");
		final double[] pop = column(1), area = column(2);
		final double mean = Arrays.stream(pop).average().getAsDouble();
		double explained = 0, total = 0;
		for (int i = 0; i < pop.length; i++) {
			// The explained sum of squares is taken around the fixed line pop = 1000000 +
			// 2000·area, so an area of 100 predicts 1200000; r2 is that sum over the total sum of
			// squares.
			explained += Math.pow(1000000 + 2000 * area[i] - mean, 2);
			total += Math.pow(pop[i] - mean, 2);
		}
		assertEquals(pop.length, s.getInt("n"));
		assertEquals(explained / total, s.getDouble("r2"), 1e-9);
	}

	@Test
	void centroid() throws Exception {
		assertPoints("centroid", "name", names, cities, 4);
	}

	/** Rows of a result set as JSON objects keyed by column label. */
	private static List<JSONObject> rows(ResultSet rs) throws Exception {
		final List<JSONObject> rows = new ArrayList<>();
		while (rs.next()) {
			final JSONObject row = new JSONObject();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				// JSONObject.put removes the key when the value is null, so a SQL NULL leaves the
				// column out and optDouble later falls back to its default.
				row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
			}
			rows.add(row);
		}
		return rows;
	}

	@Test
	void directCalls() throws Exception {
		final FeatureLayerInfo info = FeatureLayerResource.createFeatureLayerInfo(ExampleDatabase.catalog(), ExampleDatabase.json("service.json"));
		// One parameters object serves all three builders, each reading the keys it needs; field
		// and categoryField are changed between calls.
		final JSONObject p = new JSONObject("{parameters:{field:'pop',bins:3,min:0,max:0,valueField:'pop',whiskerLength:1.5,groupByFields:[],"
				+ "outStatistics:[{statisticType:'sum',onStatisticField:'pop',outStatisticFieldName:'total'}],timeInterval:'century',"
				+ "startTime:-46388678400000,endTime:-24298876800000}}");
		final double[] pop = column(1);
		Arrays.sort(pop);
		// Although min and max are 0 in the parameters, the expected buckets span the data's own
		// range in three equal widths; bucket b, counted from 1, starts at min + width·(b − 1).
		final double width = (pop[pop.length - 1] - pop[0]) / 3;
		// try-with-resources closes the dialect after all the calls.
		try (IDialect dialect = DialectRegistry.getInstance().getDialect(info)) {
			final IAdvancedCapabilities advanced = (IAdvancedCapabilities) dialect;
			final List<JSONObject> bins = rows(advanced.histogram(info, new HistogramParameters(new Histogram(p, info.getFields(), "0"))));
			for (JSONObject bin : bins) {
				final double low = pop[0] + width * (bin.getInt("bucket") - 1);
				// The last bucket also takes the maximum itself, which the half-open range would
				// otherwise leave out.
				assertEquals(Arrays.stream(pop).filter(v -> v >= low && (v < low + width || bin.getInt("bucket") == 3)).count(), bin.getLong("freq"));
			}
			// Together the buckets hold every city.
			assertEquals(pop.length, bins.stream().mapToLong(b -> b.getLong("freq")).sum());
			p.getJSONObject("parameters").put("field", "founded");
			for (JSONObject century : rows(advanced.timeseries(info, new TimeSeriesParameters(new TimeSeries(p, info.getFields(), "0"))))) {
				// Here bucket numbers start at 400 + 100·bucket, so bucket 1 is 500 to 599; a
				// century with no total counts as 0.
				final int from = 400 + 100 * century.getInt("bucket");
				assertEquals(cities.stream().filter(c -> c[3] >= from && c[3] < from + 100).mapToDouble(c -> c[1]).sum(), century.optDouble("total", 0));
			}
			final JSONObject box = rows(advanced.boxPlot(info, new BoxPlotParameters(new BoxPlot(p, info.getFields(), "0")))).get(0);
			assertEquals(median(pop, 0, pop.length), box.getDouble("median"));
			// a category of one value: both whisker ends are that value
			p.getJSONObject("parameters").put("categoryField", "name");
			// With categoryField set, each row holds the box plot of one city name.
			for (JSONObject city : rows(advanced.boxPlot(info, new BoxPlotParameters(new BoxPlot(p, info.getFields(), "0"))))) {
				final double value = cities.get(names.indexOf(city.getString("category")))[1];
				assertEquals(value, city.getDouble("minimum"));
				assertEquals(value, city.getDouble("maximum"));
			}
		}
	}

	@Test
	void badParameter() throws Exception {
		// Three broken definitions: bins that is not a number, a field that does not exist, and
		// whiskerLength set to null, which put removes from the parameters.
		for (String[] bad : new String[][] {{"histogram", "bins", "three"}, {"histogram", "field", "nosuch"},
				{"boxplot", "whiskerLength", null}}) {
			final JSONObject service = ExampleDatabase.json("advanced/" + bad[0] + ".json");
			service.getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0").getJSONObject("advancedViewInfo")
					.getJSONObject("parameters").put(bad[1], bad[2]);
			final ADSInternalException e = assertThrows(ADSInternalException.class,
					() -> FeatureLayerResource.createFeatureLayerInfo(ExampleDatabase.catalog(), service));
			// assertSame requires the very same log code constant, not an equal one.
			assertSame(MessageCodes.ADS_INVALID_ADVANCED_VIEW_PARAMETER, e.getLogCode());
			assertEquals("Invalid parameter " + bad[1] + " in advanced view src", e.getMessage());
		}
	}
}

// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer;

import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;
import com.esri.common.renderer.helpers.ColorRamp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Computes a classBreaks or uniqueValue renderer (REST renderer JSON) from a classification definition
 * (classBreaksDef / uniqueValueDef JSON) and the data the provider returns. Symbols are the baseSymbol with the
 * ramp colour of each class.
 */
public class RendererUtil {

	public JSONObject generateRenderer(QueryResultProvider provider, String classificationDef) throws RendererException {
		JSONObject def = new JSONObject(classificationDef);
		ColorRamp ramp = def.has("colorRamp") ? new ColorRamp(def.getJSONObject("colorRamp")) : null;
		JSONObject base = def.optJSONObject("baseSymbol"), renderer;
		String type = def.getString("type");
		if ("classBreaksDef".equals(type)) {
			renderer = classBreaks(provider, def, ramp, base);
		} else if ("uniqueValueDef".equals(type)) {
			renderer = uniqueValues(provider, def, ramp, base);
		} else {
			throw new RendererException(RendererErrorCode.INVALID_CLASSIFICATION_DEF, "unknown type " + type);
		}
		renderer.put("defaultSymbol", def.optJSONObject("defaultSymbol"));
		renderer.put("defaultLabel", def.opt("defaultLabel"));
		return renderer;
	}

	private static JSONObject classBreaks(QueryResultProvider provider, JSONObject def, ColorRamp ramp, JSONObject base) throws RendererException {
		esriClassificationType method = named(esriClassificationType.class, def.getString("classificationMethod"));
		esriNormalizationType norm = named(esriNormalizationType.class, def.optString("normalizationType", "esriNormalizeByNothing"));
		String field = def.getString("classificationField"), normField = def.optString("normalizationField", null);
		ClassificationStatistics stats = provider.classificationStatistics(method, norm, normField, field);
		List<ClassFreqRecord> freq = provider.classificationFrequency(norm, normField, field);
		boolean percent = norm == esriNormalizationType.esriNormalizeByPercentOfTotal;
		// percent of total classifies the percentages, weighted by their counts
		double[] v = new double[freq.size()], w = new double[freq.size()];
		for (int i = 0; i < v.length; i++) {
			ClassFreqRecord r = freq.get(i);
			v[i] = percent ? r.getFrequency() : ((Number) r.getValue()).doubleValue();
			w[i] = r.getCount();
		}
		double[] breaks = breaks(method, def.optInt("breakCount"), def.optDouble("standardDeviationInterval", 1), stats, v, w);

		JSONObject renderer = new JSONObject();
		renderer.put("type", "classBreaks");
		renderer.put("field", field);
		renderer.put("classificationMethod", method.name());
		if (norm != esriNormalizationType.esriNormalizeByNothing) {
			renderer.put("normalizationType", norm.name());
			renderer.put("normalizationField", normField);
			renderer.put("normalizationTotal", def.has("normalizationTotal") ? def.get("normalizationTotal") : percent ? stats.getSum() : null);
		}
		renderer.put("minValue", stats.getMin());
		List<int[]> colors = ramp == null ? null : ramp.getColors(breaks.length);
		JSONArray infos = new JSONArray();
		double lo = stats.getMin();
		for (int i = 0; i < breaks.length; i++) {
			JSONObject info = new JSONObject();
			info.put("classMinValue", lo);
			info.put("classMaxValue", breaks[i]);
			info.put("label", lo == breaks[i] ? label(lo) : label(lo) + " - " + label(breaks[i]));
			info.put("description", "");
			info.put("symbol", symbol(base, colors, i));
			infos.put(info);
			lo = breaks[i];
		}
		renderer.put("classBreakInfos", infos);
		return renderer;
	}

	/** Ascending class maxima; the last is the maximum. With no more distinct values than classes, one class per value. */
	private static double[] breaks(esriClassificationType method, int n, double interval, ClassificationStatistics s, double[] v, double[] w) {
		double min = s.getMin(), max = s.getMax();
		if (method != esriClassificationType.esriClassifyStandardDeviation && v.length <= n) {
			return v;
		}
		double[] b = new double[n];
		switch (method) {
			case esriClassifyEqualInterval:
				for (int i = 0; i < n; i++) {
					b[i] = min + (i + 1) * (max - min) / n;
				}
				break;
			case esriClassifyQuantile:
				double total = 0, cum = 0;
				for (double x : w) {
					total += x;
				}
				Arrays.fill(b, max);
				for (int i = 0, k = 0; i < v.length && k < n - 1; i++) {
					cum += w[i];
					while (k < n - 1 && cum >= total * (k + 1) / n) {
						b[k++] = v[i];
					}
				}
				break;
			case esriClassifyNaturalBreaks:
				b = jenks(v, w, n);
				break;
			case esriClassifyGeometricalInterval:
				double shift = min > 0 ? 0 : 1 - min, r = Math.pow((max + shift) / (min + shift), 1.0 / n);
				for (int i = 0; i < n; i++) {
					b[i] = (min + shift) * Math.pow(r, i + 1) - shift;
				}
				break;
			default:
				// classes of interval standard deviations centred on the mean, within [min, max]
				List<Double> l = new ArrayList<>();
				double step = interval * s.getStddev();
				for (double x = s.getAvg() - step / 2; step > 0 && x > min; x -= step) {
					l.add(0, x);
				}
				for (double x = s.getAvg() + step / 2; step > 0 && x < max; x += step) {
					l.add(x);
				}
				l.add(max);
				b = l.stream().mapToDouble(Double::doubleValue).toArray();
		}
		b[b.length - 1] = max;
		return Arrays.stream(b).map(x -> Math.min(x, max)).sorted().distinct().toArray();
	}

	/** Jenks natural breaks over the values weighted by their counts. */
	private static double[] jenks(double[] v, double[] w, int n) {
		int m = v.length;
		double[][] var = new double[m + 1][n + 1];
		int[][] lower = new int[m + 1][n + 1];
		for (int l = 2; l <= m; l++) {
			Arrays.fill(var[l], Double.POSITIVE_INFINITY);
		}
		for (int j = 1; j <= n; j++) {
			lower[1][j] = 1;
		}
		for (int l = 2; l <= m; l++) {
			double s1 = 0, s2 = 0, ws = 0, vc = 0;
			for (int i = l; i >= 1; i--) {
				s1 += v[i - 1] * w[i - 1];
				s2 += v[i - 1] * v[i - 1] * w[i - 1];
				ws += w[i - 1];
				vc = s2 - s1 * s1 / ws;
				for (int j = 2; i > 1 && j <= n; j++) {
					if (var[l][j] >= vc + var[i - 1][j - 1]) {
						lower[l][j] = i;
						var[l][j] = vc + var[i - 1][j - 1];
					}
				}
			}
			lower[l][1] = 1;
			var[l][1] = vc;
		}
		double[] b = new double[n];
		for (int j = n, k = m; j >= 2; j--) {
			b[j - 2] = v[lower[k][j] - 2];
			k = lower[k][j] - 1;
		}
		return b;
	}

	private static JSONObject uniqueValues(QueryResultProvider provider, JSONObject def, ColorRamp ramp, JSONObject base) throws RendererException {
		JSONArray f = def.getJSONArray("uniqueValueFields");
		String[] fields = new String[f.length()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = f.getString(i);
		}
		String delimiter = def.optString("fieldDelimiter", ",");
		List<ClassUniqueValRecord> records = provider.classificationUniqueValues(fields);
		JSONObject renderer = new JSONObject();
		renderer.put("type", "uniqueValue");
		for (int i = 0; i < Math.min(3, fields.length); i++) {
			renderer.put("field" + (i + 1), fields[i]);
		}
		renderer.put("fieldDelimiter", delimiter);
		List<int[]> colors = ramp == null ? null : ramp.getColors(records.size());
		JSONArray infos = new JSONArray();
		for (int i = 0; i < records.size(); i++) {
			List<String> parts = new ArrayList<>();
			for (Object o : records.get(i).getValues()) {
				parts.add(o == null ? "<Null>" : o.toString());
			}
			String value = String.join(delimiter, parts);
			JSONObject info = new JSONObject();
			info.put("value", value);
			info.put("count", records.get(i).getCount());
			info.put("label", value);
			info.put("description", "");
			info.put("symbol", symbol(base, colors, i));
			infos.put(info);
		}
		renderer.put("uniqueValueInfos", infos);
		return renderer;
	}

	private static JSONObject symbol(JSONObject base, List<int[]> colors, int i) {
		if (base == null && colors == null) {
			return null;
		}
		JSONObject symbol = base == null ? new JSONObject() : new JSONObject(base.toString());
		if (colors != null) {
			symbol.put("color", new JSONArray(colors.get(i)));
		}
		return symbol;
	}

	private static String label(double x) {
		return BigDecimal.valueOf(x).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static <E extends Enum<E>> E named(Class<E> type, String name) throws RendererException {
		for (E e : type.getEnumConstants()) {
			if (e.name().equalsIgnoreCase(name)) {
				return e;
			}
		}
		throw new RendererException(RendererErrorCode.INVALID_CLASSIFICATION_DEF, "unknown " + type.getSimpleName() + " " + name);
	}
}

// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer.helpers;

import com.esri.common.renderer.RendererErrorCode;
import com.esri.common.renderer.RendererException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A REST colour ramp: "algorithmic" (fromColor, toColor, algorithm esriHSVAlgorithm, esriCIELabAlgorithm or
 * esriLabLChAlgorithm, HSV when absent or unknown) or "multipart" (colorRamps of algorithmic parts, each taking an equal
 * share of the ramp). Colours are [r,g,b] or [r,g,b,a] with 0..255 values.
 */
public class ColorRamp {
	private final List<int[]> from = new ArrayList<>(), to = new ArrayList<>();
	private final List<String> algorithms = new ArrayList<>();

	public ColorRamp(JSONObject json) throws RendererException {
		try {
			if ("multipart".equals(json.getString("type"))) {
				JSONArray ramps = json.getJSONArray("colorRamps");
				for (int i = 0; i < ramps.length(); i++) {
					addPart(ramps.getJSONObject(i));
				}
			} else {
				addPart(json);
			}
		} catch (JSONException e) {
			throw new RendererException(RendererErrorCode.INVALID_COLOR_RAMP, e);
		}
		if (from.isEmpty()) {
			throw new RendererException(RendererErrorCode.INVALID_COLOR_RAMP, "no colour ramps");
		}
	}

	private void addPart(JSONObject part) throws RendererException {
		if (!"algorithmic".equals(part.getString("type"))) {
			throw new RendererException(RendererErrorCode.INVALID_COLOR_RAMP, "unsupported colour ramp type " + part.getString("type"));
		}
		from.add(color(part.getJSONArray("fromColor")));
		to.add(color(part.getJSONArray("toColor")));
		algorithms.add(part.optString("algorithm", "esriHSVAlgorithm"));
	}

	private static int[] color(JSONArray a) throws RendererException {
		if (a.length() != 3 && a.length() != 4) {
			throw new RendererException(RendererErrorCode.INVALID_COLOR_RAMP, "bad colour " + a);
		}
		int[] c = {0, 0, 0, 255};
		for (int i = 0; i < a.length(); i++) {
			c[i] = a.getInt(i);
			if (c[i] < 0 || c[i] > 255) {
				throw new RendererException(RendererErrorCode.INVALID_COLOR_RAMP, "bad colour " + a);
			}
		}
		return c;
	}

	/** n colours [r,g,b,a] evenly spaced from the start to the end of the ramp. */
	public List<int[]> getColors(int n) {
		List<int[]> colors = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			colors.add(colorAt(n == 1 ? 0 : i / (n - 1.0)));
		}
		return colors;
	}

	private int[] colorAt(double t) {
		int k = from.size(), p = Math.min((int) (t * k), k - 1);
		double u = t * k - p;
		int[] a = from.get(p), b = to.get(p), c;
		switch (algorithms.get(p)) {
			case "esriCIELabAlgorithm":
				c = fromLab(lerp(toLab(a), toLab(b), u, -1));
				break;
			case "esriLabLChAlgorithm":
				c = fromLab(lchToLab(lerp(labToLch(toLab(a)), labToLch(toLab(b)), u, 2)));
				break;
			default:
				c = fromHsv(lerp(toHsv(a), toHsv(b), u, 0));
		}
		return new int[] {c[0], c[1], c[2], (int) Math.round(a[3] + (b[3] - a[3]) * u)};
	}

	/** Linear per component; component h (if >= 0) is a hue in degrees taken the short way, undefined when component 1 is 0. */
	private static double[] lerp(double[] a, double[] b, double t, int h) {
		double[] r = new double[3];
		for (int i = 0; i < 3; i++) {
			r[i] = a[i] + (b[i] - a[i]) * t;
		}
		if (h >= 0) {
			double h1 = a[1] == 0 ? b[h] : a[h], h2 = b[1] == 0 ? h1 : b[h];
			double d = ((h2 - h1) % 360 + 540) % 360 - 180;
			r[h] = (h1 + d * t + 360) % 360;
		}
		return r;
	}

	private static double[] toHsv(int[] c) {
		double r = c[0] / 255.0, g = c[1] / 255.0, b = c[2] / 255.0;
		double max = Math.max(r, Math.max(g, b)), d = max - Math.min(r, Math.min(g, b)), h = 0;
		if (d > 0) {
			h = max == r ? (g - b) / d : max == g ? 2 + (b - r) / d : 4 + (r - g) / d;
			h = (h * 60 + 360) % 360;
		}
		return new double[] {h, max == 0 ? 0 : d / max, max};
	}

	private static int[] fromHsv(double[] hsv) {
		double h = hsv[0] / 60, s = hsv[1], v = hsv[2];
		int i = (int) Math.floor(h) % 6;
		double f = h - Math.floor(h), p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
		double[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
		return new int[] {to255(rgb[i][0]), to255(rgb[i][1]), to255(rgb[i][2])};
	}

	private static double[] toLab(int[] c) {
		double r = linear(c[0]), g = linear(c[1]), b = linear(c[2]);
		double x = (0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047;
		double y = 0.2126729 * r + 0.7151522 * g + 0.0721750 * b;
		double z = (0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / 1.08883;
		double fx = f(x), fy = f(y), fz = f(z);
		return new double[] {116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
	}

	private static int[] fromLab(double[] lab) {
		double fy = (lab[0] + 16) / 116;
		double x = finv(fy + lab[1] / 500) * 0.95047, y = finv(fy), z = finv(fy - lab[2] / 200) * 1.08883;
		return new int[] {
			to255(gamma(3.2404542 * x - 1.5371385 * y - 0.4985314 * z)),
			to255(gamma(-0.9692660 * x + 1.8760108 * y + 0.0415560 * z)),
			to255(gamma(0.0556434 * x - 0.2040259 * y + 1.0572252 * z))};
	}

	private static double[] labToLch(double[] lab) {
		return new double[] {lab[0], Math.hypot(lab[1], lab[2]), (Math.toDegrees(Math.atan2(lab[2], lab[1])) + 360) % 360};
	}

	private static double[] lchToLab(double[] lch) {
		double h = Math.toRadians(lch[2]);
		return new double[] {lch[0], lch[1] * Math.cos(h), lch[1] * Math.sin(h)};
	}

	private static double f(double t) {
		return t > 216.0 / 24389 ? Math.cbrt(t) : t * 841.0 / 108 + 4.0 / 29;
	}

	private static double finv(double t) {
		return t > 6.0 / 29 ? t * t * t : (t - 4.0 / 29) * 108.0 / 841;
	}

	private static double linear(int c) {
		double v = c / 255.0;
		return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
	}

	private static double gamma(double v) {
		return v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
	}

	private static int to255(double v) {
		return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
	}
}

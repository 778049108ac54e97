package branevik.watch;

import java.util.Arrays;

/** The little statistics the checks use: the median, how far a value lies
 *  from a history, and a straight line through points. */
public class Stat {

	/** The middle value; the mean of the two middle ones for an even count, 0 for none. */
	public static double median(double[] v) {
		if (v.length == 0)
			return 0;
		double[] s = v.clone();
		Arrays.sort(s);
		int m = s.length / 2;
		return s.length % 2 == 1 ? s[m] : (s[m - 1] + s[m]) / 2;
	}

	/**
	 * How many standard deviations v lies above (positive) or below the
	 * history's median, the spread taken from the median absolute deviation so
	 * a few odd weeks do not widen it. A history with no spread at all gives
	 * 99 for any other value.
	 */
	public static double distance(double v, double[] hist) {
		double med = median(hist);
		double[] dev = new double[hist.length];
		for (int x = 0; x < hist.length; x++)
			dev[x] = Math.abs(hist[x] - med);
		double scale = 1.4826 * median(dev);
		if (scale == 0) {
			double sum = 0;
			for (int x = 0; x < dev.length; x++)
				sum += dev[x];
			scale = dev.length == 0 ? 0 : 1.2533 * sum / dev.length;
		}
		if (scale == 0)
			return v == med ? 0 : Math.copySign(99, v - med);
		return Math.max(-99, Math.min(99, (v - med) / scale));
	}

	/** The least squares line {slope, intercept, r squared}; null with fewer than two distinct x. */
	public static double[] line(double[] x, double[] y) {
		int n = Math.min(x.length, y.length);
		if (n < 2)
			return null;
		double sx = 0, sy = 0;
		for (int i = 0; i < n; i++) {
			sx += x[i];
			sy += y[i];
		}
		double mx = sx / n, my = sy / n, sxx = 0, sxy = 0, syy = 0;
		for (int i = 0; i < n; i++) {
			sxx += (x[i] - mx) * (x[i] - mx);
			sxy += (x[i] - mx) * (y[i] - my);
			syy += (y[i] - my) * (y[i] - my);
		}
		if (sxx == 0)
			return null;
		double slope = sxy / sxx;
		return new double[] {slope, my - slope * mx, syy == 0 ? 0 : (sxy * sxy) / (sxx * syy)};
	}
}

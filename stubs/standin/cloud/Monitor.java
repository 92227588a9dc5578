// Stand-in for a real air-quality monitor sending its readings to the maker's cloud, for running the app here:
// a simulated device whose readings are a deterministic function of time (daily cycles plus slow drift).
package standin.cloud;

import java.util.ArrayList;
import java.util.List;

final class Monitor {

    /** Seconds between two stored samples. */
    static final int STEP = 60;
    static final String[] SENSORS = {"time", "pm", "tmp", "hum", "co2", "voc", "allpollu"};
    static final String[] UNITS = {"s", "ugm3", "C", "pc", "ppm", "ppb", "%"};

    final String mac;
    final long since;
    private final long seed;

    Monitor(String uuid, long sinceSec) {
        seed = uuid.hashCode() * 0x9E3779B97F4A7C15L;
        since = sinceSec - Math.floorMod(sinceSec, STEP);
        long h = mix(seed ^ 0x5DEECE66DL);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(String.format("%02X", (i == 0 ? (h & 0xFC) | 0x02 : (h >>> (8 * i)) & 0xFF)));
        }
        mac = sb.toString();
    }

    /** Time of the newest stored sample (epoch s). */
    long lastSample(long nowSec) {
        return Math.max(since, nowSec - Math.floorMod(nowSec, STEP));
    }

    /** Reading at epoch second t: pm (ug/m3), tmp (C), hum (%), co2 (ppm), voc (ppb). */
    double[] read(long t) {
        double day = 2 * Math.PI * Math.floorMod(t, 86400) / 86400.0;
        double pm = 9 + 6 * drift(t, 1) + 5 * Math.max(0, Math.sin(2 * day - 1)) + jitter(t, 1) * 0.8;
        double tmp = 20.5 + 1.8 * Math.sin(day - 2.0) + 1.2 * drift(t, 2) + jitter(t, 2) * 0.1;
        double hum = 45 + 6 * Math.sin(day + 1.0) + 8 * drift(t, 3) + jitter(t, 3);
        double co2 = 620 + 380 * Math.max(0, Math.sin(day - 1.3)) + 220 * drift(t, 4) + 15 * jitter(t, 4);
        double voc = 190 + 130 * Math.max(0, Math.sin(day - 1.0)) + 140 * drift(t, 5) + 10 * jitter(t, 5);
        return new double[]{Math.max(0.5, pm), tmp, Math.min(95, Math.max(10, hum)), Math.max(400, co2), Math.max(125, voc)};
    }

    /**
     * Rows aligned with SENSORS over [start, end]: one row per stored sample when averageBy is 0,
     * else one row per averageBy seconds holding the mean of the samples in it.
     */
    List<List<Number>> rows(long start, long end, int averageBy, double[][] thr) {
        List<List<Number>> out = new ArrayList<>();
        long from = Math.max(start, since);
        from += Math.floorMod(-from, STEP);
        int span = Math.max(averageBy, STEP);
        for (long b = from; b <= end; b += span) {
            double[] sum = new double[5];
            int n = 0;
            for (long t = b; t < b + span && t <= end; t += STEP, n++) {
                double[] v = read(t);
                for (int i = 0; i < 5; i++) sum[i] += v[i];
            }
            for (int i = 0; i < 5; i++) sum[i] /= n;
            out.add(row(b, sum, thr));
        }
        return out;
    }

    static List<Number> row(long t, double[] v, double[][] thr) {
        List<Number> r = new ArrayList<>();
        r.add(t);
        r.add(Math.round(v[0] * 10) / 10.0);
        r.add(Math.round(v[1] * 10) / 10.0);
        r.add(Math.round(v[2]));
        r.add(Math.round(v[3]));
        r.add(Math.round(v[4]));
        r.add(allpollu(v, thr));
        return r;
    }

    /** Global index 0-100: weighted mean of value/threshold over the sensors, 50 at the thresholds. */
    static long allpollu(double[] v, double[][] thr) {
        double sum = 0, w = 0;
        for (int i = 0; i < 5; i++) {
            if (thr[i] != null && thr[i][1] > 0 && thr[i][0] > 0) {
                sum += thr[i][0] * v[i] / thr[i][1];
                w += thr[i][0];
            }
        }
        return w == 0 ? 0 : Math.min(100, Math.round(50 * sum / w));
    }

    /** Slow smooth variation in [-1, 1]: noise values per hour, cosine-interpolated. */
    private double drift(long t, int k) {
        long h = Math.floorDiv(t, 3600);
        double f = (1 - Math.cos(Math.PI * Math.floorMod(t, 3600) / 3600.0)) / 2;
        return noise(h, k) * (1 - f) + noise(h + 1, k) * f;
    }

    private double jitter(long t, int k) {
        return noise(Math.floorDiv(t, 5) + 1_000_000_007L, k);
    }

    private double noise(long i, int k) {
        return (mix(seed + i * 31 + k * 0x632BE59BD9B4E019L) >>> 11) / (double) (1L << 53) * 2 - 1;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}

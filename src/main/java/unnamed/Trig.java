package unnamed;

/**
 * Sine and cosine of whole degrees in fixed point (1024 for 1), and the angle of a vector.
 */
public final class Trig {

    public static int sinValue(int degrees) {
        // floor(x + 0.5) rounds to nearest; sin 30° gives 512.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 1024 + 0.5);
    }

    public static int cosValue(int degrees) {
        // cos(d) is sin(d + 90), so cosValue(0) is 1024.
        return sinValue(degrees + 90);
    }

    /**
     * The whole degree, 0 to 359, whose direction is closest to (dx, dy).
     */
    public static int angleOf(int dy, int dx) {
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int degrees = 0; degrees < 360; degrees++) {
            double radians = Math.toRadians(degrees);
            // The direction closest to (dx, dy) has the largest dot product. Strict > keeps the
            // lowest degree on ties, so (0, 0) gives 0.
            double dot = dx * Math.cos(radians) + dy * Math.sin(radians);
            if (dot > bestDot) {
                bestDot = dot;
                best = degrees;
            }
        }
        return best;
    }
}

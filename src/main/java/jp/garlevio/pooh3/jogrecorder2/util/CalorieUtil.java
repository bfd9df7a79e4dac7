/*
 * Estimates calories from distance, elapsed milliseconds and body weight, using a per-minute speed
 * turned into a factor clamped to 1..30.
 */
package jp.garlevio.pooh3.jogrecorder2.util;

/**
 * 消費カロリー算出ユーティリティクラス
 */
public final class CalorieUtil {
    private CalorieUtil() {}

    public static double calcCalorie(double distance, long time, double bodyWeight) {
        // r = v-20/14.8
        double speed = distance / (time / (1000.0 * 60));
        double r = (speed - 20) / 14.8;
        if (r < 1.0) {
            r = 1.0;
        } else if (r >= 30) {
            r = 30;
        }
        // Factor times elapsed hours; e.g. 3000 over 1,800,000 ms gives speed 100, r ≈ 5.41 and h
        // ≈ 2.70.
        double h = r * time / (1000.0 *60 * 60);

        return h * bodyWeight * 1.05;
    }
}

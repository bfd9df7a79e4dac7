/*
 * Maps four mode constants to fixed vibration patterns and plays the chosen one once. Each pattern
 * alternates wait and on durations in milliseconds, starting with a zero wait; an unknown mode
 * uses a lone zero, which turns the vibrator on for no time. Any exception is logged rather than
 * thrown.
 */
package jp.garlevio.pooh3.jogrecorder2.util;

import android.content.Context;
import android.os.Vibrator;

public final class VibratorUtil {

	private static final int ON_2S = 2000;
	private static final int OFF_300MS = 300;
	private static final int ON_300MS = 300;
	private static final int ON_100MS = 100;
    private static final int OFF_100MS = 100;
    private static final int OFF_500MS = 500;
    private static final int ON_700MS = 700;

    public static final int MODE_START = 1;
	public static final int MODE_STOP = 2;
	public static final int MODE_FINISH = 3;
	public static final int MODE_LAP = 4;

	private static final long[] PATTERN_START = {0, ON_2S};
	private static final long[] PATTERN_STOP = {0, ON_300MS, OFF_300MS, ON_300MS};
	/**
	 * Three groups of three 100 ms pulses, with 100 ms gaps inside a group and 500 ms between
	 * groups.
	 */
	private static final long[] PATTERN_FINISH = {
		0,
		ON_100MS, OFF_100MS,
		ON_100MS, OFF_100MS, ON_100MS, OFF_500MS,
		ON_100MS, OFF_100MS, ON_100MS, OFF_100MS, ON_100MS, OFF_500MS,
		ON_100MS, OFF_100MS, ON_100MS, OFF_100MS, ON_100MS
	};

	/**
	 * Five 700 ms pulses with 300 ms gaps, lasting 4700 ms in all.
	 */
	private static long[] patternLap = {0, ON_700MS, OFF_300MS, ON_700MS, OFF_300MS, ON_700MS, OFF_300MS, ON_700MS, OFF_300MS, ON_700MS};

	private static long[] patternDefault = {0};

	private VibratorUtil() {
	}

	public static void vibrate(Context context, int mode) {
		try {
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern;
			switch (mode) {
			case MODE_START:
				pattern = PATTERN_START;
				break;
			case MODE_STOP:
				pattern = PATTERN_STOP;
				break;
			case MODE_FINISH:
				pattern = PATTERN_FINISH;
				break;
			case MODE_LAP:
				pattern = patternLap;
				break;

			default:
				pattern = patternDefault;
			}
			//repeat = -1 は繰り返しなし
			vibrator.vibrate(pattern, -1);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}

/*
 * Shared preference keys, a time-zone id and a delay of three hours in milliseconds (10,800,000).
 */
package jp.garlevio.pooh3.jogrecorder2.util;

public final class Const {

    private Const() {
    }

    public static final String KEY_TOTALDISTANCE = "totaldistance";

    public static final String KEY_STARTTIME = "starttime";

    public static final String KEY_TOTALTIME = "totaltime";

    public static final String KEY_YEARMONTH = "yearmonth";

    public static final String TIMEZONE_GMT = "GMT";

    public static final long DELAY_LAST_RUN_AFTER_PICTURE = 3 * 60 * 60 * 1000;
}

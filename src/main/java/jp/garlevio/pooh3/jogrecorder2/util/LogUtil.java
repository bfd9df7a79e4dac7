/*
 * Static wrappers over android.util.Log that write every message under one shared, settable tag,
 * with format-style overloads that run String.format before logging, plus a helper that shows a
 * long Toast centred on screen.
 */
package jp.garlevio.pooh3.jogrecorder2.util;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class LogUtil {

	/**
	 * Static and shared by every method, so setTag changes the tag for all later calls.
	 */
	private static String tag = "Taro";

    private static final String SEPARATOR=
    	"\r\n"+
    	"************************************************************\r\n";

    public static void i(String message) {
    	Log.i(tag, message);
    }

    /**
     * String.format runs before Log, so a pattern that does not match its arguments throws here.
     */
    public static void i(String message, Object... args) {
        Log.i(tag, String.format(message, args));
    }

    public static void w(String message) {
    	Log.w(tag, message);
    }

    public static void w(String message, Object... args) {
        Log.w(tag, String.format(message, args));
    }

    public static void e(String message) {
    	Log.e(tag, message);
    }

    public static void e(String message, Object... args) {
        Log.e(tag, String.format(message, args));
    }

    public static void v(String message) {
    	Log.v(tag, message);
    }

    public static void v(String message, Object... args) {
        Log.v(tag, String.format(message, args));
    }

    public static void d(String message) {
    	Log.d(tag, message);
    }

    public static void d(String message, Object... args) {
        Log.d(tag, String.format(message, args));
    }

	/**
	 * Logs at debug level, not error level, with the stack trace framed by two separator lines of
	 * asterisks.
	 */
	public static void e(Throwable th) {
		String strLog = "";
		strLog += SEPARATOR;
		strLog += Log.getStackTraceString(th);
		strLog += SEPARATOR;
		Log.d(tag, strLog);
	}

	public static void showMsg(Context mActivity, String str){
    	Toast toast = Toast.makeText(mActivity, str, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
    }

	public static String getTag() {
		return tag;
	}

	public static void setTag(String tag) {
		LogUtil.tag = tag;
	}
}

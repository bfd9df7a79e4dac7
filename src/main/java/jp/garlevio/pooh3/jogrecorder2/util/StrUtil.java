/*
 * Static string helpers: null and empty checks, date formatting and parsing with a Japanese-locale
 * SimpleDateFormat, bounds-checked array access, URL encoding, extraction around delimiters,
 * literal splitting and integer resources. Many of them return an empty string, null or zero
 * instead of throwing, and each caught exception is logged through LogUtil.
 */
package jp.garlevio.pooh3.jogrecorder2.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * 文字列ユーティリティクラス。
 *
 */
public class StrUtil {
    public static boolean isNullOrEmpty(String s) {
        return (s == null) || (s.equals(""));
    }

    public static String formatDateTime(Date date, String formatStr) {
        String str = "";
        // An invalid pattern throws from this constructor before the try; a failure while
        // formatting is logged and gives an empty string.
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatStr, Locale.JAPANESE);
        try {
            str = dateFormat.format(date);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return str;

    }

    /**
     * Uses the device's default time zone.
     */
    public static String formatDateTime(long milisec, String formatStr) {
        Date date = new Date(milisec);
        return formatDateTime(date, formatStr);
    }

    /**
     * No exception is caught here; an unknown zone id makes getTimeZone use GMT, and with GMT
     * 3,723,000 ms in an HH:mm:ss pattern gives 01:02:03, with no zone offset added.
     */
    public static String formatDateTime(long milisec, String timezone, String formatStr) {
        Date date = new Date(milisec);
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatStr, Locale.JAPANESE);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        return dateFormat.format(date);
    }

    /**
     * Returns null when parsing fails.
     */
    public static Date parseDateTime(String str, String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.JAPANESE);
        Date retDate = null;
        try {
            retDate = sdf.parse(str);
        } catch (ParseException e) {
            LogUtil.e(e);
        }

        return retDate;
    }


	/**
	 * String型配列から指定したインデックスの文字列を取得する。
	 *
	 * @param args 配列
	 * @param index インデックス
	 * @return String 指定したインデックスの値
	 */
	static public String elementAt(String[] args, int index) {
		String value = "";

		// A null array or an index out of range gives "", e.g. index 3 of a three-element array.
		if ((args != null) && (index >= 0) && (args.length > index)) {
			value = args[index];
		}

		return value;
	}


	/**
	 * URLエンコードする
	 * @param url 対象文字列
	 * @param encoding 文字コード
	 * @return エンコード結果(失敗時は空文字)
	 */
	public static String urlEncode(String url, String encoding) {
	    // Gives "" for null or empty input or an unsupported encoding; spaces become "+", so "a b"
	    // gives "a+b".
	    String ret = "";
	    if(!isNullOrEmpty(url) && !isNullOrEmpty(encoding)) {
	        try {
                ret = URLEncoder.encode(url, encoding);
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(e);
            }
	    }

	    return ret;
	}


	/**
	 * target1とtarget2に挟まれた文字列を取得する(見つからなければ空文字)
	 */
	public static String substring(String strTarget, String target1, String target2) {
		// target2 is searched only after the end of target1: ("<a>x</a>", ">", "<") finds ">" at
		// 2, starts at 3, finds "<" at 4 and returns "x".
		int i1 = strTarget.indexOf(target1);
		String s = null;
		if(i1 > -1) {
			i1 += target1.length();
			int i2 = strTarget.indexOf(target2, i1);
			if(i2 > -1) {
				s = strTarget.substring(i1, i2);
			}
		}
		return (s == null ? "" : s);
	}

	/**
	 * 区切り文字より前の文字列を取得する(見つからなければ空文字)
	 */
	public static String substringBefore(String strTarget, String target1) {
		// e.g. ("key=val", "=") gives "key".
		int i2 = strTarget.indexOf(target1);
		String strOut = "";
		if(i2 > -1) {
			// 最初の区切り文字より前の文字を取得する
			strOut = strTarget.substring(0, i2);
		}
		return strOut;
	}

	/**
	 * 区切り文字の位置の1文字後以降を取得する(見つからなければ空文字)
	 */
	public static String substringAfter(String strTarget, String target2) {
		int i2 = strTarget.indexOf( target2 );
		String strOut = "";
		// Skips one character after the start of the match, not the delimiter's length: ("a::b",
		// "::") gives ":b", and a match at the last character gives "".
		if((i2 > -1) && (++i2 < strTarget.length())) {
			// 最初の区切り文字の位置の1文字後以降を取得する
			strOut = strTarget.substring(i2);
		}
		return strOut;
	}

	/**
	 * 指定文字列を指定デリミタで分割する
	 * @param in 対象文字列
	 * @param delimiter デリミタ
	 * @return 分割結果(inがnullなら空)
	 */
	public static Vector<String> split(String in, String delimiter ) {
		// Splits on the literal delimiter and keeps empty pieces: "a,,b" gives [a, "", b] and "a,"
		// gives [a, ""]. The delimiter must be non-empty, since the loop advances by its length.
		Vector<String> vec = new Vector<String>();

		if(in != null) {
			int i = 0;
			int i2 = in.indexOf(delimiter, i);
			while( i2>= 0 ){
				vec.addElement(in.substring(i, i2));
				i = i2 + delimiter.length();
				i2 = in.indexOf(delimiter, i);
			}
			vec.addElement(in.substring(i));
		}
		return vec;
	}

    /**
     * Empty or non-numeric resource text gives 0, and a NumberFormatException is logged.
     */
    public static final int getInt(Context context, int resId) {
        int result = 0;
        String value = context.getString(resId);
    	if (!isNullOrEmpty(value)) {
    		try {
    			result = Integer.parseInt(value);
    		} catch (NumberFormatException nfe) {
                LogUtil.e(nfe);
    		}
    	}
    	
    	return result;
    }

    public static String null2Empty(String str) {
        if (str == null) {
            str = "";
        }
        return str;
    }
}

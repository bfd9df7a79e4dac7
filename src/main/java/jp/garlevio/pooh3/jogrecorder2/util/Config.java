/*
 * Reads the app's preferences into typed fields on each load call and then applies the window
 * settings that depend on them. load reads each value from the default SharedPreferences, falls
 * back to string resources for missing keys, replaces an out-of-range lap distance or body weight
 * with the resource default, and derives the lap time format; it finishes with init, which sets
 * the keep-screen flag and the navigation bar visibility on the given activity. The getters only
 * return what the last load read, so they hold Java defaults (false, 0, null) until load has run.
 */
package jp.garlevio.pooh3.jogrecorder2.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import jp.garlevio.pooh3.jogrecorder2.R;

/**
 * 設定値を管理するクラス
 */
public class Config {
    private boolean autoRecord;
    private double autoRecordAcceleStop;
    private double autoRecordAcceleStart;
    private boolean autoLockEnabled;
    private boolean autoRecordVibration;
    /**
     * Kept between 10 and 1,000,000 by load; exactly 1000 also selects the per-km lap format.
     */
    private double distanceOfLap;
    private boolean vibrationOfEachLaps;
    private boolean soundOfEachLaps;
    private boolean keepScreen;
    private boolean cameraEnabled;
    private int qualityOfSharedImage;
    /**
     * A format pattern resource chosen from distanceOfLap, not read from preferences.
     */
    private String lapTimeFormat;
    private boolean calorieMode;
    /**
     * Kept strictly between 10 and 1000 by load.
     */
    private double bodyWeight;
    private boolean showNavigationBar;
    private boolean msgBackground;

    public boolean isAutoRecord() {
        return autoRecord;
    }

    public double getAutoRecordAcceleStart() {
        return autoRecordAcceleStart;
    }

    public double getAutoRecordAcceleStop() {
        return autoRecordAcceleStop;
    }

    public boolean isAutoLockEnabled() {
        return autoLockEnabled;
    }

    public boolean isAutoRecordVibration() {
        return autoRecordVibration;
    }

    public double getDistanceOfLap() {
        return distanceOfLap;
    }

    public boolean isVibrationOfEachLaps() {
        return vibrationOfEachLaps;
    }

    public boolean isSoundOfEachLaps() {
        return soundOfEachLaps;
    }

    public boolean isKeepScreen() {
        return keepScreen;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public int getQualityOfSharedImage() {
        return qualityOfSharedImage;
    }

    public String getLapTimeFormat() {
        return lapTimeFormat;
    }

    public boolean isCalorieMode() {
        return calorieMode;
    }

    public double getBodyWeight() {
        return bodyWeight;
    }

    public boolean isShowNavigationBar() {
        return showNavigationBar;
    }

    public boolean isMsgBackground() {
        return msgBackground;
    }

    /**
     * 設定値を読み込む
     */
    public void load(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        autoRecord = getBoolean(activity, pref, R.string.pref_key_auto_record, R.string.pref_default_auto_record);

        String modeOfAutoRecord = getString(
                activity, pref, R.string.pref_key_mode_of_autorecord, R.string.pref_default_mode_of_autorecord);
        // The stored value holds two comma-separated numbers, the stop threshold first and the
        // start threshold second; a value without a comma or with a non-numeric part throws, and
        // load does not catch it.
        String[] vals = modeOfAutoRecord.split(",");
        autoRecordAcceleStop = Double.valueOf(vals[0]);
        autoRecordAcceleStart = Double.valueOf(vals[1]);

        autoLockEnabled = getBoolean(activity, pref, R.string.pref_key_autolock_enabled, R.string.pref_default_autolock_enabled);

        autoRecordVibration = getBoolean(activity, pref, R.string.pref_key_auto_record_vibration, R.string.pref_default_auto_record_vibration);

        distanceOfLap = getDouble(activity, pref, R.string.pref_key_distance_of_lap, R.string.pref_default_distance_of_lap);
        // Inclusive range 10 to 1,000,000: 5 or 2,000,000 is replaced by the resource default,
        // while 10 is kept.
        if (distanceOfLap < 10 || 1_000_000 < distanceOfLap) {
            distanceOfLap = Double.valueOf(activity.getString(R.string.pref_default_distance_of_lap));
        }

        vibrationOfEachLaps = getBoolean(activity, pref, R.string.pref_key_vibration_of_each_lap, R.string.pref_default_vibration_of_each_lap);

        soundOfEachLaps = getBoolean(activity, pref, R.string.pref_key_sound_of_each_lap, R.string.pref_default_sound_of_each_lap);

        keepScreen = getBoolean(activity, pref, R.string.pref_key_keep_screen, R.string.pref_default_keep_screen);

        cameraEnabled = getBoolean(activity, pref, R.string.pref_key_camera_enabled, R.string.pref_default_camera_enabled);

        // Unparsable text falls back to the resource default in getInt; no range check is applied
        // here.
        qualityOfSharedImage = getInt(activity, pref, R.string.pref_key_quality_of_shared_image, R.string.pref_default_quality_of_shared_image);

        // ラップ距離が1kmならキロ毎の表示形式
        if (distanceOfLap == 1000) {
            // Exact double comparison: 1000.0 selects the per-km format, while 999.9 selects the
            // general lap format.
            lapTimeFormat = activity.getString(R.string.fmt_lap_kmtime);
        } else {
            lapTimeFormat = activity.getString(R.string.fmt_lap_laptime);
        }

        // 機能ON/OFF
        calorieMode = getBoolean(activity, pref, R.string.pref_key_calorie_mode, R.string.pref_default_calorie_mode);

        // カロリー算出
        bodyWeight = getDouble(activity, pref,R.string.pref_key_body_weight, R.string.pref_default_body_weight);
        // Both bounds are exclusive, unlike the lap distance check: 10 and 1000 are replaced by
        // the default, while 10.1 is kept.
        if (bodyWeight <=10 || 1000 <= bodyWeight) {
            bodyWeight = Double.valueOf(activity.getString(R.string.pref_default_body_weight));
        }

        // ナビゲーションバーの表示
        showNavigationBar = getBoolean(activity, pref, R.string.pref_key_show_navigation_bar, R.string.pref_default_show_navigation_bar);

        // メッセージ背景
        msgBackground = getBoolean(activity, pref, R.string.pref_key_msg_background, R.string.pref_default_msg_background);

        // Must follow the reads above, because init uses keepScreen and showNavigationBar.
        init(activity);
    }

    /**
     * One of the two branches runs on every load, so turning keepScreen off clears a flag that an
     * earlier load set.
     */
    private void init(Activity activity) {
        // 画面常時点灯/画面消灯許可
        if (keepScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        initNavigationBar(activity);
    }

    /**
     * 文字列の設定値を取得する。
     *
     * @param context コンテキスト
     * @param pref Preference
     * @param keyResourceId 設定値のキーのリソースID
     * @param defaultResourceId 設定値のデフォルトのリソースID
     * @return 設定値の文字列
     */
    private String getString(Context context, SharedPreferences pref, int keyResourceId, int defaultResourceId) {
        // Both the key and the default are resource strings, so each preference's default lives in
        // resources, not in code.
        String key = context.getString(keyResourceId);
        String defaultVal = context.getString(defaultResourceId);
        return pref.getString(key, defaultVal);
    }

    /**
     * bool型の設定値を取得する。
     *
     * @param context コンテキスト
     * @param pref Preference
     * @param keyResourceId 設定値のキーのリソースID
     * @param defaultResourceId 設定値のデフォルトのリソースID
     * @return 指定した設定値の値(bool型)
     */
    private boolean getBoolean(Context context, SharedPreferences pref, int keyResourceId, int defaultResourceId) {
        String key = context.getString(keyResourceId);
        String defaultVal = context.getString(defaultResourceId);
        // Boolean.valueOf yields true only for the text "true" in any letter case; any other
        // default text means false.
        return pref.getBoolean(key, Boolean.valueOf(defaultVal));
    }

    /**
     * double型の設定値を取得する。
     *
     * @param context コンテキスト
     * @param pref Preference
     * @param keyResourceId 設定値キーのリソースID
     * @param defaultResourceId 設定値のデフォルトのリソースID
     * @return 指定した設定値の値(double型)
     */
    private double getDouble(Context context, SharedPreferences pref, int keyResourceId, int defaultResourceId) {
        // The preference is stored as text and parsed here; unparsable text such as "abc" falls
        // back to the default resource, which is parsed again without a catch, so that resource
        // must be numeric.
        double ret;
        try {
            String key = context.getString(keyResourceId);
            String defaultVal = context.getString(defaultResourceId);
            String str = pref.getString(key, defaultVal);
            ret = Double.valueOf(str);
        } catch (NumberFormatException e) {
            String defaultVal = context.getString(defaultResourceId);
            ret = Double.valueOf(defaultVal);
        }
        return ret;
    }

    /**
     * int型の設定値を取得する。
     *
     * @param context コンテキスト
     * @param pref Preference
     * @param keyResourceId 設定値キーのリソースID
     * @param defaultResourceId 設定値のデフォルトのリソースID
     * @return 指定した設定値の値(int型)
     */
    private int getInt(Context context, SharedPreferences pref, int keyResourceId, int defaultResourceId) {
        // Same fallback as getDouble, but Integer.valueOf also rejects decimals: "80.5" falls back
        // to the default.
        int ret;
        try {
            String key = context.getString(keyResourceId);
            String defaultVal = context.getString(defaultResourceId);
            String str = pref.getString(key, defaultVal);
            ret = Integer.valueOf(str);
        } catch (NumberFormatException e) {
            String defaultVal = context.getString(defaultResourceId);
            ret = Integer.valueOf(defaultVal);
        }
        return ret;
    }

    /**
     * ナビゲーションバーの表示/非表示を初期化します。
     */
    public void initNavigationBar(Activity activity) {
        // Both branches use immersive mode, and hiding adds HIDE_NAVIGATION; only
        // showNavigationBar is read, so this can be called again after load without rereading
        // preferences.
        if (isShowNavigationBar()) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}

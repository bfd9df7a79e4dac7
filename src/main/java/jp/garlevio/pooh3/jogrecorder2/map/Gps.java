/*
 * Singleton that turns GPS fixes and accelerometer readings into a jogging log. Each fix is
 * smoothed by averaging the last three raw positions and checked against a speed limit. While
 * logging is on, it is also stored through LocationDBAccess and broadcast within the app, and the
 * first full window broadcasts a ready signal. Logging state (start time, pause time, total
 * distance, the logging flag) lives in static fields shared by every caller. The flag is mirrored
 * to default preferences so recoverLogging can resume after a restart. Preferences, the database
 * and broadcasts use the Context that start stores, and accelerometer readings drive the auto stop
 * and auto start broadcasts.
 */
package jp.garlevio.pooh3.jogrecorder2.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.bean.LocationBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * GPS・加速度センサー監視
 */
public final class Gps implements LocationListener, SensorEventListener {
    public static final String EXTRAKEY_LON = "Longitude";
    public static final String EXTRAKEY_LAT = "Latitude";
    public static final String EXTRAKEY_ALT = "Altitude";
    public static final String EXTRAKEY_TIME = "Time";
    public static final String EXTRAKEY_STIME = "StartTime";
    public static final String EXTRAKEY_ACCURACY = "Accuracy";
    public static final String EXTRAKEY_SPEED = "Speed";
    public static final String EXTRAKEY_BEARING = "Bearing";
    public static final String EXTRAKEY_DISTANCE = "Distance";
    public static final String EXTRAKEY_LOSSTIME = "LossTime";

    /**
     * Action strings for in-app broadcasts; each send in this class also sets the app's package,
     * so only this app's receivers get them.
     */
    public static final String ACTION_ONCHANGED = "com.example.runner.onLocationChanged";
    public static final String ACTION_ONPLAY = "com.example.runner.onPlay";
    public static final String ACTION_ONREADY = "com.example.runner.onReady";
    public static final String ACTION_ONAUTOSTOP = "com.example.runner2.onAutoStop";
    public static final String ACTION_ONAUTOSTART = "com.example.runner2.onAutoStart";

    private transient LocationManager locationManager = null;
    private transient Context context = null;

    private transient LocationDBAccess dbLocation = null;

    private transient LocationBean lbBefore = null;
    private transient boolean ready = false;

    /**
     * Sliding window of raw fixes, capped at MAX_LOCATIONBEANS; clones are stored, so smoothing
     * the new bean afterwards leaves the window unchanged.
     */
    private final transient List<LocationBean> locationBeans = new ArrayList<LocationBean>();

    private static final long MAX_LOCATIONBEANS = 3;

    /**
     * In onLocationChanged, a distance between two smoothed fixes that exceeds this speed times
     * the elapsed seconds is treated as a jump.
     */
    private static final double MAX_SPEED = 8.0; // [m/s]
    private static final double DEFAULT_SPEED = 3.0; // [m/s]

    // フィールド
    private static double distanceTotal;
    /**
     * These accessors are instance methods but read and write static fields, so all callers share
     * one running total.
     */
    public double getDistanceTotal() {
        return distanceTotal;
    }
    public void setDistanceTotal(double distanceTotal) {
        Gps.distanceTotal = distanceTotal;
    }

    private static long dtTotal = 0; // 累積時間 [ms]
    public long getDtTotal() {
        return dtTotal;
    }
    public void setDtTotal(long dtTotal) {
        Gps.dtTotal = dtTotal;
    }

    /**
     * Non-zero only between stopLogging and the next startLogging or clearLogging; startLogging
     * turns that gap into lossTime.
     */
    private static long dtChronoPause = 0; // 一時停止開始時間（Chronometer)
    private static long dtActivityPause = 0; // 一時停止開始時間（Activity)
    public long getDtActivityPause() {
        return dtActivityPause;
    }
    public void setDtActivityPause(long dtActivityPause) {
        Gps.dtActivityPause = dtActivityPause;
    }

    private static long startTime;

    /**
     * Milliseconds of paused time since the log started; it is subtracted from elapsed time for
     * average speed and dtTotal, and stored on each bean.
     */
    private static long lossTime;

    private static boolean logging = false;
    private static final String KEY_LOGGING = "logging";

    private static Gps instance = new Gps();
    private SensorManager manager;
    private SharedPreferences pref;
    /**
     * Time of the last accelerometer reading that reached the relevant threshold;
     * AUTORESTART_INTERVAL of 1500 ms is measured from it.
     */
    private long lastRun = 0;
    private static final long AUTORESTART_INTERVAL = 1500;

    private Gps() {
    }

    /**
     * Gpsインスタンス取得
     *
     * @return Gpsインスタンス
     */
    public static Gps getInstance() {
        return instance;
    }

    /**
     * 有効判定
     *
     * @return true or false
     */
    public boolean isReady() {
        return ready;
    }
    /**
     * 有効設定
     *
     * @param ready 有効
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean start(Context context) {
        boolean ret = false;
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Returns false only when both fine and coarse location are denied, and then it skips
            // requesting updates, creating the database accessor and registering the sensor.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            // Minimum time and distance of 0 ask for every GPS fix.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, this);
            ret = true;
        }
        Log.v("Gps.start", String.valueOf(ret));
        dbLocation = new LocationDBAccess(context);
        // Clearing ready makes the next full three-fix window broadcast ACTION_ONREADY again.
        ready = false;

        startSensor();

        return ret;
    }

    public boolean stop() {
        boolean ret = false;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            ret = true;
        }
        ready = false;
        stopSensor();
        return ret;
    }

    /**
     * ログ記録開始
     */
    public synchronized void startLogging() {
        long now = System.currentTimeMillis();
        // startTime is kept across pauses and is zero again only after clearLogging, so repeated
        // starts extend the same log.
        if (startTime == 0) {
            // 初回開始
            startTime = now;
        }
        // 一時停止時間加算
        if (dtChronoPause != 0) {
            // Example: stopLogging at 10,000 ms and startLogging at 14,000 ms add 4,000 ms to
            // lossTime.
            lossTime += (now - dtChronoPause);
            dtChronoPause = 0;
        }
        // ログ記録フラグON
        setLoggingFlag(true);
    }

    /**
     * ログ記録停止
     */
    public synchronized void stopLogging() {
        // ログ記録フラグOFF
        setLoggingFlag(false);
        // The next startLogging measures the pause from this timestamp.
        dtChronoPause = System.currentTimeMillis();
    }

    /**
     * ログ削除
     */
    public synchronized void clearLogging() {
        setLoggingFlag(false);

        // Zeroing startTime makes the next startLogging begin a new log; dtTotal and
        // dtActivityPause are not touched here.
        startTime = 0;

        distanceTotal = 0;

        lossTime = 0;
        dtChronoPause = 0;
    }

    private void setLoggingFlag(boolean logging) {
        Gps.logging = logging;
        // ログ中フラグはデフォルトプリファレンスで管理する
        // （保留中データリカバー処理でDaoを操作してしまうため）
        try {
            // commit writes synchronously, so the flag is stored before this returns; a failure is
            // only logged and the static flag keeps its new value.
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KEY_LOGGING, logging);
            editor.commit();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * ログ復帰
     *
     * @param context コンテキスト
     * @return true : 復帰成功
     */
    public boolean recoverLogging(Context context) {
        // ログ記録中フラグ確認
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        // When the stored flag is true, the log resumes from the last saved row; with no saved row
        // a new log is started.
        if (pref.getBoolean(KEY_LOGGING, false)) {
            // ログ復帰
            dbLocation = new LocationDBAccess(context);
            LocationBean lb = dbLocation.selectLast();
            if (lb == null) {
                startLogging();
            } else {
                // locationBeans準備
                try {
                    // Three copies of the last saved point fill the window, so the very next fix
                    // is averaged at once: it pushes out one copy and is weighted one third
                    // against the two that remain.
                    locationBeans.add(lb.clone());
                    locationBeans.add(lb.clone());
                    locationBeans.add(lb.clone());
                } catch (CloneNotSupportedException e) {
                    LogUtil.e(e);
                }
                startTime = lb.getStartTime();
                // Distance is recomputed from the database for this start time rather than taken
                // from the bean.
                distanceTotal = dbLocation.getDistanceTotal(startTime);
                lossTime = lb.getLossTime();
                dtActivityPause = System.currentTimeMillis();
                // Example: a start at 0 with 60,000 ms of pauses, recovered at 600,000 ms, gives
                // dtTotal 540,000 ms.
                dtTotal = System.currentTimeMillis() - startTime - lossTime;
            }
            // Set directly instead of through setLoggingFlag, since the preference already holds
            // true.
            logging = true;
            return true;
        }
        return false;
    }

    /**
     * ログ記録開始時間を取得する
     *
     * @return ログ記録開始時間
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * ログ記録中かを取得する
     *
     * @return true : ログ記録中、false : それ以外
     */
    public boolean isLogging() {
        return logging;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The bean's time is the arrival time from System.currentTimeMillis, not the fix's own
        // timestamp.
        LocationBean lbNew = new LocationBean();
        lbNew.setStartTime(startTime);
        lbNew.setTime(System.currentTimeMillis());
        lbNew.setLatitude(location.getLatitude());
        lbNew.setLongitude(location.getLongitude());
        lbNew.setAltitude(location.getAltitude());
        lbNew.setAccuracy(location.getAccuracy());
        lbNew.setSpeed(location.getSpeed());
        lbNew.setBearing(location.getBearing());
        lbNew.setLossTime(lossTime);
        try {
            // Only the raw copy goes into the window; lbNew itself is overwritten with the average
            // below.
            locationBeans.add(lbNew.clone());
        } catch (CloneNotSupportedException e) {
            LogUtil.e(e);
        }
        if (locationBeans.size() > MAX_LOCATIONBEANS) {
            // 古いオブジェクトを削除
            locationBeans.remove(0);
        }
        // Nothing is smoothed, logged or broadcast until three fixes have arrived. Example: raw
        // longitudes 139.0, 139.3 and 139.6 give a longitude of 139.3 for lbNew.
        if (locationBeans.size() == MAX_LOCATIONBEANS) {
            double x = 0;
            double y = 0;
            for (int i = 0; i < MAX_LOCATIONBEANS; i++) {
                LocationBean lb = locationBeans.get(i);
                x += lb.getLongitude();
                y += lb.getLatitude();
            }
            x /= MAX_LOCATIONBEANS;
            y /= MAX_LOCATIONBEANS;
            lbNew.setLongitude(x);
            lbNew.setLatitude(y);
            Log.d("Taro", lbNew.getLongitude() + "," + lbNew.getLatitude());

            if (logging) {
                // With no previous smoothed fix the step adds 0 m and uses 1 s as the elapsed
                // time.
                double distance = (lbBefore == null) ? 0 : MapUtil.getDistance(lbBefore, lbNew);

                double elapsed = (lbBefore == null)
                        ? 1 : (lbNew.getTime() - lbBefore.getTime()) / 1000.0;
                // Example: 2 s between fixes allows up to 16 m. A 50 m jump is replaced by the
                // log's average speed times the elapsed time: 1,200 m over 600 s of active time
                // gives 2 m/s, so 4 m. With no distance yet, or an average outside 0 to 8 m/s, the
                // fixed value 3.0 is used.
                if (distance > elapsed * MAX_SPEED) {
                    // 異常値なので平均値を採用する
                    distance = DEFAULT_SPEED;
                    if (distanceTotal > 0) {
                        double sp = distanceTotal / ((lbNew.getTime() - startTime - lossTime) / 1000.0);
                        if (0 <= sp && sp <= MAX_SPEED) {
                            distance = sp * elapsed;
                        }
                    }
                }

                lbNew.setDistance(distance);
                distanceTotal += distance;

                // Created on demand with the stored Context when start did not create it.
                if (dbLocation == null) {
                    dbLocation = new LocationDBAccess(context);
                }

                dbLocation.insert(lbNew);

                Intent intent = new Intent();
                intent.setAction(ACTION_ONCHANGED);
                intent.setPackage(context.getPackageName());
                // Receivers get the smoothed bean with its step distance, the same data that was
                // inserted.
                MapUtil.setLocationBean(intent, lbNew);
                context.sendBroadcast(intent);
            }

            // lbBefore advances even while logging is off, so after a resume the distance is
            // measured from the latest smoothed fix rather than from where logging stopped.
            lbBefore = lbNew;

            // Sent once per start or stop cycle, since ready stays true until start or stop clears
            // it.
            if (!ready && locationBeans.size() == MAX_LOCATIONBEANS) {
                ready = true;

                // 準備完了通知
                Intent intent = new Intent();
                intent.setAction(ACTION_ONREADY);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v("Gps", "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v("Gps", "onProviderDisabled");
    }

    // Running auto stop/start

    private void startSensor() {
        // Registers with the first accelerometer listed; with none, no auto start or stop
        // broadcasts happen. Exceptions are only printed.
        try {
            manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> list = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (list.size() > 0) {
                Sensor sensor = list.get(0);
                manager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_UI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopSensor() {
        try {
            manager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Auto record acts only once some distance has been logged and MainActivity.config
            // enables it.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && distanceTotal > 0 && MainActivity.config.isAutoRecord()) {
                double startG = MainActivity.config.getAutoRecordAcceleStart();
                double stopG = MainActivity.config.getAutoRecordAcceleStop();
                double x = event.values[0];
                double y = event.values[1];
                double z = event.values[2];
                // Magnitude of the acceleration vector; Android accelerometer values include
                // gravity, so a phone at rest reads about 9.8.
                double g = Math.pow(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2), 0.5);
                long now = System.currentTimeMillis();
                if (logging && g >= stopG) {
                    // 記録中でG達していたらリセット
                    lastRun = now;
                } else if (!logging && g >= startG) {
                    // 停止中でG達していたらリセット
                    lastRun = now;
                }
                // While logging, more than 1500 ms without a reading at stopG or above sends
                // ACTION_ONAUTOSTOP, and it is sent again on each later reading until logging
                // turns off. While stopped, a reading at startG or above sets lastRun to now, so
                // that same reading already sends ACTION_ONAUTOSTART.
                if (logging && (now - lastRun) > AUTORESTART_INTERVAL) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ONAUTOSTOP);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                } else if (!logging && (now - lastRun) <= AUTORESTART_INTERVAL) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ONAUTOSTART);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 何もしない
    }
}

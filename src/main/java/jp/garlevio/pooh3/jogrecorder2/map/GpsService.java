/*
 * Started service that keeps GPS collection running. onStartCommand posts a foreground
 * notification and then starts the shared Gps singleton; onDestroy stops it and cancels the same
 * notification id. START_STICKY lets the system recreate the service after killing it, which runs
 * onStartCommand again and so calls gps.start again. Binding is not supported.
 */
package jp.garlevio.pooh3.jogrecorder2.map;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * GPS情報収集Service
 */
public class GpsService extends Service {

    private final static String TAG = "GpsService:%s";
    private static final int FOREGROUND_ID = 1;
    /**
     * The same Gps object the rest of the app uses, since getInstance always returns the one
     * instance.
     */
    private static Gps gps = Gps.getInstance();

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate()のうしろに呼び出される
        LogUtil.d(TAG, "onStartCommand");
        // Runs before gps.start, so the service is already in the foreground when location updates
        // are requested.
        showNotification();
        // Gps keeps this Context for preferences, the database and its broadcasts.
        gps.start(getBaseContext());
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // サービス終了時
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");

        // Removes the location updates and the accelerometer listener; the logging state in Gps's
        // static fields is kept.
        gps.stop();

        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.cancel(FOREGROUND_ID);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        try {

            final String APP_NAME = getString(R.string.app_name);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the notification opens MainActivity; CLEAR_TOP drops activities above an
            // existing MainActivity instead of stacking a new one.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

            Notification notification = null;

            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8.0 a notification needs a channel; this one has sound, lights and
            // vibration turned off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "JogRecorder";
                NotificationChannel channel = new NotificationChannel(
                        channelId, APP_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelId);
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);

                notification = new Notification.Builder(this, channelId)
                        .setAutoCancel(true)
                        .setContentTitle(APP_NAME)
                        .setContentText(String.format(getString(R.string.msg_running), APP_NAME))
                        .setTicker(APP_NAME)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_launcher_foreground))
                        .setContentIntent(pi)
                        .build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    startForeground(FOREGROUND_ID, notification);
                }
            } else {
                // Older versions use the NotificationCompat.Builder constructor without a channel,
                // which is why the method suppresses deprecation warnings.
                notification = new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setContentTitle(APP_NAME)
                        .setContentText(String.format(getString(R.string.msg_running), APP_NAME))
                        .setTicker(APP_NAME)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_launcher_foreground))
                        .setContentIntent(pi)
                        .build();
            }

            // Runs on every path. The id matches FOREGROUND_ID, which onDestroy cancels.
            startForeground(FOREGROUND_ID, notification);
            manager
                    .notify(FOREGROUND_ID, notification);

        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * 未使用（Bindされないためnullを返す）
     */
    @Override
    public final IBinder onBind(Intent arg0) {
        return null;
    }
}

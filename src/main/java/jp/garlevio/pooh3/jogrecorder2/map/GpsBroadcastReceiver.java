/*
 * Receiver that turns the broadcasts sent by Gps into calls on a GpsEvent. For the location and
 * playback actions it passes along a LocationBean unpacked by MapUtil. Actions it does not match
 * are ignored.
 */
package jp.garlevio.pooh3.jogrecorder2.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.garlevio.pooh3.jogrecorder2.bean.LocationBean;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * ログ記録画面用GpsBroadcastReceiver
 */
public class GpsBroadcastReceiver extends BroadcastReceiver {

    private final transient GpsEvent gpsEvent;

    /**
     * @param gpsEvent GPSイベント通知先
     */
    public GpsBroadcastReceiver(GpsEvent gpsEvent) {
        this.gpsEvent = gpsEvent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // A null action throws inside this try, so it is only logged, as is any failure in a
        // GpsEvent callback.
        try {
            if (action.equals(Gps.ACTION_ONCHANGED)) {
                final LocationBean lb = MapUtil.getLocationBean(intent);
                gpsEvent.showGpsData(lb);
            } else if (action.equals(Gps.ACTION_ONPLAY)) {
                final LocationBean lb = MapUtil.getLocationBean(intent);
                gpsEvent.showGpsPlayData(lb);
            } else if (action.equals(Gps.ACTION_ONREADY)) {
                gpsEvent.onGpsReady();
            } else if (action.equals(Gps.ACTION_ONAUTOSTOP)) {
                gpsEvent.onAutoStop();
            } else if (action.equals(Gps.ACTION_ONAUTOSTART)) {
                gpsEvent.onAutoStart();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

}

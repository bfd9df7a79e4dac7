package jp.garlevio.pooh3.jogrecorder2.map;

import jp.garlevio.pooh3.jogrecorder2.bean.LocationBean;

/**
 * GPSイベント通知先
 */
public interface GpsEvent {

    /**
     * GPSデータ表示
     *
     * @param locationBean LocationBean
     */
    void showGpsData(final LocationBean locationBean);

    /**
     * GPS再生データ表示
     *
     * @param locationBean LocationBean
     */
    void showGpsPlayData(final LocationBean locationBean);

    /**
     * GPS利用準備完了
     */
    void onGpsReady();

    /**
     * Sent from accelerometer events. It may arrive repeatedly until logging stops.
     */
    void onAutoStop();

    /**
     * Sent from accelerometer events. It may arrive repeatedly while logging is off.
     */
    void onAutoStart();
}

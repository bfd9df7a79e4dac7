/*
 * Base fragment for screens that draw a recorded run on a Google map. A subclass creates mapView
 * in onCreateView, and this class forwards each fragment lifecycle event to it, as MapView
 * requires. The map itself is stored in mMap by onMapReady. showLastRoute reads the route, laps
 * and bounds for one start time from the location database, draws markers and a line, and moves
 * the camera. It leaves the start, goal, total time and total distance in fields that subclasses
 * use afterwards.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.map;

import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.LapBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.map.MapUtil;
import jp.garlevio.pooh3.jogrecorder2.ui.common.CommonFragment;

public abstract class MapFragment extends CommonFragment implements OnMapReadyCallback {

    /**
     * MapView
     */
    protected MapView mapView;

    /**
     * Google Mapクラス
     */
    protected GoogleMap mMap;

    /**
     * スタート時刻
     */
    protected long startTime;

    /**
     * ゴール時刻
     */
    protected long goalTime;

    /**
     * トータル時間
     */
    protected long dateTimeTotal;

    /**
     * トータル距離
     */
    protected double distanceTotal;

    /* (非 Javadoc)
     * @see com.google.android.gms.maps.OnMapReadyCallback#onMapReady(com.google.android.gms.maps.GoogleMap)
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mapView must already be set by the subclass's onCreateView, and every forwarding method
        // here assumes it is not null.
        mapView.onStart();
    }

    /**
     * 画面復帰時処理
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 画面非アクティブ時処理
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 画面終了時処理
     */
    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * 画面破棄時処理
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * インスタンス状態保持
     *
     * @param outState 呼び出し元の状態
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView keep its own state in the same bundle, which it gets back when the
        // subclass passes savedInstanceState to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 低メモリ状態処理
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * 最終記録ルートを表示する
     */
    protected void showLastRoute() {
        // Zero is the value that asks the overload below for the latest record.
        showLastRoute(0);
    }

    /**
     * ルートを表示する
     *
     * @param startTimeParam スタート時刻
     */
    protected void showLastRoute(long startTimeParam) {
        // 地図上にポリラインを描く
        LocationDBAccess locDB = new LocationDBAccess(getContext());
        // Zero selects the newest start time stored in the database, and any other value is used
        // as given. Either way the result is kept in startTime for sharing.
        if (startTimeParam == 0) {
            startTime = locDB.selectLastStartTime();
        } else {
            startTime = startTimeParam;
        }
        // マップ表示
        List<LatLng> points = locDB.selectRoute(startTime);
        List<LapBean> lapBeans = locDB.selectLap(startTime);
        LatLngBounds rect = locDB.selectRect(startTime);
        // Stays false unless the camera is moved to the route bounds, and this decides the
        // fallback below.
        boolean moved = false;
        // 追加処理
        if (points.size() > 1) {
            // Drawing needs at least two points. A single point or none draws nothing and keeps
            // goalTime and the totals from an earlier call, or zero. Clearing first removes
            // markers and lines from a route shown before.
            mMap.clear();
            LatLng startPoint = points.get(0);
            LatLng goalPoint = points.get(points.size() - 1);
            mMap.addMarker(new MarkerOptions()
                    .position(startPoint)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.s)));
            mMap.addMarker(new MarkerOptions()
                    .position(goalPoint)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.g)));
            int l = lapBeans.size();
            // Starts at index 1, so lap 0 gets no marker. With four laps, markers are added for
            // laps 1 to 3, each with the icon for its index.
            for (int i = 1; i < l; i++) {
                LapBean bean = lapBeans.get(i);
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(bean.getLatLapStart(), bean.getLonLapStart()))
                        .anchor(0.5f, 0.5f)
                        .icon(MapUtil.getLapIcon(i)));
            }
            // Drawn after the markers as one blue line, 8 pixels wide, through all points in
            // order.
            mMap.addPolyline(new PolylineOptions().addAll(points).color(Color.BLUE).width(8.f));
            // カメラを表示範囲に移動させる
            if (rect != null) {
                // あとは地図表示
                MapUtil.move(mMap, rect);
                moved = true;
            }
            // The goal time is the end time of the last lap, and the totals sum all laps. For laps
            // with times 300000 and 320000, dateTimeTotal is 620000.
            goalTime = lapBeans.get(lapBeans.size() - 1).getEndTime();
            dateTimeTotal = lapBeans.stream().mapToLong(LapBean::getTime).sum();
            distanceTotal = lapBeans.stream().mapToDouble(LapBean::getDistance).sum();
        }
        // Reached when there were fewer than two points or no bounds were found.
        if (!moved) {
            // 移動されている場合は処理しない。
            // 移動済みでない場合、東京駅周辺を表示する
            LatLng point = new LatLng(35.6804, 139.7690);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(point));
        }
    }
}

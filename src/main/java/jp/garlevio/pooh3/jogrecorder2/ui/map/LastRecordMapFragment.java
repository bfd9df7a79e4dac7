/*
 * Shows the most recently recorded route on a map and lets the user share a capture of it.
 * onCreateView loads the configuration, inflates the layout and starts the MapView. The MapView
 * later calls onMapReady, which stores the map in the parent class, turns on the my-location layer
 * and draws the last route. Drawing the route also fills the start, goal, total time and total
 * distance fields. The share menu item reads those fields, so sharing before a route is drawn
 * passes their zero defaults.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.util.ShareUtil;

public class LastRecordMapFragment extends MapFragment implements OnMapReadyCallback {

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded first so that the share image quality read later in onOptionsItemSelected comes
        // from freshly loaded settings.
        MainActivity.config.load(getActivity());
        root = inflater.inflate(R.layout.map_fragment, container, false);
        // 地図回転無効化
        setCameraEnabled(false);
        // MapsInitializerを初期化する
        MapsInitializer.initialize(getContext());
        // Google Mapを取得する
        mapView = root.findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before getMapAsync, and the map then arrives
        // through onMapReady on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Without this call the share item inflated in onCreateOptionsMenu is never added.
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * オプションメニュー作成時
     *
     * @param menu メニュー
     * @param inflater メニューインフレータ
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share, menu);
        // RootViewを取ってくる
        getActivity().getWindow().getDecorView();
    }

    /**
     * オプションメニュー押下時
     *
     * @param item 押下されたメニュー
     * @return 処理済みかどうか
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_share) {
            ShareUtil.shareCapture(getActivity(),
                    root.findViewById(R.id.mapView),
                    startTime,
                    goalTime,
                    dateTimeTotal,
                    distanceTotal,
                    MainActivity.config.getQualityOfSharedImage());
        }
        // Sharing does not consume the event, and the result is always the parent's.
        return super.onOptionsItemSelected(item);
    }

    /* (非 Javadoc)
     * @see jp.garlevio.pooh3.jogrecorder2.ui.map.MapFragment#onMapReady(com.google.android.gms.maps.GoogleMap)
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The parent stores the map in mMap first, and both calls below depend on it.
        super.onMapReady(googleMap);
        // setMyLocationEnabled needs fine or coarse location permission. With neither granted the
        // method returns early, so no route is drawn either.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        showLastRoute();
    }
}

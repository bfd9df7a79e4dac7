/*
 * Shows the route of one run on a Google MapView, using the inherited startTime, mapView and map
 * handling of MapFragment. onCreateView initialises Maps, forwards onCreate to the MapView and
 * asks for the map asynchronously. onMapReady then calls the parent setup and draws the route with
 * showLastRoute only if a location permission is granted. The share item captures the MapView
 * alone.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.ui.map.MapFragment;
import jp.garlevio.pooh3.jogrecorder2.util.ShareUtil;

public class RecordMapFragment extends MapFragment implements OnMapReadyCallback {

    /**
     * Inflated layout, kept so the share item can find the MapView.
     */
    private View root;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup container,
            Bundle savedInstanceState) {

        // Set before getMapAsync, because onMapReady uses it to pick the route.
        startTime = getArguments().getLong("startTime", 0);

        root = inflater.inflate(R.layout.record_fragment_map, container, false);


        // Google Map初期化 //
        MapsInitializer.initialize(getContext());

        // レイアウト内のMapViewと紐づけ
        mapView = root.findViewById(R.id.mapView);
        // A MapView needs its owner's lifecycle calls forwarded to it, starting with onCreate and
        // the saved state.
        mapView.onCreate(savedInstanceState);
        // onMapReady is called on this fragment once the map is available.
        mapView.getMapAsync(this);

        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share, menu);
        getActivity().getWindow().getDecorView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Only the MapView is captured, not the rest of the screen.
            case R.id.menu_share: {
                // キャプチャしてシェアを実行
                ShareUtil.shareCapture(
                        getActivity(), root.findViewById(R.id.mapView),
                        startTime, goalTime, dateTimeTotal, distanceTotal,
                        MainActivity.config.getQualityOfSharedImage());
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The parent setup runs before the permission check, so it happens even when the route is
        // not drawn.
        super.onMapReady(googleMap);

        // Returns only when both fine and coarse location are denied; with coarse alone granted,
        // the route is still shown.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        showLastRoute(startTime);
    }
}

/*
 * Drives the app's map screen in Robolectric with native graphics and checks what it draws for a
 * stored run, and what it draws with no run at all. Each test stores runs through RecordTest,
 * starts the app through AppDriver, and reaches the map either from a run's detail screen or from
 * the map tab. The shared assertions read markers, the route line and the camera bounds from the
 * GoogleMap that the MapView hands back. The share menu is checked through the chooser Intent the
 * activity starts.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.garlevio.pooh3.jogrecorder2.AppDriver;
import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.ui.record.RecordTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    /**
     * 07:00 on 5 Dec 2026 in the JVM's default time zone; the expected share text depends on that
     * zone being the one the app formats with.
     */
    private static final long START = RecordTest.at(2026, 12, 5, 7);

    /**
     * Relies on getMapAsync running its callback before it returns; if it were deferred, this
     * would return null and the caller's assertions would fail with a NullPointerException.
     */
    private static GoogleMap map(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static void assertRoute(GoogleMap map) {
        // RecordTest.run stores 5 points 500 m apart, so the first 1 km lap ends at index 2 and
        // the second at index 4; only the second gets a marker here, after the start and goal
        // markers.
        assertEquals(3, map.getMarkers().size());   // start, goal, lap 2
        assertEquals(R.drawable.s, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.g, map.getMarkers().get(1).getIcon().getResourceId());
        assertEquals(R.drawable.lap01, map.getMarkers().get(2).getIcon().getResourceId());
        // Index 4 of the run is at 35.68 + 4 × 0.0045 = 35.698, the same point as the goal.
        assertEquals(35.68 + 4 * 0.0045, map.getMarkers().get(2).getPosition().latitude, 1e-9);
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        // The camera is fitted to the route: the run only heads north from 35.68, so its southern
        // and northern edges are the first and last points.
        LatLngBounds bounds = map.getCameraBounds();
        assertEquals(35.68, bounds.southwest.latitude, 1e-9);
        assertEquals(35.68 + 4 * 0.0045, bounds.northeast.latitude, 1e-9);
    }

    private static String sharedText(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        AppDriver.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real send Intent in EXTRA_INTENT, and the text is read from that
        // inner Intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The run of START is the newest, with an older one the day before. */
    private static MainActivity startWithTwoRuns() {
        // 86,400,000 ms is one day, so the older run starts on 4 Dec at the same hour and the two
        // runs fall in the same month.
        RecordTest.run(START - 86_400_000L);
        RecordTest.run(START);
        return AppDriver.start();
    }

    @Test
    public void runMapFromTheDetailShowsTheRouteAndSharesIt() {
        MainActivity activity = startWithTwoRuns();
        AppDriver.click(activity, R.id.navigation_record);
        ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.recyclerViewHistory))
                .getChildAt(0).performClick();
        AppDriver.idle();
        // The first click opened the month's row, which lists its runs; clickRow then taps the run
        // of START rather than relying on list order.
        RecordTest.clickRow(activity, START);
        shadowOf(activity).clickMenuItem(R.id.menu_map);
        AppDriver.idle();

        assertRoute(map(activity));
        assertTrue(sharedText(activity).startsWith("Run 2026/12/05 07:00 – 07:10, 2.00 km"));
    }

    @Test
    public void mapTabShowsTheLastRunWithMyLocation() {
        MainActivity activity = startWithTwoRuns();
        AppDriver.click(activity, R.id.navigation_map);
        GoogleMap map = map(activity);
        // Only the map tab is checked for the my-location layer; the route shown there is the
        // newest run, START.
        assertTrue(map.isMyLocationEnabled());
        assertRoute(map);
        assertTrue(sharedText(activity).startsWith("Run 2026/12/05 07:00 – 07:10"));
    }

    @Test
    public void withoutARouteTheMapCentresOnTheFallbackPoint() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(activity, R.id.navigation_map);
        GoogleMap map = map(activity);
        assertTrue(map.getMarkers().isEmpty());
        // With no route there are no bounds to fit, so the camera is moved to a fixed target
        // instead.
        assertNull(map.getCameraBounds());
        assertEquals(35.6804, map.getCameraTarget().latitude, 1e-9);
        assertEquals(139.7690, map.getCameraTarget().longitude, 1e-9);
    }
}

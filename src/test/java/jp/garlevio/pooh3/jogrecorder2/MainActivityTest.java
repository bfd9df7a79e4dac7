/*
 * Checks a cold start of the app. The jog screen is shown with the title "Jog", GpsService is in
 * the foreground, and the Gps singleton listens to the GPS provider. The test then taps every
 * bottom tab in turn. After each tap it checks that the navigation destination changed to that tab
 * and that a view belonging to that screen is shown.
 */
package jp.garlevio.pooh3.jogrecorder2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.garlevio.pooh3.jogrecorder2.map.Gps;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsJogScreenStartsGpsAndOpensEveryTab() {
        // Has to be set before start, because MainActivity loads the settings in onCreate.
        AppDriver.setting(R.string.pref_key_camera_enabled, true);
        MainActivity activity = AppDriver.start();

        assertTrue(activity.findViewById(R.id.chronometer).isShown());
        assertTrue(activity.findViewById(R.id.textViewDistance).isShown());
        assertTrue(activity.findViewById(R.id.imageButtonStartStop).isShown());
        assertTrue(activity.findViewById(R.id.nav_view).isShown());
        assertEquals("Jog", activity.getSupportActionBar().getTitle().toString());

        // GpsService runs in the foreground and Gps listens to the GPS provider.
        assertNotNull(shadowOf(AppDriver.service.get()).getLastForegroundNotification());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The Gps singleton itself is the registered LocationListener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
                .contains(Gps.getInstance()));

        // Pairs of a tab's menu id and a view shown only on its screen. Jog comes last, so the jog
        // screen is also reached by navigation from another tab.
        int[][] tabs = {
                {R.id.navigation_record, R.id.recyclerViewHistory},
                {R.id.navigation_map, R.id.mapView},
                {R.id.navigation_shop, R.id.webViewShop},
                {R.id.navigation_camera, R.id.surfaceView},
                {R.id.navigation_jog, R.id.chronometer},
        };
        for (int[] tab : tabs) {
            AppDriver.click(activity, tab[0]);
            // NavigationUI matches each menu item to the destination with the same id, so the
            // tab's id is the expected destination.
            assertEquals(tab[0], Navigation.findNavController(activity, R.id.nav_host_fragment)
                    .getCurrentDestination().getId());
            assertTrue(activity.findViewById(tab[1]).isShown());
        }
    }
}

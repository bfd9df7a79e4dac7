/*
 * Test helper that brings the app up under Robolectric as a user would. start first resets static
 * state that an earlier test in the same JVM may have left in the Gps singleton and in
 * FileProvider's path cache. It then grants every permission MainActivity asks for and runs the
 * activity through its full startup. Last, it runs the services the activity started, because
 * Robolectric only records them. setting must be called before start, since MainActivity loads its
 * config in onCreate. idle drains the main looper so that posted work has finished before a test
 * asserts anything.
 */
package jp.garlevio.pooh3.jogrecorder2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import jp.garlevio.pooh3.jogrecorder2.map.Gps;
import jp.garlevio.pooh3.jogrecorder2.map.GpsService;

/** Starts the app as a user does: permissions granted, launcher activity, its started service. */
public final class AppDriver {
    /**
     * Controller of the GpsService built by runStartedServices. Tests read it, for example, to
     * check the service's foreground notification.
     */
    public static ServiceController<GpsService> service;

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a setting before the app reads it. */
    public static void setting(int keyId, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(app()).edit();
        String key = app().getString(keyId);
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Every non-boolean value is stored as a string; a lap distance of 10 becomes "10".
            editor.putString(key, String.valueOf(value));
        }
        // commit writes synchronously, so the value is in place before the activity reads it.
        editor.commit();
    }

    public static MainActivity start() {
        // Static state outlives a test in the same JVM; a new process would start afresh.
        Gps gps = Gps.getInstance();
        gps.clearLogging();
        gps.setDtTotal(0);
        gps.setDtActivityPause(0);
        try {
            // Empties the fix window of the Gps singleton and sets lbBefore to null, so a test's
            // first fixes are not averaged with fixes from a previous test.
            Field window = Gps.class.getDeclaredField("locationBeans");
            window.setAccessible(true);
            ((List<?>) window.get(gps)).clear();
            Field before = Gps.class.getDeclaredField("lbBefore");
            before.setAccessible(true);
            before.set(gps, null);
            // FileProvider caches the files folder of the first test that shares.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of letting it run on stale state.
            throw new AssertionError(e);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, and makes it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission request, answered by the grants above.
        shadowOf(activity).getNextStartedActivity();
        // Runs the GpsService that onCreate started; without this step, no foreground notification
        // or location listener would exist.
        runStartedServices();
        return activity;
    }

    /** Robolectric records started services without running them; this runs them. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Builds a new controller when there is none, or when the one kept belongs to an
            // earlier test's Application.
            if (service == null || service.get().getApplication() != app()) {
                service = Robolectric.buildService(GpsService.class, intent).create();
            }
            // Delivers one start command with flags 0 and start id 1 for each recorded start
            // intent. Both starts from MainActivity reach the same service instance.
            service.startCommand(0, 1);
        }
        // Lets work posted during the start commands run before the caller continues.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }
}

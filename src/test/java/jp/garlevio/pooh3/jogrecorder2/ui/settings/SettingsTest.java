/*
 * Checks the settings screen and the Config it feeds. The tests flip preferences through the
 * fragment, pick a lap sound with the app's file dialog and MediaPlayer shadow, and reload Config
 * from stored strings to probe its ranges. openSettings reaches the settings fragment through the
 * navigation host's child fragment manager, and the effects are then checked on
 * MainActivity.config and on the jog screen's views.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import jp.garlevio.pooh3.jogrecorder2.AppDriver;
import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.util.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    /**
     * The settings fragment is the navigation host's primary navigation fragment, not a fragment
     * of the activity's own fragment manager.
     */
    private SettingsFragment openSettings() {
        activity = AppDriver.start();
        shadowOf(activity).clickMenuItem(R.id.menu_preference);
        AppDriver.idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (SettingsFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private Preference preference(SettingsFragment settings, int keyId) {
        return settings.findPreference(activity.getString(keyId));
    }

    private static String stored(int keyId) {
        // Reads the raw stored string, or null when nothing has been stored under the key.
        return PreferenceManager.getDefaultSharedPreferences(AppDriver.app())
                .getString(AppDriver.app().getString(keyId), null);
    }

    @Test
    public void changedSettingsTakeEffectBackOnTheJogScreen() {
        SettingsFragment settings = openSettings();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // Each click toggles a two-state preference once; the checks after navigating back show
        // the state each one ends in.
        preference(settings, R.string.pref_key_calorie_mode).performClick();
        preference(settings, R.string.pref_key_keep_screen).performClick();
        preference(settings, R.string.pref_key_camera_enabled).performClick();

        // Lap distance takes decimals only.
        preference(settings, R.string.pref_key_distance_of_lap).performClick();
        AppDriver.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(android.R.id.edit);
        // The field accepts digits with a decimal point, and no sign.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, edit.getInputType());
        edit.setText("400");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // Navigating up returns to the jog screen, where the stored settings have been applied to
        // MainActivity.config and to the views checked below.
        activity.onSupportNavigateUp();
        AppDriver.idle();
        assertTrue(MainActivity.config.isCalorieMode());
        assertEquals(400, MainActivity.config.getDistanceOfLap(), 0);
        // With a lap distance other than 1000 m the lap time format ends in /lap, while the 1000 m
        // default ends in /km, as the last test shows.
        assertEquals("mm:ss'/lap'", MainActivity.config.getLapTimeFormat());
        assertTrue(((TextView) activity.findViewById(R.id.textViewSpeed)).getText().toString().endsWith("kcal"));
        // After its toggle the keep-screen-on flag is clear on the activity's window.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(activity.findViewById(R.id.navigation_camera).isEnabled());
    }

    @Test
    public void lapSoundChooserStoresPlaysAndResetsTheFile() throws Exception {
        SettingsFragment settings = openSettings();
        File sound = new File(AppDriver.app().getFilesDir(), "lap.mp3");
        // An empty file is enough, since the player shadow is told its length below and nothing is
        // decoded.
        sound.createNewFile();
        Preference preference = preference(settings, R.string.pref_key_sound_of_each_lap_media_file);

        preference.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditTextDirPath)).setText(sound.getParent());
        // Go lists the typed folder; the loop then selects lap.mp3 by name.
        dialog.findViewById(R.id.ButtonGo).performClick();
        ListView files = dialog.findViewById(R.id.ListViewDirFile);
        for (int i = 0; i < files.getCount(); i++) {
            if (((File) files.getItemAtPosition(i)).getName().equals("lap.mp3")) {
                files.performItemClick(null, i, 0);
            }
        }
        // ShadowMediaPlayer has no media info for the file yet, so a player cannot start on it.
        dialog.findViewById(R.id.buttonPlay).performClick();   // not playable yet: nothing plays
        // Registers the file as 60,000 ms long, and the create listener captures the shadow of the
        // next player the dialog makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppDriver.app(), Uri.parse(sound.getPath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        dialog.findViewById(R.id.buttonPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        // OK stores the chosen path under the preference key and shows it as the summary.
        assertEquals(sound.getPath(), stored(R.string.pref_key_sound_of_each_lap_media_file));
        assertEquals(sound.getPath(), preference.getSummary().toString());

        preference.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonInialize).performClick();
        // The initialize button stores an empty string rather than removing the key, since
        // stored() would return null for a missing key.
        assertEquals("", stored(R.string.pref_key_sound_of_each_lap_media_file));
    }

    @Test
    public void loadFallsBackToDefaultsOutsideTheRangesAndForBadNumbers() {
        activity = AppDriver.start();
        Config config = MainActivity.config;
        // Each row holds lap distance and body weight as stored strings, then the values load()
        // must produce. In these cases lap distance 10 and 1,000,000 are kept while 9.9 and
        // 1,000,001 fall back to 1000. Body weight 10.5 and 999.5 are kept while 10 and 1000 fall
        // back to 60. Text that is not a number falls back to both defaults.
        Object[][] cases = {
                // lap distance, body weight, expected lap distance, expected body weight
                {"10", "10.5", 10.0, 10.5},
                {"1000000", "999.5", 1_000_000.0, 999.5},
                {"9.9", "10", 1000.0, 60.0},
                {"1000001", "1000", 1000.0, 60.0},
                {"ten", "heavy", 1000.0, 60.0},
        };
        for (Object[] c : cases) {
            AppDriver.setting(R.string.pref_key_distance_of_lap, c[0]);
            AppDriver.setting(R.string.pref_key_body_weight, c[1]);
            config.load(activity);
            assertEquals((double) c[2], config.getDistanceOfLap(), 0);
            assertEquals((double) c[3], config.getBodyWeight(), 0);
        }
        // The last case left the lap distance at 1000 m, so the format is the per-km one.
        assertEquals("mm:ss'/km'", config.getLapTimeFormat());
        // The acceleration thresholds were never stored, so these are the values load() gives by
        // default.
        assertEquals(11, config.getAutoRecordAcceleStop(), 0);
        assertEquals(13, config.getAutoRecordAcceleStart(), 0);
    }
}

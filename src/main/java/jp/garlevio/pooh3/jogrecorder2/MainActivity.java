/*
 * Hosts the bottom-navigation screens and keeps the GPS service running alongside them. onCreate
 * first loads the shared static config from stored settings, then wires the five tabs to the
 * navigation controller and asks for location, camera and storage access. It then lets the Gps
 * singleton resume a recording that was interrupted, and starts GpsService. The permission result
 * handler starts the service again, whatever was granted. onDestroy stops the service only when
 * the activity is really finishing and Gps is not logging, so a recording in progress outlives the
 * activity.
 */
package jp.garlevio.pooh3.jogrecorder2;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.garlevio.pooh3.jogrecorder2.map.Gps;
import jp.garlevio.pooh3.jogrecorder2.map.GpsService;
import jp.garlevio.pooh3.jogrecorder2.util.Config;

/**
 * 起動画面：下部ナビゲーションと各画面のホスト
 */
public class MainActivity extends AppCompatActivity {

    /** 設定値（各画面が参照する） */
    public static Config config = new Config();

    /**
     * Requested in one batch with request code 0; onRequestPermissionsResult checks neither the
     * code nor the grants.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private NavController navController;
    private AppBarConfiguration appBarConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs on every creation, so each new activity instance reloads the settings that all
        // screens read through this static field.
        config.load(this);

        navController = ((NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();
        // All five tab destinations are top-level, so none of them shows an Up arrow in the action
        // bar.
        appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_jog, R.id.navigation_record, R.id.navigation_map,
                R.id.navigation_shop, R.id.navigation_camera).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavigationUI.setupWithNavController(navView, navController);

        // Returns at once; the answer arrives later in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, PERMISSIONS, 0);

        // 記録中に終了していた場合は記録を再開する
        Gps.getInstance().recoverLogging(this);
        startService(new Intent(this, GpsService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 位置情報の許可後にGPSを開始し直す
        startService(new Intent(this, GpsService.class));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Falls back to the default Up handling when the navigation controller has nothing to go
        // back to.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    /**
     * isFinishing is false when the activity is destroyed only to be recreated, for example on
     * rotation, so the service keeps running then.
     */
    @Override
    protected void onDestroy() {
        // 記録中でなければGPSサービスも終了する
        if (isFinishing() && !Gps.getInstance().isLogging()) {
            stopService(new Intent(this, GpsService.class));
        }
        super.onDestroy();
    }
}

/*
 * Base fragment giving subclasses a root view field, helpers to hide or restore the system
 * navigation bar, and a toggle for the bottom navigation camera tab. Each helper reaches through
 * getActivity(), so it works only while the fragment is attached.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.common;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;

public class CommonFragment extends Fragment {
    protected transient View root;

    protected void hideSystemUI() {
        // Hides the navigation bar. Sticky immersive mode lets a swipe show it briefly, after
        // which it hides again without clearing the flag.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    protected void showSystemUI() {
        // Clears the hide flags while keeping the layout as if the bar were hidden, so content
        // does not shift when the bar reappears.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                0
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }

    protected void setCameraEnabled(boolean flag) {
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        // The camera tab is enabled only when flag is false and the config allows the camera.
        // Passing true always disables it.
        navView.findViewById(R.id.navigation_camera).setEnabled(!flag && MainActivity.config.isCameraEnabled());
    }
}

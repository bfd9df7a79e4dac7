/*
 * Shows the settings screen: it builds the preference list from the root_preferences XML resource
 * and adds bottom padding to the parent container before the standard preference view is created.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

import jp.garlevio.pooh3.jogrecorder2.R;

/**
 * 設定画面フラグメント。<br>
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * コンストラクタ。
     */
    public SettingsFragment() {

    }

    /*
     * (非 Javadoc)<br>
     *
     * @see #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 下部に余白を設定
        container.setPadding(0, 0, 0, 120);

        // The padding goes on the parent container, not on the list view this returns, so it
        // applies to everything the container holds.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The rootKey is passed through, so a non-null key shows only that preference subtree
        // instead of the whole resource.
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
}

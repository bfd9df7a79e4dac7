/*
 * Preference for choosing the media file played on each lap: its summary shows the stored path,
 * and a click opens MediaFileSelectDialog. The dialog's outcomes call onDialogResult, which
 * updates the summary and writes the path to the default shared preferences under the same key
 * init reads.
 */
package jp.garlevio.pooh3.jogrecorder2.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.preference.Preference;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.file.MediaFileSelectDialog;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * メディアファイル選択のプリファレンスカスタム
 */
public class MediaFileSelectPreference extends Preference {

    public MediaFileSelectPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public MediaFileSelectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MediaFileSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaFileSelectPreference(Context context) {
        super(context);
        init();
    }

    private void init() {
        Context ctx = getContext();

        // 選択されているファイルを summary に表示
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The summary is read only once, at construction; later changes show up only through
        // onDialogResult.
        String mediaFileName = preferences.getString(
                ctx.getString(R.string.pref_key_sound_of_each_lap_media_file),
                ctx.getString(R.string.pref_default_sound_of_each_lap_media_file));
        setSummary(mediaFileName);

        // クリック時のリスナーを追加
        setOnPreferenceClickListener(preference -> {

            MediaFileSelectDialog mediaFileSelectDialog = new MediaFileSelectDialog(MediaFileSelectPreference.this.getContext()) {
                @Override
                protected void onDialogResultOk(String path) {
                    MediaFileSelectPreference.this.onDialogResult(path);
                }

                @Override
                protected void onDialogResultInitialize() {
                    // Resetting stores an empty string, so summary and stored value become empty
                    // instead of falling back to the default resource value.
                    MediaFileSelectPreference.this.onDialogResult("");
                }

                // Cancelling leaves both summary and stored value untouched.
                @Override
                protected void onDialogResultCancel() {
                }
            };
            mediaFileSelectDialog.show();

            // Returning false reports the click as not handled, so Preference's own click handling
            // still runs after the dialog is shown.
            return false;
        });
    }

    /**
     * ダイアログでの結果反映処理
     * @param path 選択されたファイルパス
     */
    private void onDialogResult(String path) {
        Context ctx = getContext();

        // summary の表示を更新
        setSummary(path);

        // 選択されたファイルをプリファレンスに保存
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString(ctx.getString(R.string.pref_key_sound_of_each_lap_media_file), path);
            // commit writes synchronously on the calling thread; an exception is only logged, and
            // the summary has already changed by then.
            editor.commit();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}

/*
 * Abstract file-picker dialog built on FileSelectDialog that starts at the external storage root,
 * lists mp3 and ogg files, and adds a preview Play button. Every button except Play stops any
 * preview first through stopMediaPlayer, then passes the outcome to one of three abstract hooks
 * that a subclass implements, and dismisses the dialog. The single MediaPlayer field is shared by
 * the Play handler and stopMediaPlayer, so each new preview stops the previous one before it
 * starts.
 */
package jp.garlevio.pooh3.jogrecorder2.file;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;
import jp.garlevio.pooh3.jogrecorder2.util.StrUtil;

/**
 * 音楽ファイル選択ダイアログ
 */
public abstract class MediaFileSelectDialog extends FileSelectDialog {
    private final transient Context context;
    /**
     * Current preview player; null until Play first creates one, and replaced on each later Play.
     */
    private MediaPlayer mp;

    /**
     * Resolved once when the class loads, so every dialog instance browses the same root.
     */
    private static final String DIRPATH = Environment.getExternalStorageDirectory().getPath();
    private static final String[] EXTENSIONS = {"mp3", "ogg"};

    /**
     * @param context コンテキスト
     */
    public MediaFileSelectDialog(Context context) {
        super(context, DIRPATH, null, EXTENSIONS, R.layout.mediafileselect);
        this.context = context;

        // 念のため保存先ディレクトリを作成しておく
        File f = new File(DIRPATH);
        // A failed mkdirs is only logged; the dialog is still built and shown.
        if (!f.exists()) {
            if (!f.mkdirs()) {
                LogUtil.e("mkdirs() failure.");
            }
        }
    }

    /**
     * ダイアログ表示
     */
    @Override
    public View show() {
        // The buttons are looked up in the view returned by super.show(), so the listeners can
        // only be attached after that call.
        View v = super.show();

        // リスナ追加
        v.findViewById(R.id.buttonInialize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMediaPlayer();
                onDialogResultInitialize();

                getDialog().dismiss();
            }
        });
        v.findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping first keeps an earlier preview from playing on under the new one. It
                // also runs when the selected path turns out to be empty.
                stopMediaPlayer();
                String filePath = getSelectedFilePath();
                if (StrUtil.isNullOrEmpty(filePath)) {
                    return;
                }
                mp = MediaPlayer.create(context, Uri.parse(filePath));
                // A file that can't be played gives no player, and nothing plays.
                if (mp == null) {
                    return;
                }
                try {
                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On completion the player is released, but mp keeps the reference. A later
                // stopMediaPlayer call then goes through its catch.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
        });
        v.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOk();
                getDialog().dismiss();
            }
        });
        v.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCancel();
                getDialog().dismiss();
            }
        });

        return v;
    }

    /**
     * OK ボタンクリック時の処理
     */
    @Override
    protected void onClickOk() {
        stopMediaPlayer();
        File f = super.getSelectedFile();
        // A missing file shows msg_file_not_found and is reported through the cancel hook, and the
        // OK listener still dismisses the dialog afterwards.
        if (f.exists()) {
            onDialogResultOk(f.getPath());
        } else {
            LogUtil.showMsg(context, context.getString(R.string.msg_file_not_found));
            onDialogResultCancel();
        }
    }

    /**
     * キャンセルボタンクリック時の処理
     */
    @Override
    protected void onClickCancel() {
        stopMediaPlayer();
        onDialogResultCancel();
    }

    /**
     * @param filePath ファイルパス
     */
    protected abstract void onDialogResultOk(String filePath);

    protected abstract void onDialogResultInitialize();

    protected abstract void onDialogResultCancel();

    /**
     * Exceptions are logged and swallowed, so the button handlers always go on to their result
     * hook and dismissal.
     */
    private void stopMediaPlayer() {
        if (mp != null) {
            try {
                mp.stop();
                mp.release();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}

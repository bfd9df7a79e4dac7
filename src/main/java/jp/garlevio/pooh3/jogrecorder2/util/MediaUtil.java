/*
 * Plays the lap sound chosen in preferences through one static MediaPlayer, using the bundled raw
 * sound when no file is set or when playing the chosen file fails. Each play first stops and
 * releases any earlier player, then creates and starts a new one, and a completion listener
 * releases the player when it finishes.
 */
package jp.garlevio.pooh3.jogrecorder2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import jp.garlevio.pooh3.jogrecorder2.R;

/**
 * サウンドユーティリティクラス
 *
 */
public class MediaUtil {

	private static MediaPlayer mp = null;

	private MediaUtil() {
	}

    /**
     * 音声を再生する。
     */
	public static void play(Context context) {
		SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(context);
        String sound = pref.getString(
        		context.getString(R.string.pref_key_sound_of_each_lap_media_file),
        		context.getString(R.string.pref_default_sound_of_each_lap_media_file));
        try {
        	stopMediaPlayer();
            // A missing or empty preference uses the bundled sound; otherwise the stored text is
            // parsed as a Uri.
            if (StrUtil.isNullOrEmpty(sound)) {
                mp = MediaPlayer.create(context, R.raw.sound);
            } else {
                mp = MediaPlayer.create(context, Uri.parse(sound));
            }
        	mp.start();
        } catch(Exception e) {
            LogUtil.e(e);
            try {
                mp = MediaPlayer.create(context, R.raw.sound);
                mp.start();
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
        }

        mp.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
	}

    /**
     * サウンド再生インスタンスをリリースします。
     */
	private static void stopMediaPlayer() {
		if (mp != null) {
	    	try{
	    		mp.stop();
	    		mp.release();
	    	} catch(Exception e){
                LogUtil.e(e);
	    	}
	    }
	}
}

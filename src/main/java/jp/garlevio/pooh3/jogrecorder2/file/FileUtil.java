/*
 * Asks the Android media scanner to index one file path so that it is added to the system media
 * store; the completion callback ignores its result.
 */
package jp.garlevio.pooh3.jogrecorder2.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * ファイル関連ユーティリティ
 *
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 指定ファイルをファイルスキャン対象とする
     *
     * @param ctx  アクティビティ・コンテキスト
     * @param path ファイルパス
     */
    public static void scanFile(Context ctx, String path) {
        // Passing null for the MIME types lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(
                ctx,
                new String[]{path},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    // The scanned path and resulting Uri are not used.
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }
}

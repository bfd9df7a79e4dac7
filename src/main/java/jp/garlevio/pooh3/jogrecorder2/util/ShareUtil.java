/*
 * Captures a view into a bitmap, writes it as a JPEG in app storage and opens a share chooser with
 * a subject and a message. The first shareCapture builds that text from the run's times and
 * distance; the second copies pixels asynchronously with PixelCopy and calls share only when the
 * copy succeeds. share saves the file and starts the chooser through a FileProvider URI. Callbacks
 * arrive on a Handler created when the class is initialized.
 */
package jp.garlevio.pooh3.jogrecorder2.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;

public class ShareUtil {

    /**
     * A startTime of 0 means there is no run to report: the subject is the current time in the
     * file-name pattern and only the tag message is sent; otherwise the message carries start,
     * goal, distance, total time and average lap time.
     */
    public static void shareCapture(final Activity activity, View view, long startTime, long goalTime, long totalTime, double distance, int quality) {
        // メッセージを作成
        String subject;
        String text;
        if (startTime == 0) {
            subject = StrUtil.formatDateTime(System.currentTimeMillis(), activity.getString(R.string.fmt_datetime_filename));
            text = activity.getString(R.string.msg_share_tagonly);
        } else {
            String starttime = StrUtil.formatDateTime(startTime, activity.getString(R.string.fmt_starttime));
            String goaltime = StrUtil.formatDateTime(goalTime, activity.getString(R.string.fmt_goaltime));
            // Shown in thousands, e.g. 5000 becomes 5.0 before fmt_distance formats it.
            double dbDistance = distance / 1000;
            String distanceStr = activity.getString(R.string.fmt_distance, dbDistance);
            // Formatted as a duration in GMT so that no zone offset is added, e.g. 1,800,000 ms
            // reads as thirty minutes.
            String totaltime = StrUtil.formatDateTime(totalTime,
                    Const.TIMEZONE_GMT, activity.getString(R.string.fmt_lap_totaltime));
            // Total time divided by the number of laps. For example, 1,800,000 ms over 5000 with
            // 1000 per lap gives 5 laps and 360,000 ms. No distance gives 0. Formatted in GMT like
            // the total time.
            long laptime = distance > 0 ? (long) (totalTime / (distance / MainActivity.config.getDistanceOfLap())) : 0;
            String laptimeStr = StrUtil.formatDateTime(laptime,
                    Const.TIMEZONE_GMT, MainActivity.config.getLapTimeFormat());
            subject = StrUtil.formatDateTime(startTime, activity.getString(R.string.fmt_datetime_filename));
            text = String.format(activity.getString(R.string.msg_share), starttime, goaltime, distanceStr, totaltime, laptimeStr);
        }
        shareCapture(activity, view, subject, text, quality);
    }

    /**
     * Bound to the Looper of the thread that first initializes the class; the no-argument Handler
     * constructor throws if that thread has none.
     */
    private static Handler handler = new Handler();
    public static void shareCapture(final Activity activity, final View view, final String subject, final String text, final int quality) {
        // Bitmap作成
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The request is asynchronous: this method returns at once and share runs later only on
        // success; an IllegalArgumentException from the request ends it with nothing shared or
        // logged.
        try {
            // A SurfaceView is copied from its own surface; any other view is cut from the window
            // by its position, e.g. a 400x300 view at (20, 100) copies Rect(20, 100, 420, 400).
            if (view instanceof SurfaceView) {
                PixelCopy.request((SurfaceView)view, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {

                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        if (copyResult == PixelCopy.SUCCESS) {
                            share(activity, view, subject, text, bitmap, quality);
                        }
                    }

                }, handler);
            } else {
                Window window = activity.getWindow();
                PixelCopy.request(window, new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {

                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        if (copyResult == PixelCopy.SUCCESS) {
                            share(activity, view, subject, text, bitmap, quality);
                        }
                    }

                }, handler);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    private static void share(Activity activity, View view, String subject, String text, Bitmap bitmap, int quality) {
        // 一時保存
        File dir = new File(view.getContext().getFilesDir(), "images");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream output = new FileOutputStream(file.getAbsolutePath())) {
            // quality is the JPEG quality passed to compress, which accepts values from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        } catch (IOException e) {
            // Nothing is shared without the image.
            e.printStackTrace();
            return;
        }

        // 一時保存した画像を共有
        Uri uri = FileProvider.getUriForFile(view.getContext(), "jp.garlevio.pooh3.jogrecorder2.fileprovider", file);
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        builder.setSubject(subject).setText(text).setStream(uri).setType("image/jpeg");
        builder.createChooserIntent();
        builder.startChooser();
    }

    private static Bitmap rotate(Bitmap source, float angle) {
        int width = source.getWidth();
        int height = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(height/2, width/2);
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, height, width, matrix, true);
    }
}

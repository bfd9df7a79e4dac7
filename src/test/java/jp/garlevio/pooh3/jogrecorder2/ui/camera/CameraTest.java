/*
 * Tests the camera tab: preview sizing, opening the camera, the shared text, and three ways the
 * camera stays closed. openCameraTab records a run that started a given number of hours ago, turns
 * the camera setting on, and registers camera "0" with two JPEG output sizes. It then starts the
 * app and opens the tab. createSurface calls the preview's SurfaceHolder callbacks by hand and
 * then idles, so that the camera open and session callbacks run. The camera state is read from
 * private fields of CameraSurfaceView by reflection. Shared text is taken from the intent inside
 * the share chooser.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.AppDriver;
import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.custom.CameraSurfaceView;
import jp.garlevio.pooh3.jogrecorder2.ui.record.RecordTest;

/**
 * The class-level shadow applies to every test; the last test adds UnreachableCameraManager on top
 * of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.CameraDeviceTakingNullHandler.class)
public class CameraTest {
    /** Android takes a null handler as this thread's looper; Robolectric's camera device needs one. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDeviceTakingNullHandler extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // createSurface calls this on the main thread, so the substituted handler posts to the
            // main looper, and AppDriver.idle delivers the session callbacks.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A camera service that can't be reached. */
    @Implements(CameraManager.class)
    public static class UnreachableCameraManager extends ShadowCameraManager {
        @Implementation
        @Override
        protected String[] getCameraIdList() throws CameraAccessException {
            // Every attempt to list cameras fails, as if the camera service had disconnected.
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
        }
    }

    /** The internal format behind ImageFormat.JPEG. */
    private static final int BLOB = 0x21;

    private MainActivity activity;
    private CameraSurfaceView preview;

    /** A run that started hoursAgo before now, and the camera tab opened with a camera. */
    private void openCameraTab(int hoursAgo) {
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        // Puts the run's start hoursAgo hours back: 1 gives now − 3,600,000 ms and 4 gives now −
        // 14,400,000 ms.
        RecordTest.run(ShadowSystem.currentTimeMillis() - hoursAgo * 3_600_000L);
        // Must precede AppDriver.start, which loads the settings.
        AppDriver.setting(R.string.pref_key_camera_enabled, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The two sizes the preview can take its shape from: 640x480 and 1920x1080.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(BLOB, new Size(640, 480))
                        .addOutputSize(BLOB, new Size(1920, 1080)).build());
        CameraManager manager = (CameraManager) AppDriver.app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
        activity = AppDriver.start();
        AppDriver.click(activity, R.id.navigation_camera);
        preview = activity.findViewById(R.id.surfaceView);
    }

    private void createSurface() {
        createSurface(false);
    }

    /** Creates the surface, and with destroyAtOnce destroys it again before the camera opens. */
    private void createSurface(boolean destroyAtOnce) {
        // The holder whose callbacks the preview registered; the tests call them instead of a real
        // surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // With destroyAtOnce, each callback is destroyed right after creation, before idle
            // lets the camera opening run.
            callback.surfaceCreated(holder);
            if (destroyAtOnce) {
                callback.surfaceDestroyed(holder);
            }
        }
        // Runs the posted camera-open and capture-session callbacks.
        AppDriver.idle();
    }

    /**
     * Throws NoSuchFieldException when no field of CameraSurfaceView has this name.
     */
    private Object field(String name) throws ReflectiveOperationException {
        Field field = CameraSurfaceView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(preview);
    }

    private String sharedText() {
        // The share is started through a chooser; the actual send intent is its EXTRA_INTENT. No
        // started activity gives null here and a NullPointerException below.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void previewOpensTheCameraAndATouchSharesTheRecentRun() throws Exception {
        openCameraTab(1);
        // Read before the surface exists; the preview's height is changed only once the camera
        // opens.
        int width = preview.getWidth();
        createSurface();
        assertNotNull(field("camera"));
        assertNotNull(field("captureSession"));   // the repeating preview request is set on it
        // Portrait, with a shape nearer 640x480 than 1920x1080: the height follows 640x480 at the
        // view's width.
        assertTrue(Math.abs((float) preview.getHeight() / width - 640f / 480) < Math.abs((float) preview.getHeight() / width - 1920f / 1080));
        // Height is 640 × width / 480, a 4:3 shape standing up. For example, a width of 480 gives
        // 640, and a width of 1080 gives 1440.
        assertEquals((int) (640 * ((float) width / 480)), preview.getLayoutParams().height);

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10), with the same down time and event time, is enough to
        // trigger the share.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppDriver.idle();
        String text = sharedText();
        // A run one hour old gives the full text, beginning "Run " and including its distance of
        // 2.00 km.
        assertTrue(text, text.startsWith("Run ") && text.contains("2.00 km"));
    }

    @Test
    public void aRunOverThreeHoursOldSharesOnlyTheTagAndNoPermissionKeepsTheCameraClosed() throws Exception {
        // Four hours is past the three-hour limit, so only the tag is shared.
        openCameraTab(4);
        // Denied after start but before the surface exists, so the camera open attempt sees the
        // denial.
        shadowOf(AppDriver.app()).denyPermissions(Manifest.permission.CAMERA);
        int height = preview.getLayoutParams().height;
        createSurface();
        assertNull(field("camera"));
        // An unchanged height shows the preview was never resized for a camera.
        assertEquals(height, preview.getLayoutParams().height);

        // Shares through the menu item instead of touching the preview.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        AppDriver.idle();
        assertEquals("#JogRecorder", sharedText());
    }

    @Test
    public void aSurfaceGoneBeforeTheCameraOpensLeavesNoCameraOpen() throws Exception {
        openCameraTab(1);
        // Tests the surface being destroyed between creation and the camera opening.
        createSurface(true);
        assertNull(field("camera"));
        assertNull(field("captureSession"));
    }

    @Test
    @Config(shadows = UnreachableCameraManager.class)
    public void anUnreachableCameraLeavesThePreviewClosed() throws Exception {
        openCameraTab(1);
        int height = preview.getLayoutParams().height;
        createSurface();
        assertNull(field("camera"));
        assertEquals(height, preview.getLayoutParams().height);
    }
}

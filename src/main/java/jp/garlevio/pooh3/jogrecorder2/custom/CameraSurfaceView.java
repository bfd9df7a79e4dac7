/*
 * Shows a live camera2 preview in a SurfaceView and resizes the view to match one of the camera's
 * output sizes. Surface creation drives everything: surfaceCreated stores the holder and calls
 * init, which opens the first listed camera and sizes the layout. When the device opens,
 * stateCallback stores it and createCameraPreviewSession starts a repeating preview request on the
 * holder's surface. The holder and camera fields are shared by these callbacks, and
 * surfaceDestroyed, an error or a disconnect closes the camera and clears its field.
 */
package jp.garlevio.pooh3.jogrecorder2.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * Camera2 プレビュー表示クラス
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /** ハンドラ */
    private Handler handler = new Handler();

    /** コンテキスト */
    private final Context mContext;
    /** ホルダ */
    private SurfaceHolder holder;
    /** カメラオブジェクト */
    private CameraDevice camera;
    /** プレビューリクエスト */
    private CaptureRequest previewRequest;
    /** プレビューリクエストビルダ */
    private CaptureRequest.Builder previewRequestBuilder;
    /** カメラセッション */
    private CameraCaptureSession captureSession = null;
    /** ストリーム設定 */
    private StreamConfigurationMap configs;

    /** ステートコールバック */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        // The device is stored before the session is built, because createCameraPreviewSession
        // reads the camera field. A device that opens after its surface is gone is closed.
        @Override
        public void onOpened(CameraDevice camera) {
            if (holder == null) {
                camera.close();
                return;
            }
            CameraSurfaceView.this.camera = camera;
            createCameraPreviewSession();
        }

        // A disconnected device is closed and forgotten; only init, run from surfaceCreated, opens
        // a device again.
        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            CameraSurfaceView.this.camera = null;
        }

        // Errors are handled like a disconnect; the error code is not inspected.
        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            CameraSurfaceView.this.camera = null;
        }
    };

    /** コンストラクタ */
    public CameraSurfaceView(Context context) {
        super(context);

        this.mContext = context;
        // Registering the view as its own holder callback is what starts the camera once the
        // surface exists.
        getHolder().addCallback(this);
    }

    /** コンストラクタ */
    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored before init, which resizes it, and before onOpened, which closes
        // the device when the holder is null.
        this.holder = holder;
        init();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 今回は処理無し
    }

    /**
     * Releases the device when the surface goes away, and forgets the holder so that a device still
     * opening is closed. The next surfaceCreated reopens it through init.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cameraを閉じておく
        if (camera != null) {
            camera.close();
        }
        camera = null;
        this.holder = null;
    }

    /**
     * 初期化
     */
    private void init() {
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // カメラID
            String cameraId = manager.getCameraIdList()[0];

            // パーミッションチェック
            if (ActivityCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Without the CAMERA permission the view neither opens a device nor changes size;
                // nothing requests the permission here.
                return;
            }

            // カメラオープン
            manager.openCamera(cameraId, stateCallback, handler);

            // サイズ調整のための設定
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // openCamera returns at once and the device arrives later through stateCallback on
            // handler, so the sizing below runs before the device is open; it needs only the
            // stream configuration map.
            configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        } catch (CameraAccessException e) {
            // Without camera access the view keeps its layout size, as without permission.
            LogUtil.e(e);
            return;
        }

        // The view's pixel size sets the target ratio height/width, e.g. a 1080x1920 portrait view
        // gives 1.778.
        int width = getWidth();
        int height = getHeight();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // 指定されたImageFormatでサポートされているプレビューサイズを取得
        List<Size> previewSizes = Arrays.asList(configs.getOutputSizes(ImageFormat.JPEG));

        // 小さい順にソート
        previewSizes.sort((l, r) -> l.getWidth() - r.getWidth());

        // プレビュー縦横比
        float previewRatio = (float)height / (float)width;

        // プレビューサイズ
        int previewW = 0;
        int previewH = 0;

        // 縦横比の差異
        float diff = 99F;

        // Sizes are walked from narrowest to widest, and a size replaces the pick when its width
        // is larger and its width/height ratio is no further from the target than the best so far;
        // diff starting at 99 admits the first size. For a 1080x1920 view, 640x480 gives 1.333
        // (diff 0.444), then 1280x720 and 1920x1080 both give 1.778, so 1920x1080 wins.
        for (Size previewSize : previewSizes) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                if (previewW < previewSize.getWidth() && Math.abs((float)previewSize.getWidth()/(float)previewSize.getHeight()-previewRatio) <= diff) {
                    previewW = previewSize.getWidth();
                    previewH = previewSize.getHeight();
                    diff = Math.abs((float)previewSize.getWidth()/(float)previewSize.getHeight()-previewRatio);
                }

            } else {

                // In landscape the size's sides are swapped before comparing: for a 1920x1080 view
                // (ratio 0.5625) the size 1920x1080 gives 1080/1920 = 0.5625 and sets previewW
                // 1080, previewH 1920.
                if (previewW < previewSize.getHeight() && Math.abs((float)previewSize.getHeight()/(float)previewSize.getWidth()-previewRatio) <= diff) {
                    previewW = previewSize.getHeight();
                    previewH = previewSize.getWidth();
                    diff = Math.abs((float)previewSize.getHeight()/(float)previewSize.getWidth()-previewRatio);
                }

            }
        }

        // One side of the view is kept and the other scaled to the chosen ratio: in portrait,
        // width 1080 with previewH 1080 gives scale 1 and a height of 1920.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            float scale = (float)width / (float)previewH;
            layoutParams.height = (int)(previewW * scale);
            holder.setFixedSize(layoutParams.height, layoutParams.width);
        } else {
            // In landscape the height stays: height 1080 with previewW 1080 gives scale 1, so the
            // width becomes previewH, 1920.
            float scale = (float)height / (float)previewW;
            layoutParams.width = (int)(previewH * scale);
            holder.setFixedSize(layoutParams.width, layoutParams.height);
        }

        setLayoutParams(layoutParams);
    }

    /**
     * カメラプレビューセッションを作成
     */
    private void createCameraPreviewSession() {
        try {
            // With a null handler the session callback runs on this thread's looper after this
            // method returns, so previewRequest below is already built when onConfigured uses it;
            // the session's only output is the surface the request targets.
            camera.createCaptureSession(Arrays.asList(holder.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // setRepeatingRequest streams frames to the surface until the session or
                    // device is closed.
                    captureSession = session;
                    try {

                        // カメラプレビューを表示
                        session.setRepeatingRequest(previewRequest, null, null);

                    } catch (CameraAccessException e) {
                        LogUtil.e(e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            }, null);

            // プレビューテンプレートを指定してRequestを作成し、プロパティを設定
            previewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(holder.getSurface());

            previewRequest = previewRequestBuilder.build();
        } catch (CameraAccessException e) {
            LogUtil.e(e);
        }
    }

}

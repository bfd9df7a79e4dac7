/*
 * Stand-in for Google Maps' MapView (the real one needs Google Play services and its tile
 * servers). A plain View: it hands its GoogleMap to getMapAsync callbacks once it has been created
 * and started, and draws the polylines and marker images fitted to the camera, on a plain
 * background.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    /** Span in degrees shown around a camera target that has no bounds. */
    private static final double DEFAULT_SPAN = 0.01;

    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean created;
    private boolean started;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliver();
    }

    public void onStart() {
        started = true;
        deliver();
    }

    /**
     * Empty here; in Google Maps these lifecycle calls are forwarded to the map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        created = false;
        pending.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    private void deliver() {
        if (created && started) {
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LatLngBounds bounds = map.getCameraBounds();
        LatLng target = map.getCameraTarget();
        if (target == null) {
            return;
        }
        // Plots latitude linearly, not in the Web Mercator projection Google Maps uses, and a
        // target without bounds gets a fixed 0.01-degree span instead of keeping the zoom.
        double south = target.latitude - DEFAULT_SPAN / 2;
        double west = target.longitude - DEFAULT_SPAN / 2;
        double latSpan = DEFAULT_SPAN;
        double lonSpan = DEFAULT_SPAN;
        if (bounds != null) {
            south = bounds.southwest.latitude;
            west = bounds.southwest.longitude;
            latSpan = Math.max(bounds.northeast.latitude - south, 1e-9);
            lonSpan = Math.max(bounds.northeast.longitude - west, 1e-9);
        }
        int pad = map.getCameraPadding();
        float width = getWidth() - 2f * pad;
        float height = getHeight() - 2f * pad;
        // One scale for both axes, so the route keeps its shape.
        double scale = Math.min(width / lonSpan, height / latSpan);
        float left = (float) (pad + (width - lonSpan * scale) / 2);
        float bottom = (float) (getHeight() - pad - (height - latSpan * scale) / 2);

        for (PolylineOptions line : map.getPolylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            LatLng before = null;
            for (LatLng point : line.getPoints()) {
                if (before != null) {
                    canvas.drawLine(
                            left + (float) ((before.longitude - west) * scale),
                            bottom - (float) ((before.latitude - south) * scale),
                            left + (float) ((point.longitude - west) * scale),
                            bottom - (float) ((point.latitude - south) * scale), paint);
                }
                before = point;
            }
        }
        for (MarkerOptions marker : map.getMarkers()) {
            // Google Maps draws its default marker when no icon is set; this stub draws nothing
            // for such a marker.
            if (marker.getIcon() == null) {
                continue;
            }
            float x = left + (float) ((marker.getPosition().longitude - west) * scale);
            float y = bottom - (float) ((marker.getPosition().latitude - south) * scale);
            android.graphics.Bitmap image = marker.getIcon().getBitmap();
            canvas.drawBitmap(image, x - image.getWidth() * marker.getAnchorU(),
                    y - image.getHeight() * marker.getAnchorV(), null);
        }
    }
}

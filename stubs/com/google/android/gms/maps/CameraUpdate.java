/*
 * Stand-in for Google Maps' CameraUpdate: the area the camera is to show.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds bounds;
    final LatLng target;
    final int padding;

    CameraUpdate(LatLngBounds bounds, LatLng target, int padding) {
        this.bounds = bounds;
        this.target = target;
        this.padding = padding;
    }
}

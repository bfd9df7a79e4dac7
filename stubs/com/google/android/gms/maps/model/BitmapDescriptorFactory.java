/*
 * Stand-in for Google Maps' BitmapDescriptorFactory: loads the drawable from the context given to
 * MapsInitializer.initialize.
 */
package com.google.android.gms.maps.model;

import android.graphics.BitmapFactory;

import com.google.android.gms.maps.MapsInitializer;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId,
                BitmapFactory.decodeResource(MapsInitializer.getContext().getResources(), resourceId));
    }
}

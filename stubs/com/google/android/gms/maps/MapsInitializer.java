/*
 * Stand-in for Google Maps' MapsInitializer (the real map needs Google Play services and its tile
 * servers, which cannot run here). It keeps the context that BitmapDescriptorFactory loads from.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static Context context;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        MapsInitializer.context = context.getApplicationContext();
        return 0;
    }

    public static Context getContext() {
        return context;
    }
}

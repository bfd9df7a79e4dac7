/*
 * Static helpers for the map and run-tracking screens: lap marker icons, an approximate distance
 * in meters between two coordinates, reverse geocoding to a Japanese address line, fitting the map
 * camera to bounds, and copying a LocationBean to and from Intent extras. getLocationBean and
 * setLocationBean mirror each other over the same Gps keys and value types, so a bean written by
 * one reads back through the other. The only shared state is the static adjustDist, which
 * getAdjustDist sets to 1 on first use; it never changes the distance returned.
 */
package jp.garlevio.pooh3.jogrecorder2.map;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.LocationBean;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

public final class MapUtil {
    private MapUtil() {
    }

    /**
     * Lap marker drawables in lap order; index n holds the icon for lap n, 101 entries covering 0
     * to 100.
     */
    private static final int[] resourceIdOfLapIcon = {
            R.drawable.lap00,
            R.drawable.lap01,
            R.drawable.lap02,
            R.drawable.lap03,
            R.drawable.lap04,
            R.drawable.lap05,
            R.drawable.lap06,
            R.drawable.lap07,
            R.drawable.lap08,
            R.drawable.lap09,
            R.drawable.lap10,
            R.drawable.lap11,
            R.drawable.lap12,
            R.drawable.lap13,
            R.drawable.lap14,
            R.drawable.lap15,
            R.drawable.lap16,
            R.drawable.lap17,
            R.drawable.lap18,
            R.drawable.lap19,
            R.drawable.lap20,
            R.drawable.lap21,
            R.drawable.lap22,
            R.drawable.lap23,
            R.drawable.lap24,
            R.drawable.lap25,
            R.drawable.lap26,
            R.drawable.lap27,
            R.drawable.lap28,
            R.drawable.lap29,
            R.drawable.lap30,
            R.drawable.lap31,
            R.drawable.lap32,
            R.drawable.lap33,
            R.drawable.lap34,
            R.drawable.lap35,
            R.drawable.lap36,
            R.drawable.lap37,
            R.drawable.lap38,
            R.drawable.lap39,
            R.drawable.lap40,
            R.drawable.lap41,
            R.drawable.lap42,
            R.drawable.lap43,
            R.drawable.lap44,
            R.drawable.lap45,
            R.drawable.lap46,
            R.drawable.lap47,
            R.drawable.lap48,
            R.drawable.lap49,
            R.drawable.lap50,
            R.drawable.lap51,
            R.drawable.lap52,
            R.drawable.lap53,
            R.drawable.lap54,
            R.drawable.lap55,
            R.drawable.lap56,
            R.drawable.lap57,
            R.drawable.lap58,
            R.drawable.lap59,
            R.drawable.lap60,
            R.drawable.lap61,
            R.drawable.lap62,
            R.drawable.lap63,
            R.drawable.lap64,
            R.drawable.lap65,
            R.drawable.lap66,
            R.drawable.lap67,
            R.drawable.lap68,
            R.drawable.lap69,
            R.drawable.lap70,
            R.drawable.lap71,
            R.drawable.lap72,
            R.drawable.lap73,
            R.drawable.lap74,
            R.drawable.lap75,
            R.drawable.lap76,
            R.drawable.lap77,
            R.drawable.lap78,
            R.drawable.lap79,
            R.drawable.lap80,
            R.drawable.lap81,
            R.drawable.lap82,
            R.drawable.lap83,
            R.drawable.lap84,
            R.drawable.lap85,
            R.drawable.lap86,
            R.drawable.lap87,
            R.drawable.lap88,
            R.drawable.lap89,
            R.drawable.lap90,
            R.drawable.lap91,
            R.drawable.lap92,
            R.drawable.lap93,
            R.drawable.lap94,
            R.drawable.lap95,
            R.drawable.lap96,
            R.drawable.lap97,
            R.drawable.lap98,
            R.drawable.lap99,
            R.drawable.lap100
    };

    public static final int MAX_ZOOM = 21;

    /**
     * Any lapNum of 101 or more falls back to the index 0 icon, so runs with more laps than icons
     * still get a marker.
     */
    public static BitmapDescriptor getLapIcon(int lapNum) {
        if (lapNum >= resourceIdOfLapIcon.length) {
            lapNum = 0;
        }

        return BitmapDescriptorFactory.fromResource(resourceIdOfLapIcon[lapNum]);
    }

    public static double getDistance(LocationBean location1, LocationBean location2) {
        return getDistance(
                location1.getLatitude(),
                location1.getLongitude(),
                location2.getLatitude(),
                location2.getLongitude());
    }

    public static double getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Earth's circumference in km. The method treats the surface as flat near the two points
        // and scales the longitude difference by the cosine of the mean latitude.
        double GL_GE = 40000;

// ２点間の緯度による距離[km]
        double GL = GL_GE * ((latitude2 - latitude1) / 360);

// ２点間の経度による距離[km]
        double GE = GL_GE * ((longitude2 - longitude1) / 360) * Math.cos((latitude1 + latitude2) / 2
                * Math.PI / 180);
// ２点間の地球表面距離[km]
        double d = Math.pow((Math.pow(GL, 2) + Math.pow(GE, 2)), 0.5);

        // Converts km to meters, so the example returns about 144.
        return d * 1000.0;
    }

    /**
     * Returns null when the geocoder finds nothing or throws IOException, so callers must handle
     * null.
     */
    public static String getAddress(Context context, LocationBean location) {
        // 座標情報から住所を取得して発行する
        Geocoder geocoder = new Geocoder(context, Locale.JAPAN);
        String address = null;
        try {
            List<Address> addressList = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 5);
            if (addressList != null && !addressList.isEmpty()) {
                address = addressList.get(0).getAddressLine(1);
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }

        return address;
    }

// パスが見える中心とズームにカメラを移動する
    public static void move(GoogleMap googleMap, LatLngBounds bounds) {
            // 32 is the padding in pixels kept between the bounds and the map edges.
            // newLatLngBounds with only padding needs the map view to have been laid out already.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 32));
    }

    /**
     * Any key missing from the intent reads as 0. The getter types must match what setLocationBean
     * stored: long for times, double for coordinates, altitude and distance, float for accuracy,
     * speed and bearing.
     */
    public static LocationBean getLocationBean(Intent intent) {
        LocationBean locationBean = new LocationBean();
        locationBean.setStartTime(intent.getLongExtra(Gps.EXTRAKEY_STIME, 0));
        locationBean.setTime(intent.getLongExtra(Gps.EXTRAKEY_TIME, 0));
        locationBean.setLatitude(intent.getDoubleExtra(Gps.EXTRAKEY_LAT, 0));
        locationBean.setLongitude(intent.getDoubleExtra(Gps.EXTRAKEY_LON, 0));
        locationBean.setAltitude(intent.getDoubleExtra(Gps.EXTRAKEY_ALT, 0));
        locationBean.setAccuracy(intent.getFloatExtra(Gps.EXTRAKEY_ACCURACY, 0));
        locationBean.setSpeed(intent.getFloatExtra(Gps.EXTRAKEY_SPEED, 0));
        locationBean.setBearing(intent.getFloatExtra(Gps.EXTRAKEY_BEARING, 0));
        locationBean.setDistance(intent.getDoubleExtra(Gps.EXTRAKEY_DISTANCE, 0));
        locationBean.setLossTime(intent.getLongExtra(Gps.EXTRAKEY_LOSSTIME, 0));

        return locationBean;
    }

    /**
     * Writes every field under the same keys getLocationBean reads, so the pair round-trips a bean
     * through an Intent.
     */
    public static void setLocationBean(Intent intent, LocationBean locationBean) {
        intent.putExtra(Gps.EXTRAKEY_STIME, locationBean.getStartTime());
        intent.putExtra(Gps.EXTRAKEY_TIME, locationBean.getTime());
        intent.putExtra(Gps.EXTRAKEY_LAT, locationBean.getLatitude());
        intent.putExtra(Gps.EXTRAKEY_LON, locationBean.getLongitude());
        intent.putExtra(Gps.EXTRAKEY_ALT, locationBean.getAltitude());
        intent.putExtra(Gps.EXTRAKEY_ACCURACY, locationBean.getAccuracy());
        intent.putExtra(Gps.EXTRAKEY_SPEED, locationBean.getSpeed());
        intent.putExtra(Gps.EXTRAKEY_BEARING, locationBean.getBearing());
        intent.putExtra(Gps.EXTRAKEY_DISTANCE, locationBean.getDistance());
        intent.putExtra(Gps.EXTRAKEY_LOSSTIME, locationBean.getLossTime());
    }

    /**
     * 0 means not yet initialized; getAdjustDist checks for 0 or less before calling
     * initAdjustDist.
     */
    private static double adjustDist = 0;

    /**
     * Ignores the context and always sets the factor to 1.
     */
    public static void initAdjustDist(Context context) {
        // 補正係数は常に1
        adjustDist = 1;
    }

    /**
     * Initializes adjustDist on first call but returns distance unchanged; the factor is never
     * multiplied in.
     */
    public static final double getAdjustDist(Context context, double distance) {
        if (adjustDist <= 0) {
            initAdjustDist(context);
        }

        return distance;
    }
}

package com.talnovio.sunriseclock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.util.function.IntPredicate;

/**
 * The phone's side in the tests and the start: a stored place, location fixes and what a view draws.
 */
final class Phone {
    static final double LAT = 51.4779, LNG = -0.0015;
    /** The colour of the full_moon placeholder. */
    static final int MOON = Color.rgb(0xE8, 0xE4, 0xC8);

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The settings of Greenwich, in UTC, as the settings screen stores them for a widget id. */
    static SharedPreferences.Editor greenwich(String id) {
        return app().getSharedPreferences(id, 0).edit().putString("city", "Greenwich").putString("tz", "UTC")
                .putFloat("lat", (float) LAT).putFloat("lng", (float) LNG).putBoolean("autoloc", false);
    }

    static void fix(double lat, double lng) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
            shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        }
    }

    /** Draws the view as it is laid out and counts its pixels of the given colour. */
    static int pixels(View view, int color) {
        return pixels(view, pixel -> pixel == color);
    }

    static int pixels(View view, IntPredicate counted) {
        return pixels(drawn(view), counted);
    }

    /** The view drawn as it is laid out. */
    static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static int pixels(Bitmap bitmap, IntPredicate counted) {
        int[] all = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(all, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return (int) java.util.Arrays.stream(all).filter(counted).count();
    }
}

/*
 * Serves a single-row cursor per widget with sun times, day length, moon phase, moonrise and
 * moonset, and the widget's display settings. A query loads the widget's settings into the shared
 * field p, then getSunData either reuses the sun times cached in that widget's preferences or
 * recalculates them with getSunrise and stores them again. Moonrise and moonset come from
 * getMoonrise, which samples lunar positions from moon(), interpolates them hour by hour and lets
 * test_moon record horizon crossings in instance fields. Julian dates link the calculations, and
 * adjustTime shifts results into the place's time zone. query is synchronized because p and the
 * moon working arrays are shared by every call.
 */
package com.talnovio.sunriseclock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class SunriseDataProvider extends ContentProvider {

    /**
     * Authority under which this provider answers queries.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.talnovio.sunriseclock.provider");

    /**
     * Column names of the cursor built by query; its column array and its row values must keep the
     * same order.
     */
    public static class Columns {

        public static final String LASTUPDATE = "lastupdate";
        public static final String LOCATION = "location";
        public static final String TZ = "timezone";
        public static final String LAT = "latitude";
        public static final String LNG = "longitude";
        public static final String SUNRISE = "sunrise";
        public static final String SUNSET = "sunset";
        public static final String CIVILRISE = "civilrise";
        public static final String CIVILSET = "civilset";
        public static final String NAUTRISE = "nautirise";
        public static final String NAUTSET = "nautiset";
        public static final String ASTRORISE = "astrorise";
        public static final String ASTROSET = "astroset";
        public static final String DECLINATION = "sundeclination";
        public static final String MOONPHASE = "moonphase";
        public static final String SUNHOURS = "sunhours";
        public static final String SUNREMAIN = "sunremaining";
        public static final String SOLARNOON = "solarnoon";

        // user-defined display options
        public static final String DISPTIME = "disptime";
        public static final String TIME24HR = "time24hour";
        public static final String MULTTIME = "multtime";
        public static final String CLOCKFACE = "clockface";
        public static final String WIDGET_ALPHA = "widgetalpha";
        public static final String NOON_TOP = "noontop";
        public static final String SHOW_MIN = "showmin";
        public static final String SHOW_SUN_REMAIN = "showsunremain";
        public static final String SHOW_SOLAR_NOON = "showsolarnoon";
        public static final String ALIGN_SOLAR_NOON = "solaralign";

        public static final String MOONRISE = "moonrise";
        public static final String MOONSET = "moonset";

        // colors
        public static final String SUNRISE_COLOR = "sunrisecolor";
        public static final String CIVIL_COLOR = "civilcolor";
        public static final String NAUTICAL_COLOR = "nauticalcolor";
        public static final String ASTRONOMICAL_COLOR = "astronomicalcolor";

    }

    /**
     * The pattern matches the text of Date.toString, so the new Date().toString() defaults in
     * getSunSettings parse with it; ENGLISH keeps day and month names parseable whatever the
     * device locale is.
     */
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

    /**
     * Current widget settings, replaced by getSettings and read by getSunData, setSunSettings and
     * query.
     */
    appSettings p = new appSettings(0, 0, null, null, true, true, true, null, 0, null, null, null, null, false, true, false, false, false, 0);

    /**
     * Default band colors, read by getSettings by index: 3 for sunrise, 2 for civil, 1 for
     * nautical and 0 for astronomical twilight.
     */
    String[] suncolors = {"#220099", "#770077", "#CC7700", "#CCCC00"};

    /**
     * Working state of the moonrise search: index 0 holds the start of the current hour, 1 its
     * midpoint and 2 its end; only indexes 0 to 2 are used.
     */
    double[] RAn = new double[5], Dec = new double[5], VHz = new double[5];
    /**
     * Set to true by test_moon when a rise or set is found, and reset at the start of each
     * getMoonrise call.
     */
    Boolean Moonrise = false, Moonset = false;
    double Rise_az = 0;
    double Set_az = 0;
    /**
     * Each array holds {hour, minute} of the last event that test_moon found.
     */
    int[] Rise_time = {0, 0}, Set_time = {0, 0}; // moonrise, moonset times

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        MatrixCursor cursor = new MatrixCursor(new String[]{Columns.LASTUPDATE, Columns.LOCATION, Columns.LAT, Columns.LNG, Columns.TZ,
            Columns.SUNRISE, Columns.SUNSET, Columns.CIVILRISE, Columns.CIVILSET, Columns.NAUTRISE, Columns.NAUTSET, Columns.ASTRORISE, Columns.ASTROSET,
            Columns.DECLINATION, Columns.MOONPHASE, Columns.SUNHOURS, Columns.SUNREMAIN, Columns.SOLARNOON, Columns.DISPTIME, Columns.TIME24HR,
            Columns.MULTTIME, Columns.CLOCKFACE, Columns.WIDGET_ALPHA, Columns.NOON_TOP, Columns.SHOW_MIN, Columns.SHOW_SUN_REMAIN, Columns.SHOW_SOLAR_NOON,
            Columns.ALIGN_SOLAR_NOON, Columns.MOONRISE, Columns.MOONSET, Columns.SUNRISE_COLOR, Columns.CIVIL_COLOR, Columns.NAUTICAL_COLOR, Columns.ASTRONOMICAL_COLOR,});

        // selectionArgs must carry the widget id as a decimal string in its first element.
        int widgetID = Integer.parseInt(selectionArgs[0]);

        // Loads the settings first, since getSunData and the moon calculation read the coordinates
        // and time zone from p.
        p = getSettings(widgetID);

        // get the sun data
        sunRiseData sunData = getSunData(widgetID, false);
        moonRiseData moonData = this.getMoonrise(p.latitude, p.longitude, new Date());

        // Values follow the column order declared above, one per column.
        cursor.addRow(new Object[]{sunData.lastupdate, p.city, p.latitude, p.longitude, p.timezone, sunData.sunrise, sunData.sunset, sunData.civilrise, sunData.civilset, sunData.nautrise, sunData.nautset,
            sunData.astrorise, sunData.astroset, sunData.declination, moonPhaseData(new Date()), sunData.sunhours, sunData.sunremaining, sunData.solarnoon, p.dispTime, p.time24hour, p.multTime, p.clockface, p.widgetalpha, p.noonAtTop,
            p.showMinute, p.sunRemaining, p.showSolarNoon, p.alignSolarNoon, moonData.moonrise, moonData.moonset, p.sunriseColor, p.civilColor, p.nauticalColor, p.astroColor
        });

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    /**
     * Returns a settings object with only the coordinates filled from the last fix of the best
     * enabled coarse provider; when there is no provider, no fix or no location permission, the
     * coordinates keep the values the no-argument constructor gave them.
     */
    public appSettings getLastLoc() {
        appSettings lastloc = new appSettings();
        LocationManager locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider != null) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    lastloc.longitude = location.getLongitude();
                    lastloc.latitude = location.getLatitude();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Location provider is null");
        }

        return lastloc;
    }

    /**
     * Fills the shared field p from the preferences file named after the widget id and returns
     * that same object, so callers and later calls see the update.
     */
    public appSettings getSettings(int widgetID) {

        SharedPreferences settings = this.getContext().getSharedPreferences(Integer.toString(widgetID), Context.MODE_PRIVATE);

        // if no settings are found, use the default shared preferences in case they have been set outside of the widget config
        if (settings.getAll().size() == 0) {
            settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        p.widgetId = settings.getInt("widgetId", 0);

        // Stored fields are copied only when the saved id matches or is 0; otherwise p keeps the
        // values of the previous call.
        if (p.widgetId == widgetID || p.widgetId == 0) {
            p.city = settings.getString("city", "Unknown");
            p.timezone = settings.getString("tz", "America/New_York");
            p.latitude = settings.getFloat("lat", 0);
            p.longitude = settings.getFloat("lng", 0);
            p.dispTime = settings.getBoolean("disptime", true);
            p.time24hour = settings.getBoolean("time24hour", true);
            p.multTime = settings.getBoolean("multTime", true);
            p.clockface = settings.getString("clockface", "clock24hr");
            p.noonAtTop = settings.getBoolean("noonTop", false);
            p.showMinute = settings.getBoolean("showMin", true);
            p.sunRemaining = settings.getBoolean("showSunRemain", false);
            p.showSolarNoon = settings.getBoolean("showSolarNoon", false);
            p.alignSolarNoon = settings.getBoolean("solarAlign", false);
            p.autoloc = settings.getBoolean("autoloc", true);
            p.widgetalpha = settings.getInt("widgetalpha", 60);

            p.sunriseColor = settings.getString("sunriseColor", suncolors[3]);
            p.civilColor = settings.getString("civilColor", suncolors[2]);
            p.nauticalColor = settings.getString("nauticalColor", suncolors[1]);
            p.astroColor = settings.getString("astroColor", suncolors[0]);
        }

        // Coordinates of exactly 0,0 count as unset: the last known location is used and saved for
        // this widget.
        if (p.latitude == 0 && p.longitude == 0) {
            appSettings loc = getLastLoc();
            p.longitude = loc.longitude;
            p.latitude = loc.latitude;
            setSettings(loc, widgetID);
        }

        // With automatic location the device's current zone replaces the stored one on every call.
        if (p.autoloc) {
            p.timezone = TimeZone.getDefault().getID();
        }

        return p;
    }

    /**
     * Saves only the coordinates; if either of them is 0 nothing is written, so a missing fix
     * leaves the preferences as they were.
     */
    private void setSettings(appSettings p, int widgetID) {
        if (p.latitude == 0 || p.longitude == 0) {
            return;
        }

        SharedPreferences settings = this.getContext().getSharedPreferences(Integer.toString(widgetID), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("lat", (float) p.latitude);
        editor.putFloat("lng", (float) p.longitude);
        editor.commit();
    }

    public void deleteSettings(int widgetID) {
    }

    /**
     * Reads the cached sun times back with dateFormat2; a missing key defaults to the current
     * time. A parse failure stops the sequence, so the fields after the failing one stay null.
     */
    public sunRiseData getSunSettings(int widgetID) {
        SharedPreferences settings = this.getContext().getSharedPreferences(Integer.toString(widgetID), Context.MODE_PRIVATE);
        sunRiseData sunData = new sunRiseData(null, null, null, null, null, null, null, null, null, null, null, 0, null, null);

        try {
            sunData.sunrise = dateFormat2.parse(settings.getString("sunrise", new Date().toString()));
            sunData.sunset = dateFormat2.parse(settings.getString("sunset", new Date().toString()));
            sunData.sunhours = (settings.getString("sunhours", "12:00"));
            sunData.civilrise = dateFormat2.parse(settings.getString("civilrise", new Date().toString()));
            sunData.civilset = dateFormat2.parse(settings.getString("civilset", new Date().toString()));
            sunData.nautrise = dateFormat2.parse(settings.getString("nautrise", new Date().toString()));
            sunData.nautset = dateFormat2.parse(settings.getString("nautset", new Date().toString()));
            sunData.astrorise = dateFormat2.parse(settings.getString("astrorise", new Date().toString()));
            sunData.astroset = dateFormat2.parse(settings.getString("astroset", new Date().toString()));
            sunData.solarnoon = dateFormat2.parse(settings.getString("solarnoon", new Date().toString()));

            // The fixed default lies far in the past, so a widget that never saved sun data counts
            // as more than six hours old and is recalculated.
            sunData.lastupdate = dateFormat2.parse(settings.getString("lastupdate", "Mon Mar 1 00:01:00 EST 1980"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return sunData;
    }

    /**
     * Writes all times in dateFormat2 form and stamps lastupdate with the current time; it checks
     * the coordinates in p, not in sunData.
     */
    public void setSunSettings(sunRiseData sunData, int widgetID) {
        if (p.latitude == 0 || p.longitude == 0) {
            return; // if coordinates are zero, invalid
        }

        SharedPreferences settings = this.getContext().getSharedPreferences(Integer.toString(widgetID), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("sunrise", dateFormat2.format(sunData.sunrise));
        editor.putString("sunset", dateFormat2.format(sunData.sunset));
        editor.putString("sunhours", sunData.sunhours);
        editor.putString("civilrise", dateFormat2.format(sunData.civilrise));
        editor.putString("civilset", dateFormat2.format(sunData.civilset));
        editor.putString("nautrise", dateFormat2.format(sunData.nautrise));
        editor.putString("nautset", dateFormat2.format(sunData.nautset));
        editor.putString("astrorise", dateFormat2.format(sunData.astrorise));
        editor.putString("astroset", dateFormat2.format(sunData.astroset));
        editor.putString("solarnoon", dateFormat2.format(sunData.solarnoon));
        editor.putString("lastupdate", dateFormat2.format(new Date()));

        editor.commit();
    }

    /**
     * Returns cached sun times, recalculated when the location moved, data is missing, the day
     * just began or the cache is older than six hours, and then fills in the time left until
     * sunset.
     */
    public sunRiseData getSunData(int widgetID, boolean forceUpdate) {

        DateFormat formatter = new SimpleDateFormat("HH");
        DateFormat formatter2 = new SimpleDateFormat("mm");
        Date now = new Date();
        sunRiseData sunData = new sunRiseData(null, null, null, null, null, null, null, null, null, null, null, 0, null, null);

        // Local clock time in minutes since midnight, e.g. 00:07 gives 7.
        int currentTimeInMins = Integer.parseInt(formatter.format(now)) * 60 + Integer.parseInt(formatter2.format(now));

        // get the most recently configured sunrise data
        sunData = getSunSettings(widgetID);

        // With automatic location a move of 0.02 degrees or more saves the new coordinates,
        // rereads the settings and forces a recalculation.
        if (p.autoloc) {
            appSettings lastloc = getLastLoc();

            double lngdiff = Math.abs(p.longitude - lastloc.longitude);
            double latdiff = Math.abs(p.latitude - lastloc.latitude);

            if (lngdiff >= 0.02 || latdiff >= 0.02 && lastloc.longitude != 0) {
                setSettings(lastloc, widgetID);
                p = getSettings(widgetID); // update settings with the new lat/lng
                forceUpdate = true;
            }
        }

        // Missing twilight times, or a clock in the first ten minutes after midnight, force a
        // recalculation so a new day gets its own times.
        if (sunData.astrorise == null || sunData.civilrise == null || currentTimeInMins < 10) {
            forceUpdate = true;
        }

        if (sunData.lastupdate != null) {   // recalculate every six hours
            p = getSettings(widgetID);
            // Age of the cache in seconds; 3600 * 6 is 21600, six hours.
            long diff = (now.getTime() - sunData.lastupdate.getTime()) / 1000;

            if (diff > 3600 * 6 || forceUpdate) {

                sunRiseData sunDataNow = getSunrise(p.latitude, p.longitude, now, p.timezone);

                setSunSettings(sunDataNow, widgetID);

                // Reading back what was just stored keeps the result in the same parsed form as
                // the cached path; if setSunSettings skipped the write because of zero
                // coordinates, the old cache comes back.
                sunData = getSunSettings(widgetID);

            }
        }

        // compute sunset and remaining time
        if (sunData.sunset != null) {

            // Seconds from now until sunset, negative after sunset. Now is read in the place's
            // zone, as the stored times are.
            long diffInSec = (sunData.sunset.getTime() - adjustTime(now, p.timezone).getTime()) / 1000;

            // Division truncates toward zero: -5400 seconds gives -90 minutes, then -90 / 60 = -1
            // and -90 % 60 = -30, printed as "-01:30".
            int minLeft = (int) (diffInSec / 60);
            System.out.println("sun left: " + minLeft);
            // The minus sign is added by hand because at -30 minutes the hour part is 0 and its
            // absolute value would lose the sign.
            if (minLeft < 0) {
                sunData.sunremaining = String.format("-%02d:%02d", Math.abs(minLeft / 60), Math.abs(minLeft % 60));
            } else {
                sunData.sunremaining = String.format("%02d:%02d", Math.abs(minLeft / 60), Math.abs(minLeft % 60));
            }
        }

        return sunData;
    }

    /**
     * Applies the sunrise equation: from the Julian day it derives the solar transit N and the
     * declination, then for each sun altitude an hour angle that gives the set time, with the rise
     * mirrored around N.
     */
    public sunRiseData getSunrise(double lat, double lon, Date date, String timeZone) {

        sunRiseData sunData = new sunRiseData(null, null, null, null, null, null, null, null, null, null, null, 0, null, null);

        double[] sunset = new double[4];
        double[] sunrise = new double[4];

        // days since J2000
        double fractionalDay = getJulianDate(date) - 2451545.0009;

        final double westLon = -lon;
        final double lonFraction = westLon / 360;
        // Whole days since J2000, shifted by the west longitude as a fraction of a turn; e.g.
        // longitude -75 gives westLon 75 and lonFraction about 0.208.
        final double nSubStar = Math.round(fractionalDay - lonFraction);

        // approximate solar noon
        final double jStar = lonFraction + 2451545.0009 + nSubStar;

        // mean anomaly of the sun in degrees
        final double sunAngleFromPerihelion = ((jStar - 2451545) * 0.98560028 + 357.5291) % 360;

        // ecliptic longitude of the sun, including the equation of the center
        final double gamma = (sunAngleFromPerihelion
                + 102.9372
                + (1.9148 * Math.sin(Math.toRadians(sunAngleFromPerihelion))
                + .0200 * Math.sin(Math.toRadians(sunAngleFromPerihelion) * 2)
                + .0003 * Math.sin(Math.toRadians(sunAngleFromPerihelion) * 3))
                + 180) % 360;

        // solar transit as a Julian date
        final double N = jStar + (0.0053 * Math.sin(Math.toRadians(sunAngleFromPerihelion)))
                - (0.0069 * Math.sin(Math.toRadians(2 * gamma)));

        // declination of the sun in degrees
        final double declination = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(gamma)) * Math.sin(Math.toRadians(23.45))));

        double hourAngle;

        // elevation of the sun at solar noon
        final double noonElevation = 90 - Math.abs(lat - declination);

        // sun altitudes for sunrise, civil, nautical and astronomical twilight
        final double[] heightOfHorizon = {-0.83, -6, -12, -18};

        // Index i runs over sunrise, civil, nautical and astronomical twilight, in the order of
        // heightOfHorizon.
        for (int i = 0; i < 4; i++) {

            // Where the sun never reaches the altitude, the acos argument falls outside -1..1 and
            // the hour angle is NaN. E.g. at latitude 0, declination 0 and -0.83 degrees, cos H is
            // about -0.0145, so H is about 90.83 degrees.
            hourAngle = Math.toDegrees(Math.acos((Math.sin(Math.toRadians(heightOfHorizon[i]))
                    - Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(declination)))
                    / (Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(declination)))));

            // The set time is the transit plus hourAngle/360 of a day; 90.83 degrees adds about
            // 0.2523 days, roughly 6 h 03 min.
            sunset[i] = (hourAngle + westLon) / 360 + 2451545.0009 + nSubStar
                    + 0.0053 * Math.sin(Math.toRadians(sunAngleFromPerihelion))
                    - 0.0069 * Math.sin(Math.toRadians(2 * gamma));

            // rise mirrors set around the solar transit
            sunrise[i] = N - (sunset[i] - N);
        }

        // convert to local time
        sunData.sunrise = julToDate(sunrise[0], timeZone);
        sunData.sunset = julToDate(sunset[0], timeZone);
        sunData.civilrise = julToDate(sunrise[1], timeZone);
        sunData.civilset = julToDate(sunset[1], timeZone);
        sunData.nautrise = julToDate(sunrise[2], timeZone);
        sunData.nautset = julToDate(sunset[2], timeZone);
        sunData.astrorise = julToDate(sunrise[3], timeZone);
        sunData.astroset = julToDate(sunset[3], timeZone);
        sunData.solarnoon = julToDate(N, timeZone);
        sunData.declination = declination;

        double sunDays = 0;
        if (sunData.sunrise != null && sunData.sunset != null) {
            // A NaN Julian date becomes instant 0 in julToDate, so sunrise and sunset come out
            // equal exactly when the sun never crosses -0.83 degrees that day.
            if (sunData.sunrise.equals(sunData.sunset)) {
                // no sunrise or sunset: either polar day or polar night
                if (noonElevation > 0) {
                    sunDays = 1440;
                }
            } else {
                // Day length in minutes; the equator example gives 1440 * 0.5046, about 726.6,
                // shown as "12:06".
                sunDays = 1440 * (sunset[0] - sunrise[0]);
            }
        }
        // Polar day shows "24:00" and polar night "00:00".
        sunData.sunhours = String.format("%02d:%02d", (int) (sunDays / 60), (int) (sunDays) % 60);

        return (sunData);
    }

    /**
     * Computes the sun's altitude and azimuth in radians for a local date by converting the date
     * to GMT, deriving the ecliptic longitude and turning it into equatorial and then horizontal
     * coordinates.
     */
    public sunPositionData sunPosition(Date date, double lat, double lng) {
        sunPositionData sunpos = new sunPositionData(0, 0);

        final double deg2rad = 0.017453292519943295;
        final double obliquity = 0.40909994067971484; // axial tilt of the Earth in radians

        // days since J2000, in GMT
        final double fractionalDay = getJulianDate(localToGMT(date)) - 2451545.0009;

        // mean anomaly of the sun in radians
        double meanSunMount = (0.98560028 * fractionalDay + 357.5291) * deg2rad;
        double latRad = lat * deg2rad;

        // ecliptic longitude of the sun
        double gamma = meanSunMount + (1.9148 * Math.sin(meanSunMount)
                + .0200 * Math.sin(2 * meanSunMount)
                + 0.0003 * Math.sin(3 * meanSunMount)) * deg2rad
                + 1.796593062783907 + Math.PI;

        // Ecliptic to equatorial conversion with the ecliptic latitude taken as zero, which is why
        // tan(0), sin(0) and cos(0) appear.
        double rightAscension = Math.atan2(Math.sin(gamma) * Math.cos(obliquity) - Math.tan(0) * Math.sin(obliquity),
                Math.cos(gamma));
        double declination = Math.asin(Math.sin(0) * Math.cos(obliquity)
                + Math.cos(0) * Math.sin(obliquity) * Math.sin(gamma));

        // local hour angle
        double v = (360.9856235 * fractionalDay + 280.16) * deg2rad - (-lng * deg2rad) - rightAscension;

        sunpos.alt = Math.asin(Math.sin(latRad) * Math.sin(declination)
                + Math.cos(latRad) * Math.cos(declination) * Math.cos(v));
        // atan2 returns -PI..PI, so adding PI places the azimuth in 0..2PI.
        sunpos.azm = Math.atan2(Math.sin(v), Math.cos(v) * Math.sin(latRad)
                - Math.tan(declination) * Math.cos(latRad)) + Math.PI;

        return (sunpos);
    }

    /**
     * Same horizontal conversion as sunPosition, with the moon's right ascension and declination
     * taken from moon().
     */
    public moonPositionData moonPosition(Date date, double lat, double lng) {
        moonPositionData moonpos = new moonPositionData(0, 0);

        final double deg2rad = 0.017453292519943295;

        double phi = lat * deg2rad;

        // days since J2000, in GMT
        double fractionalDay = getJulianDate(localToGMT(date)) - 2451545.0009;

        final double[] moondata = moon(fractionalDay); // right ascension, declination, distance
        final double ra = moondata[0];
        final double dec = moondata[1];

        // local hour angle
        double M = (360.9856235 * fractionalDay + 280.16) * deg2rad - (-lng * deg2rad) - ra;

        // moon altitude
        double altitude = Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(M);
        altitude = Math.asin(altitude);

        // moon azimuth
        double azimuth = Math.atan2(Math.sin(M), Math.cos(M) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi));
        azimuth = azimuth + Math.PI;

        moonpos.alt = altitude;
        moonpos.azm = azimuth;

        return moonpos;

    }

    /**
     * Returns the moon's age in whole days since the estimated new moon; only the year and month
     * of the date choose which new moon is used.
     */
    public double moonPhaseData(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        //setting the date
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // number of lunations since 1900
        double n = Math.floor((year - 1900 + (month * 1.0 - 0.5) / 12.0) * 12.37);

        double RAD = 0.017453292500000002;
        double t = n / 1236.85;
        double t2 = t * t;

        // fractional part of the new moon date, in days
        double jday = 1.53058868 * n + 0.75933 + (0.0001178 - 1.55e-07 * t) * t2
                + ((0.1734 - t * 0.000393) * Math.sin((29.105356 * n + 359.2242) * RAD)
                - Math.sin((385.816918 * n + 306.0253 + 0.01073 * t2) * RAD) * 0.4068);

        // Whole-day part of jday, added to the day count of the n-th new moon below.
        double b = jday > 0 ? Math.floor(jday) : Math.ceil(jday - 1);

        // days since the new moon
        double age = ((getJulianDate(date) - (n * 28.0 + 2415020 + b)) + 30) % 30;

        return (Math.floor(age));
    }

    /**
     * Julian date of the date's wall-clock time in the default zone, including the time of day.
     * E.g. 12:00:00 on the first day of 2000 gives 734000 - 3500 + 30 + 1 + 0.5 + 1721013.5 =
     * 2451545.0.
     */
    public double getJulianDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // get the date
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // get the time
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // The last term is 0 for year and month after 1900-02 and 1 before, since it is -0.5 times
        // the sign of (100 * year + month - 190002.5) plus 0.5.
        double julian_date = 367.0 * (year) - (Math.floor((7 * (year + (Math.floor((month + 9) / 12.0)))) * 0.25))
                + Math.floor((275 * month) / 9.0) + day
                + ((hour + ((minute + (second / 60.0)) / 60.0)) / 24.0) + 1721013.5
                - 0.5 * (100 * year + month - 190002.5) / Math.abs((100 * year + month - 190002.5)) + 0.5;
        return julian_date;
    }

    /**
     * Turns a Julian date into an instant, then shifts it into the given zone. E.g. 2451545.0
     * minus 2440587.5 is 10957.5 days, 946728000 seconds, noon UTC at the J2000 epoch.
     */
    public Date julToDate(Double julian, String timeZone) {
        // seconds since the Unix epoch
        julian = (julian - 2440587.5);
        julian = julian * 86400;

        // A NaN value casts to 0, giving the epoch instant; getSunrise relies on this to detect
        // days without a crossing.
        Date javaEpoch = new Date((long) (double) (julian) * 1000L);

        javaEpoch = adjustTime(javaEpoch, timeZone);

        return javaEpoch;
    }

    /**
     * Formats the instant as UTC wall-clock text and parses it back in the default zone, so
     * Calendar fields read in getJulianDate give UTC values.
     */
    public static Date localToGMT(Date local) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return new Date(sdf.format(local));
    }

    /**
     * Formats the instant in the given zone and parses the text back in the default zone, shifting
     * the instant by the difference of the offsets. E.g. with a UTC device and America/New_York in
     * winter, 12:00 UTC becomes text 07:00, parsed as 07:00 UTC; a null zone leaves the time
     * unchanged apart from dropped milliseconds.
     */
    public static Date adjustTime(Date date, String timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (timeZone != null) {
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        return new Date(sdf.format(date));
    }

    /**
     * Finds moonrise and moonset for the date's day by sampling the moon at the start, middle and
     * end of the day, interpolating each hour and handing each hour to test_moon, which stores the
     * times found.
     */
    public moonRiseData getMoonrise(double lat, double lon, Date date) {

        moonRiseData moondata = new moonRiseData(null, null);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // parse the date
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // using 12:00 of the given day
        calendar.set(year, month, day, 12, 0, 0);

        Date noon = calendar.getTime();
        double[][] mh = new double[5][5]; // moon position data around the target day
        double jd = getJulianDate(noon);

        Moonrise = false;
        Moonset = false;

        // time zone offset in hours
        long time = date.getTime();
        int zoneOffset = TimeZone.getDefault().getOffset(time);
        // Hours to add to local time to reach UTC, truncated toward zero: a UTC-5 zone gives 5, a
        // UTC+5:30 zone gives -5.
        int tz = -zoneOffset / (60 * 60 * 1000);

        // days since J2000
        jd = jd - 2451545.5;

        // Sidereal angle in radians for the start of the day at this longitude; test_moon adds the
        // rotation per hour.
        double st = lst(lon / 360, jd, tz / 24.0);

        // Converts the local day start to UT before the ephemeris samples.
        jd = jd + (tz / 24.0);

        // lunar positions at three half-day steps
        for (int day2 = 0; day2 < 3; day2++) {
            double[] moonephemdata = moon(jd);

            mh[day2][0] = moonephemdata[0]; // ra
            mh[day2][1] = moonephemdata[1]; // dec
            mh[day2][2] = moonephemdata[2]; // distance

            jd = jd + 0.5;
        }

        // keep the right ascension increasing
        if (mh[1][0] <= mh[0][0]) {
            mh[1][0] = mh[1][0] + 2 * Math.PI;
        }
        if (mh[2][0] <= mh[1][0]) {
            mh[2][0] = mh[2][0] + 2 * Math.PI;
        }

        // initialize lunar array
        RAn[0] = mh[0][0];
        Dec[0] = mh[0][1];

        // loop through the hours
        for (int hour2 = 0; hour2 < 24; hour2++) {
            // The end of each hour, as a fraction of the day, is where the new position is
            // interpolated; e.g. hour2 = 5 gives 6/24 = 0.25.
            double hr = hour2 + 1;
            double hzfrac = hr / 24.0;

            RAn[2] = interpolate(mh[0][0], mh[1][0], mh[2][0], hzfrac); // RA
            Dec[2] = interpolate(mh[0][1], mh[1][1], mh[2][1], hzfrac); // DEC

            // The midday distance is used for the whole day; afterward the end of this hour
            // becomes the start of the next one.
            VHz[2] = test_moon(hour2, tz, st, lat, mh[1][2]);
            RAn[0] = RAn[2];
            Dec[0] = Dec[2];
            VHz[0] = VHz[2];
        }

        // The results take the calendar date from the current clock and the hour and minute from
        // Rise_time and Set_time.
        Date now = new Date();
        final Calendar moonriseTime = new GregorianCalendar();
        final Calendar moonsetTime = new GregorianCalendar();

        moonriseTime.setTime(now);
        moonsetTime.setTime(now);

        moonriseTime.set(Calendar.HOUR_OF_DAY, Rise_time[0]);
        moonriseTime.set(Calendar.MINUTE, Rise_time[1]);
        moonsetTime.set(Calendar.HOUR_OF_DAY, Set_time[0]);
        moonsetTime.set(Calendar.MINUTE, Set_time[1]);

        moondata.moonrise = moonriseTime.getTime();
        moondata.moonset = moonsetTime.getTime();

        return moondata;
    }

    /**
     * Low-precision lunar series: each mean argument is reduced to a fraction of a turn and
     * converted to radians, the V, U and W series combine them, and the result is {right
     * ascension, declination, distance} in radians for the first two.
     */
    public double[] moon(double day) {

        double[] moon = new double[5];

        double L0 = 0.606434 + 0.03660110129 * day; // mean longitude
        double M = 0.374897 + 0.03629164709 * day; // mean anomaly
        double F = 0.259091 + 0.0367481952 * day; // argument of latitude
        double D = 0.827362 + 0.03386319198 * day; // mean elongation
        double N = 0.347343 - 0.00014709391 * day; // longitude of the ascending node
        double Ls = 0.993126 + 0.0027377785 * day; // sun mean anomaly

        L0 = L0 - Math.floor(L0); // force range between 0 and 1
        M = M - Math.floor(M); // force range between 0 and 1
        F = F - Math.floor(F); // force range between 0 and 1
        D = D - Math.floor(D); // force range between 0 and 1
        N = N - Math.floor(N); // force range between 0 and 1
        Ls = Ls - Math.floor(Ls); // force range between 0 and 1

        L0 = L0 * 2 * Math.PI; // convert to radians
        M = M * 2 * Math.PI;
        F = F * 2 * Math.PI;
        D = D * 2 * Math.PI;
        N = N * 2 * Math.PI;
        Ls = Ls * 2 * Math.PI;

        double V = 0.39558 * Math.sin(F + N) + 0.082 * Math.sin(F);
        V = V + 0.03257 * Math.sin(M - F - N);
        V = V + 0.01092 * Math.sin(M + F + N);
        V = V + 0.00666 * Math.sin(M - F);
        V = V - 0.00644 * Math.sin(M + F - 2 * D + N);
        V = V - 0.00331 * Math.sin(F - 2 * D + N);
        V = V - 0.00304 * Math.sin(F - 2 * D);
        V = V - 0.0024 * Math.sin(M - F - 2 * D - N);
        V = V + 0.00226 * Math.sin(M + F);
        V = V - 0.00108 * Math.sin(M + F - 2 * D);
        V = V - 0.00079 * Math.sin(F - N);
        V = V + 0.00078 * Math.sin(F + 2 * D + N);

        double U = 1 - 0.10828 * Math.cos(M);
        U = U - 0.0188 * Math.cos(M - 2 * D);
        U = U - 0.01479 * Math.cos(2 * D);
        U = U + 0.00181 * Math.cos(2 * M - 2 * D);
        U = U - 0.00147 * Math.cos(2 * M);
        U = U - 0.00105 * Math.cos(2 * D - Ls);
        U = U - 0.00075 * Math.cos(M - 2 * D + Ls);

        double W = 0.10478 * Math.sin(M);
        W = W - 0.04105 * Math.sin(2 * F + 2 * N);
        W = W - 0.0213 * Math.sin(M - 2 * D);
        W = W - 0.01779 * Math.sin(2 * F + N);
        W = W + 0.01774 * Math.sin(N);
        W = W + 0.00987 * Math.sin(2 * D);
        W = W - 0.00338 * Math.sin(M - 2 * F - 2 * N);
        W = W - 0.00309 * Math.sin(Ls);
        W = W - 0.0019 * Math.sin(2 * F);
        W = W - 0.00144 * Math.sin(M + N);
        W = W - 0.00144 * Math.sin(M - 2 * F - N);
        W = W - 0.00113 * Math.sin(M + 2 * F + 2 * N);
        W = W - 0.00094 * Math.sin(M - 2 * D + Ls);
        W = W - 0.00092 * Math.sin(2 * M - 2 * D);

        // atan(S / sqrt(1 - S * S)) equals asin(S) for |S| < 1; here it gives the offset of the
        // right ascension from the mean longitude L0.
        double S = W / Math.sqrt(U - V * V);
        moon[0] = L0 + Math.atan(S / Math.sqrt(1 - S * S)); // right ascension

        S = V / Math.sqrt(U);
        moon[1] = Math.atan(S / Math.sqrt(1 - S * S)); // declination
        // Distance grows with the square root of U; getMoonrise passes it to test_moon as the
        // parallax input.
        moon[2] = 60.40974 * Math.sqrt(U); // distance

        return moon;
    }

    /**
     * Sums seconds of sidereal time from the day count d, the hour fraction h and the longitude
     * fraction lw, keeps the fraction of a day and converts it to radians in 0..2PI.
     */
    public double lst(double lw, double d, double h) {
        double Sum = (d * 8640184.813 / 36525 + 24110.5 + (h) * 86636.6 + lw * 86400) / 86400;
        Sum = Sum - Math.floor(Sum);
        return Sum * 360 * Math.PI / 180;
    }

    /**
     * Quadratic through f0, f1, f2 at p = 0, 0.5 and 1; e.g. with 0, 1 and 4, a = 1 and b = 2, so
     * p = 0.25 gives 0.25 * (2 + 2 * (-0.5)) = 0.25.
     */
    public double interpolate(double f0, double f1, double f2, double p) {

        double a, b, c;
        a = f1 - f0;
        b = f2 - f1 - a;
        c = f0;

        return c + p * (a * 2 + b * (2 * p - 1));
    }

    /**
     * Checks one hour for a horizon crossing: it evaluates the moon's altitude test at the start
     * and end of the hour, and when the signs differ it fits a parabola through start, midpoint
     * and end, solves for the crossing and records its time and azimuth in the shared fields.
     */
    public double test_moon(double hour, double tz, double LST, double lat, double plx) {
        double[] h = new double[3];

        // sidereal rotation per hour, in radians
        final double K1 = 0.26251616834300473;

        // Unwraps a right ascension that passed 2PI within the hour so the hour angles below stay
        // continuous.
        if (RAn[2] < RAn[0]) {
            RAn[2] = RAn[2] + 2 * Math.PI;
        }

        // Hour angles at the start and end of the hour: sidereal angle minus right ascension plus
        // the Earth's turn since the day start.
        h[0] = LST - RAn[0] + hour * K1;
        h[2] = LST - RAn[2] + hour * K1 + K1;

        h[1] = (h[2] + h[0]) / 2;

        Dec[1] = (Dec[2] + Dec[0]) / 2;

        double phi = 0.017453292519943295 * lat;

        // Zenith distance of the event in radians, reduced by parallax; a distance of 60.4 gives
        // 90.567 - 0.690, about 89.877 degrees.
        double W = 0.017453292519943295 * (90.567 - 41.685 / plx); // refraction, parallax corrected

        double W1 = Math.sin(phi);
        double W2 = Math.cos(phi);
        double W3 = Math.cos(W);

        // check for lunar altitude
        if (hour <= 0) {
            double sin_dec = Math.sin(Dec[0]);
            double cos_dec = Math.cos(Dec[0]);
            VHz[0] = sin_dec * W1 + (cos_dec * W2 * Math.cos(h[0])) - W3;
        }

        double sin_dec = Math.sin(Dec[2]);
        double cos_dec = Math.cos(Dec[2]);
        // Sine of the altitude minus the cosine of the event zenith distance; a positive value
        // means the moon is above the event altitude.
        VHz[2] = sin_dec * W1 + (cos_dec * W2 * Math.cos(h[2])) - W3;

        // the moon crosses the horizon within this hour
        if (Math.signum(VHz[0]) != Math.signum(VHz[2])) {
            sin_dec = Math.sin(Dec[1]);
            cos_dec = Math.cos(Dec[1]);
            VHz[1] = sin_dec * W1 + (cos_dec * W2 * Math.cos(h[1])) - W3;

            // Parabola a*e*e + b*e + VHz[0] through the three samples at e = 0, 0.5 and 1 of the
            // hour.
            double a = 2 * VHz[2] - 4 * VHz[1] + 2 * VHz[0];
            double b = 4 * VHz[1] - 3 * VHz[0] - VHz[2];
            double disc = b * b - 4 * a * VHz[0];

            // Without a real root no event is recorded for this hour.
            if (disc < 0) {
                return (VHz[2]);
            }

            double dx = Math.sqrt(disc);
            double e = (-b + dx) / (2 * a);
            // Keeps the root inside the hour when the first one falls outside 0..1.
            if (e > 1 || e < 0) {
                e = (-b - dx) / (2 * a);
            }

            // Adding half a minute (1/120 h) rounds to the nearest minute before flooring; e.g.
            // hour 5 with e = 0.4 gives 5.408, that is 05:24.
            double timeMoon = hour + e + 0.008333333333333333;

            int eventHour = (int) Math.floor(timeMoon);
            int eventMinute = (int) Math.floor((timeMoon - eventHour) * 60);
            double dx3 = h[0] + (e * (h[2] - h[0]));

            double decimalDeg = 0.017453292519943295; // radians per degree
            double AZ;
            double x, y;
            x = -Math.cos(Dec[1]) * Math.sin(dx3);
            y = W2 * Math.sin(Dec[1]) - W1 * Math.cos(Dec[1]) * Math.cos(dx3);
            // Azimuth in degrees from atan2, moved into 0..360 below.
            AZ = Math.atan2(x, y) / decimalDeg;

            if (AZ < 0) {
                AZ = AZ + 360;
            }

            // Rising when the test goes from negative to positive, setting for the opposite
            // change; a later event of the same kind in the day overwrites an earlier one.
            if ((VHz[0] < 0) && (VHz[2] > 0)) {
                Rise_time[0] = eventHour;
                Rise_time[1] = eventMinute;
                Rise_az = AZ;
                Moonrise = true;
            }

            if ((VHz[0] > 0) && (VHz[2] < 0)) {
                Set_time[0] = eventHour;
                Set_time[1] = eventMinute;
                Set_az = AZ;
                Moonset = true;
            }
        }
        return VHz[2];
    }

}

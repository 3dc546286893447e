/*
 * Tests SunriseDataProvider both as a content provider queried by widget id and as a plain
 * calculator of sun and moon times, positions and phases. A query reads the preferences file named
 * by the id, returns a single row of values for a widget, and stores the sun times back as text in
 * the English format of stored, reusing them or recomputing them according to their age, the local
 * hour and automatic location. Tests steer the device's local clock by changing the default time
 * zone, not the system time, and restoreZone puts the original zone back after each test.
 */
package com.talnovio.sunriseclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SunriseDataProviderTest {
    /**
     * A fixed past time: if a query returns it, the cache was reused; any recompute replaces it.
     */
    static final String CACHED = "Mon Jan 01 05:00:00 UTC 2001";
    final TimeZone savedZone = TimeZone.getDefault();
    final Application app = Phone.app();
    /**
     * Day and month names are parsed in English so that the provider's stored strings parse
     * whatever the device locale is.
     */
    final SimpleDateFormat stored = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
    final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    {
        // Runs for each test instance, so that "2024-06-21 12:00" means noon UTC.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Makes the device's clock read the given local minutes of the day now. */
    static void deviceClockAt(int localMinutes) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Offset in minutes that makes local time read localMinutes, kept within -720..719. With
        // UTC at 14:00 and a target of 3: 3 - 840 + 720 = -117, floorMod gives 1323, minus 720
        // gives 603, i.e. GMT+10:03, and 14:00 + 10:03 reads 00:03.
        int offset = Math.floorMod(localMinutes - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    Cursor query(String id) {
        // The widget id travels as the first selection argument; the row must exist.
        Cursor cursor = app.getContentResolver().query(SunriseDataProvider.CONTENT_URI, null, null, new String[]{id}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    String column(String id, String name) {
        Cursor cursor = query(id);
        return cursor.getString(cursor.getColumnIndex(name));
    }

    /**
     * Writes the same time into all nine cached keys and a last-update time the given age in the
     * past; the editor is returned uncommitted so callers can add keys before committing.
     */
    SharedPreferences.Editor cache(String id, String value, long updatedMillisAgo) {
        SharedPreferences.Editor editor = Phone.greenwich(id);
        for (String key : new String[]{"sunrise", "sunset", "civilrise", "civilset", "nautrise", "nautset", "astrorise", "astroset", "solarnoon"}) {
            editor.putString(key, value);
        }
        return editor.putString("lastupdate", stored.format(new Date(System.currentTimeMillis() - updatedMillisAgo)));
    }

    @Test
    public void queryReturnsTheWidgetsRowAndCachesTheSunTimes() throws Exception {
        // At local noon neither the just-after-midnight rule nor a stale cache applies.
        deviceClockAt(12 * 60);
        Phone.greenwich("5").putInt("widgetalpha", 99).putString("sunriseColor", "#123456").putString("clockface", "clock24hr_gold").commit();
        Cursor row = query("5");
        assertEquals(1, row.getCount());
        assertEquals("Greenwich", row.getString(row.getColumnIndex("location")));
        Date sunrise = stored.parse(row.getString(row.getColumnIndex("sunrise")));
        Date noon = stored.parse(row.getString(row.getColumnIndex("solarnoon")));
        Date sunset = stored.parse(row.getString(row.getColumnIndex("sunset")));
        assertTrue(sunrise.before(noon) && noon.before(sunset));
        // The sunrise returned is also written to the widget's preferences.
        assertEquals(sunrise, stored.parse(app.getSharedPreferences("5", 0).getString("sunrise", null)));
        assertTrue(row.getString(row.getColumnIndex("sunhours")).matches("\\d\\d:\\d\\d"));
        // Remaining daylight turns negative once sunset has passed.
        assertTrue(row.getString(row.getColumnIndex("sunremaining")).matches("-?\\d\\d:\\d\\d"));
        int phase = row.getInt(row.getColumnIndex("moonphase"));
        assertTrue(phase >= 0 && phase <= 29);
        assertEquals(99, row.getInt(row.getColumnIndex("widgetalpha")));
        assertEquals("#123456", row.getString(row.getColumnIndex("sunrisecolor")));
        assertEquals("clock24hr_gold", row.getString(row.getColumnIndex("clockface")));
        // The noon-at-top flag comes back as the string "false".
        assertEquals("false", row.getString(row.getColumnIndex("noontop")));
    }

    @Test
    public void sunTimesAreRecomputedAfterSixHoursJustAfterMidnightOrWhenThePlaceMoved() throws Exception {
        deviceClockAt(12 * 60);
        // An hour-old cache at noon is reused.
        cache("6", CACHED, 3600_000L).commit();
        assertEquals(stored.parse(CACHED), stored.parse(column("6", "sunrise")));
        // A seven-hour-old cache is recomputed.
        cache("6", CACHED, 7 * 3600_000L).commit();
        assertNotEquals(stored.parse(CACHED), stored.parse(column("6", "sunrise")));

        // Three minutes past local midnight, even an hour-old cache is recomputed.
        deviceClockAt(3);
        cache("6", CACHED, 3600_000L).commit();
        assertNotEquals(stored.parse(CACHED), stored.parse(column("6", "sunrise")));

        deviceClockAt(12 * 60);
        // With automatic location on, a new fix makes the query recompute and store the new
        // longitude.
        Phone.fix(40.7128, -74.006);
        cache("6", CACHED, 3600_000L).putBoolean("autoloc", true).commit();
        assertNotEquals(stored.parse(CACHED), stored.parse(column("6", "sunrise")));
        assertEquals(-74.006, app.getSharedPreferences("6", 0).getFloat("lng", 0), 0.001);
    }

    @Test
    public void daylightLeftCountsDownToSunsetAndUpAfterIt() {
        deviceClockAt(12 * 60);
        long now = System.currentTimeMillis();
        // The place keeps UTC, while the device is in another zone: stored times read as the place's.
        cache("8", CACHED, 3600_000L).putString("sunset", stored.format(SunriseDataProvider.adjustTime(new Date(now + 4530_000L), "UTC"))).commit();
        assertEquals("01:15", column("8", "sunremaining"));
        // The same gap after sunset counts up with a minus sign.
        cache("8", CACHED, 3600_000L).putString("sunset", stored.format(SunriseDataProvider.adjustTime(new Date(now - 4530_000L), "UTC"))).commit();
        assertEquals("-01:15", column("8", "sunremaining"));
    }

    @Test
    public void astronomyMatchesKnownValues() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SunriseDataProvider provider = new SunriseDataProvider();
        Date solstice = day.parse("2024-06-21 12:00");
        sunRiseData sun = provider.getSunrise(Phone.LAT, Phone.LNG, solstice, "UTC");
        // Each time must fall within 180000 ms, three minutes, of the known value.
        assertEquals(day.parse("2024-06-21 03:43").getTime(), sun.sunrise.getTime(), 180_000);
        assertEquals(day.parse("2024-06-21 20:21").getTime(), sun.sunset.getTime(), 180_000);
        // 20:21 - 03:43 = 16:38.
        assertEquals("16:38", sun.sunhours);
        assertEquals(23.44, sun.declination, 0.05);

        sunPositionData noon = provider.sunPosition(sun.solarnoon, Phone.LAT, Phone.LNG);
        // At solar noon the altitude is 90 - latitude + declination, with the sun due south at
        // azimuth 180.
        assertEquals(90 - Phone.LAT + 23.44, Math.toDegrees(noon.alt), 0.2);
        assertEquals(180, Math.toDegrees(noon.azm), 1);

        // New moon on 11 January gives phase 0, and fourteen days later gives 14.
        assertEquals(0, (int) provider.moonPhaseData(day.parse("2024-01-11 12:00")));
        assertEquals(14, (int) provider.moonPhaseData(day.parse("2024-01-25 12:00")));

        // The moon crosses the horizon upwards at the moonrise that getMoonrise finds.
        provider.getMoonrise(Phone.LAT, Phone.LNG, solstice);
        assertTrue(provider.Moonrise);
        Calendar rise = Calendar.getInstance();
        rise.setTime(solstice);
        rise.set(Calendar.HOUR_OF_DAY, provider.Rise_time[0]);
        rise.set(Calendar.MINUTE, provider.Rise_time[1]);
        // Ten minutes either side of the reported minute, the moon must be below and then above
        // the horizon.
        assertTrue(provider.moonPosition(new Date(rise.getTimeInMillis() - 600_000), Phone.LAT, Phone.LNG).alt < 0);
        assertTrue(provider.moonPosition(new Date(rise.getTimeInMillis() + 600_000), Phone.LAT, Phone.LNG).alt > 0);
    }

    @Test
    public void dayLengthIsFullInPolarDayAndNoneInPolarNight() throws Exception {
        SunriseDataProvider provider = new SunriseDataProvider();
        // At 80 degrees the June sun never sets, the December sun never rises, and 80 degrees
        // south is dark in June.
        assertEquals("24:00", provider.getSunrise(80, 0, day.parse("2024-06-21 12:00"), "UTC").sunhours);
        assertEquals("00:00", provider.getSunrise(80, 0, day.parse("2024-12-21 12:00"), "UTC").sunhours);
        assertEquals("00:00", provider.getSunrise(-80, 0, day.parse("2024-06-21 12:00"), "UTC").sunhours);
    }

    @Test
    public void moonPhaseRunsFromNewAtZeroToTwentyNine() throws Exception {
        SunriseDataProvider provider = new SunriseDataProvider();
        Calendar date = Calendar.getInstance();
        date.setTime(day.parse("2024-01-01 12:00"));
        int min = 99, max = -1;
        // Sixty days spans two lunar cycles of about 29.5 days, so both ends of the phase range
        // are reached.
        for (int i = 0; i < 60; i++, date.add(Calendar.DATE, 1)) {
            int phase = (int) provider.moonPhaseData(date.getTime());
            min = Math.min(min, phase);
            max = Math.max(max, phase);
        }
        assertEquals(0, min);
        assertEquals(29, max);
    }
}

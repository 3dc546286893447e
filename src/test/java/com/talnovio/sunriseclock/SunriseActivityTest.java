/*
 * Robolectric tests that open SunriseActivity and check its labels, graphs, menus and lifecycle
 * against values recomputed with SunriseDataProvider and against pixel counts taken from drawn
 * views. Each test runs with the default zone set to UTC and puts the old zone back afterwards, so
 * that date and time strings made by the test and by the activity agree. open builds the activity
 * through setup, and openAtGreenwich first commits the preferences for id "0" so that onCreate
 * reads a known place. tab switches the pager without animation and idles the main looper so that
 * the page's graph exists before it is looked up.
 */
package com.talnovio.sunriseclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Native graphics makes drawing produce real pixels, which the pixel counts and getPixel checks
 * below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SunriseActivityTest {
    /**
     * Read when the instance is built, before utc() runs; JUnit builds one instance per test, so
     * each test restores the zone it started with.
     */
    final TimeZone savedZone = TimeZone.getDefault();
    /**
     * Same pattern as the date label, e.g. "Sat Dec 21 2024"; it also parses dates handed to
     * createSun.
     */
    final SimpleDateFormat shown = new SimpleDateFormat("E MMM d yyyy");
    /**
     * Both fields are replaced whenever open runs again within a test.
     */
    ActivityController<SunriseActivity> controller;
    SunriseActivity activity;

    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The formatter took the default zone when it was built, before utc() changed it, so it
        // needs its own zone set.
        shown.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * setup runs create, start, post-create, resume and makes the activity visible, so its views
     * are laid out when this returns.
     */
    void open() {
        controller = Robolectric.buildActivity(SunriseActivity.class).setup();
        activity = controller.get();
    }

    void openAtGreenwich() {
        // commit writes synchronously, so the activity sees the preferences when it is created.
        Phone.greenwich("0").commit();
        open();
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Position 0 maps to the sun graph, 1 to the moon graph and 2 to the sun path graph; any other
     * position throws from the array index.
     */
    View tab(int position) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        return pager.findViewById(new int[]{R.id.sunGraph, R.id.moonGraph, R.id.sunPathGraph}[position]);
    }

    @Test
    public void opensWithThePlaceTodayTheTimeNowAndTheSunTab() throws Exception {
        openAtGreenwich();
        assertEquals("Greenwich", text(R.id.activity_city));
        assertEquals(shown.format(new Date()), text(R.id.current_date));
        Calendar now = Calendar.getInstance();
        int progress = ((SeekBar) activity.findViewById(R.id.seekBar3)).getProgress();
        // The bar counts quarter hours since midnight: at 15:40 it reads 15*4 + 40/15 = 62. The
        // tolerance of 1 covers a quarter-hour boundary passing between opening and reading the
        // clock.
        assertEquals(now.get(Calendar.HOUR_OF_DAY) * 4 + now.get(Calendar.MINUTE) / 15, progress, 1);
        View dial = tab(0);
        // Recomputes the shown day at the same place in UTC, so every label below has an expected
        // value from the same calculator.
        sunRiseData sun = new SunriseDataProvider().getSunrise(Phone.LAT, Phone.LNG, activity.cal.getTime(), "UTC");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        assertEquals(time.format(sun.sunrise), text(R.id.list_sunrise));
        assertEquals(time.format(sun.sunset), text(R.id.list_sunset));
        assertEquals(time.format(sun.civilrise), text(R.id.list_civilrise));
        assertEquals(time.format(sun.nautset), text(R.id.list_nautset));
        assertEquals(time.format(sun.astrorise), text(R.id.list_astrorise));
        assertEquals(sun.sunhours, text(R.id.list_sunhours));
        // The label is rounded, so it is compared as a number within 0.01.
        assertEquals(sun.declination, Double.parseDouble(text(R.id.list_sundec)), 0.01);
        // Each band colour the activity uses must cover more than 100 pixels of the dial; the
        // colour string is passed as the message so a failure names the band.
        for (String band : activity.suncolors) {
            assertTrue(band, Phone.pixels(dial, Color.parseColor(band)) > 100);
        }
        // On a winter day midnight is full night: the black disc under the face shows at the
        // dial's top (midnight), and no black lies left of the face.
        activity.createSun(shown.parse("Sat Dec 21 2024"), 0);
        dial = tab(0);
        Bitmap drawn = Phone.drawn(dial);
        // Half the dial's shorter side: a 400-pixel-wide dial gives (int)(1.5*400)/3 = 200, so the
        // first probe sits at (200, 100), midway between the top edge and the centre height.
        int radius = (int) (1.5 * Math.min(dial.getWidth(), dial.getHeight())) / 3;
        assertEquals(Color.BLACK, drawn.getPixel(dial.getWidth() / 2, radius / 2));
        // Beside the face's lower left, outside its circle.
        assertTrue(drawn.getPixel(dial.getWidth() / 2 - radius * 15 / 16, radius * 15 / 8) != Color.BLACK);
        // With no clockface preference written, the sun graph reports the 24-hour face.
        assertEquals("clock24hr", ((SunriseGraph) dial).getSettings().clockface);
        ((SunriseGraph) dial).destroy();
    }

    @Test
    public void moonTabShowsThePhaseAndTheMoonShadedByIt() {
        openAtGreenwich();
        View moon = tab(1);
        // Age in whole days, read from the label that the phase checks below rely on.
        int age = Integer.parseInt(text(R.id.list_moonage));
        assertEquals(activity.fillMaps.get(0).get("moonphase2"), text(R.id.list_moonphase));
        assertTrue(text(R.id.list_moonrise).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.list_moonset).matches("\\d\\d:\\d\\d:\\d\\d"));
        // The lit part of the disc grows from new moon (age 0) to full (15).
        double lit = Phone.pixels(moon, Phone.MOON);
        // Shaded pixels are counted as fully opaque ones with a red channel below 60.
        double shaded = Phone.pixels(moon, pixel -> Color.alpha(pixel) == 255 && Color.red(pixel) < 60);
        // Expected lit fraction is (1 - cos(2π·age/30))/2: age 0 gives 0, age 15 gives 1, and age
        // 8 gives about 0.55, each within 0.1.
        assertEquals((1 - Math.cos(age / 30.0 * 2 * Math.PI)) / 2, lit / (lit + shaded), 0.1);
        assertEquals("clock24hr", ((MoonGraph) moon).getSettings().clockface);
    }

    @Test
    public void positionTabShowsWhereTheSunAndMoonAreAndTheSkyChart() {
        openAtGreenwich();
        View chart = tab(2);
        SunriseDataProvider provider = new SunriseDataProvider();
        // Both positions use activity.cal, which holds the shown day at the slider's time.
        sunPositionData sun = provider.sunPosition(activity.cal.getTime(), Phone.LAT, Phone.LNG);
        moonPositionData moon = provider.moonPosition(activity.cal.getTime(), Phone.LAT, Phone.LNG);
        // The provider returns radians and the labels show degrees.
        assertEquals(Math.toDegrees(sun.alt), Double.parseDouble(text(R.id.list_sunalt)), 0.01);
        assertEquals(Math.toDegrees(sun.azm), Double.parseDouble(text(R.id.list_sunazm)), 0.01);
        assertEquals(Math.toDegrees(moon.alt), Double.parseDouble(text(R.id.list_moonalt)), 0.01);
        assertEquals(Math.toDegrees(moon.azm), Double.parseDouble(text(R.id.list_moonazm)), 0.01);
        // The sun's disc is bright above the horizon and dark yellow below it.
        int sunColor = sun.alt > 0 ? Color.YELLOW : activity.getColor(R.color.dkyellow);
        assertTrue(Phone.pixels(chart, sunColor) > 100);
    }

    @Test
    public void arrowsMoveOneDayAndRecompute() {
        openAtGreenwich();
        // Tracks the expected day alongside the activity: one step right, then two left, leaves it
        // one day before today.
        Calendar day = Calendar.getInstance();
        activity.findViewById(R.id.textRight).performClick();
        day.add(Calendar.DATE, 1);
        assertEquals(shown.format(day.getTime()), text(R.id.current_date));
        activity.findViewById(R.id.textLeft).performClick();
        activity.findViewById(R.id.textLeft).performClick();
        day.add(Calendar.DATE, -2);
        assertEquals(shown.format(day.getTime()), text(R.id.current_date));
        // The data map is rebuilt for the new day too, not just the label.
        assertEquals(shown.format(day.getTime()), activity.fillMaps.get(0).get("sundate"));
    }

    @Test
    public void dateFieldOpensAPickerAndShowsThePickedDay() {
        openAtGreenwich();
        activity.findViewById(R.id.current_date).performClick();
        // Clicking the date label shows a DatePickerDialog, taken here as the most recent dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.JUNE, 21);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the picker's listener run before the labels are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Fri Jun 21 2024", text(R.id.current_date));
        // Sunrise at Greenwich on this date falls at about 03:43 UTC, which
        // astronomyMatchesKnownValues in the provider tests also checks.
        assertTrue(text(R.id.list_sunrise).startsWith("03:4"));
    }

    @Test
    public void timeBarSetsQuarterHoursInTwelveOrTwentyFourHourForm() {
        openAtGreenwich();
        SeekBar bar = activity.findViewById(R.id.seekBar3);
        // 61 quarter hours is 15 hours and 1 quarter, so the label reads "15:15".
        bar.setProgress(61);
        assertEquals("15:15", text(R.id.current_time));
        // The map stores the altitude in degrees with two decimals, so the expected value is
        // formatted the same way.
        String sunalt = new DecimalFormat("##.00").format(Math.toDegrees(
                new SunriseDataProvider().sunPosition(activity.cal.getTime(), Phone.LAT, Phone.LNG).alt));
        assertEquals(sunalt, activity.fillMaps.get(0).get("sunalt"));

        // Reopening with the 12-hour preference rebuilds the activity so the new form is read.
        Phone.greenwich("0").putBoolean("time24hour", false).commit();
        open();
        bar = activity.findViewById(R.id.seekBar3);
        // 62 quarter hours is 15:30, shown in 12-hour form as "03:30".
        bar.setProgress(62);
        assertEquals("03:30", text(R.id.current_time));
        assertTrue(activity.fillMaps.get(0).get("sunrise").matches("\\d\\d:\\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void settingsMenuOpensSettingsAndItsReturnReloadsAndUpdatesWidgets() {
        openAtGreenwich();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings is started for a result and carries the preference id "0" that this activity
        // uses.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(settingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(0, settings.getIntExtra("ID_KEY", -1));

        // The return keeps the day shown and samples its positions at the new place.
        activity.findViewById(R.id.textRight).performClick();
        String nextDay = text(R.id.current_date);
        // Writes what the settings screen would save, then delivers RESULT_OK so the activity
        // reloads.
        Phone.greenwich("0").putString("city", "Royal Observatory").putString("sunriseColor", "#00FF00").putFloat("lat", -33.87f).commit();
        shadowOf(activity).receiveResult(settings, SunriseActivity.RESULT_OK, new Intent());
        assertEquals("Royal Observatory", text(R.id.activity_city));
        // Index 3 of the colour array carries the sunrise colour preference.
        assertEquals("#00FF00", activity.sunColorArray[3]);
        assertEquals(nextDay, text(R.id.current_date));
        // Row 18 of the position array must hold the altitude at 12:00 of the shown day, computed
        // at the new latitude.
        Calendar noon = (Calendar) activity.cal.clone();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        assertEquals(new SunriseDataProvider().sunPosition(noon.getTime(), -33.87f, Phone.LNG).alt, activity.sunPosArray[18][0], 1e-6);
        List<String> updated = new ArrayList<>();
        // Collects the short class names of every widget-update broadcast; containsAll ignores
        // other broadcasts and repeats.
        for (Intent sent : shadowOf(Phone.app()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) updated.add(sent.getComponent().getShortClassName());
        }
        assertTrue(updated.containsAll(List.of(".SunriseWidgetProvider", ".SunriseWidgetProvider_nodetail",
                ".SunriseWidgetProvider_x1", ".SunriseWidgetProvider_moononly")));
    }

    @Test
    public void helpMenuShowsTheHelpDialog() {
        openAtGreenwich();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Dialog help = ShadowDialog.getLatestDialog();
        // The help dialog's message view is looked up by the platform message id.
        assertTrue(help instanceof helpDialog);
        assertTrue(help.isShowing());
        TextView message = help.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.help_text), message.getText().toString());
    }

    @Test
    public void rateMenuOpensTheStoreOrElseTheWebPage() {
        openAtGreenwich();
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // Without activity checks, the first start is simply recorded with the store address.
        assertEquals(Uri.parse("market://details?id=com.talnovio.sunriseclock"), shadowOf(activity).getNextStartedActivity().getData());

        // From here a start that no installed activity resolves throws; only a browser for plain
        // web addresses is registered, so the store start fails and the activity falls back to the
        // web page.
        shadowOf(Phone.app()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("http://play.google.com/store/apps/details?id=com.talnovio.sunriseclock",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void automaticLocationRedrawsForAFixAndAMissingPlaceOpensSettings() throws Exception {
        // Automatic location is on for id "0", and no place is written for it.
        Phone.app().getSharedPreferences("0", 0).edit().putBoolean("autoloc", true).commit();
        Phone.fix(10, 10);
        open();
        // A fix arriving after the activity has registered for updates redraws the label as
        // latitude / longitude with four decimals.
        Phone.fix(40.7128, -74.006);
        ShadowLooper.idleMainLooper();
        assertEquals("40.7128 / -74.0060", text(R.id.activity_city));

        // With automatic location off and no place stored, moving the bar starts settings for id
        // "0".
        Phone.app().getSharedPreferences("0", 0).edit().putBoolean("autoloc", false).commit();
        open();
        ((SeekBar) activity.findViewById(R.id.seekBar3)).setProgress(5);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(settingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(0, settings.getIntExtra("ID_KEY", -1));
        // Settings is started exactly once.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingStopsLocationUpdatesAndRefreshesTheWidgets() {
        Phone.app().getSharedPreferences("0", 0).edit().putBoolean("autoloc", true).commit();
        Phone.fix(10, 10);
        open();
        LocationManager locations = Phone.app().getSystemService(LocationManager.class);
        // One update listener while resumed; pausing and stopping removes it.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        controller.pause().stop();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
        // The last broadcast sent on stop is the time refresh, aimed at the main widget provider.
        Intent refresh = shadowOf(Phone.app()).getBroadcastIntents().get(shadowOf(Phone.app()).getBroadcastIntents().size() - 1);
        assertEquals(SunriseWidgetProvider.REFRESH_TIME_ACTION, refresh.getAction());
        assertEquals(SunriseWidgetProvider.class.getName(), refresh.getComponent().getClassName());
    }

    @Test
    public void adViewIsAskedForAnAd() {
        openAtGreenwich();
        TextView ad = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ad.getText().toString());
        // The ad stays when the screen comes back from another one.
        controller.pause().stop().restart().start().resume();
        assertEquals("Ad", ad.getText().toString());
    }

    @Test
    public void moonPhaseNamesFollowTheMoonsAge() throws Exception {
        openAtGreenwich();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Date and expected phase name pairs; each date is evaluated at 12:00, and the order does
        // not matter because each createSun call recomputes the map.
        String[][] expected = {
                {"2024-01-11", "New Moon"}, {"2024-01-12", "Waxing Crescent"}, {"2024-01-18", "First Quarter"},
                {"2024-01-19", "Waxing Gibbous"}, {"2024-01-26", "Full Moon"}, {"2024-01-27", "Waning Gibbous"},
                {"2024-01-03", "Last Quarter"}, {"2024-01-04", "Waning Crescent"}};
        for (String[] pair : expected) {
            activity.createSun(day.parse(pair[0] + " 12:00"), 0);
            // The date is the assertion message, so a failure names the day.
            assertEquals(pair[0], pair[1], activity.fillMaps.get(0).get("moonphase2"));
        }
    }

    @Test
    public void listRowShowsADaysMap() {
        openAtGreenwich();
        // The adapter is built from the activity's own arrays, so its single row must match the
        // screen.
        SunriseAdapter adapter = new SunriseAdapter(activity, activity.fillMaps, activity.sunPosArray, activity.moonPosArray, activity.sunColorArray);
        // A null recycled view makes the adapter inflate a new row.
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals(1, adapter.getCount());
        assertEquals(activity.fillMaps.get(0).get("sundate"), ((TextView) row.findViewById(R.id.list_sundate)).getText().toString());
        assertEquals(text(R.id.list_sunrise), ((TextView) row.findViewById(R.id.list_sunrise)).getText().toString());
        assertEquals(activity.fillMaps.get(0).get("moonphase2"), ((TextView) row.findViewById(R.id.list_moonphase)).getText().toString());
        assertEquals(activity.fillMaps.get(0).get("moonazm"), ((TextView) row.findViewById(R.id.list_moonazm)).getText().toString());
        // The row is measured at an exact width of 400 and its natural height, then laid out so
        // that its sun graph has a size to draw into before pixels are counted.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 400, row.getMeasuredHeight());
        assertTrue(Phone.pixels(row.findViewById(R.id.sunGraph1), Color.parseColor(activity.suncolors[3])) > 100);
    }
}

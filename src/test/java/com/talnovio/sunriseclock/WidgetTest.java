/*
 * Robolectric tests for the four widget kinds, hosted in ShadowAppWidgetManager, which inflates
 * each widget's RemoteViews so that the tests can read real views. place creates a widget, commits
 * preferences under its id and redraws every widget through the static updateAppWidget, after
 * which text and image read the hosted views. blank overwrites a widget's time with "--" so that a
 * later redraw is visible. Further tests cover the clock service, tap intents, refresh broadcasts
 * and removal, each test running with UTC as the default zone.
 */
package com.talnovio.sunriseclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    final TimeZone savedZone = TimeZone.getDefault();
    final AppWidgetManager manager = AppWidgetManager.getInstance(Phone.app());
    /**
     * The shadow host creates widgets and returns their ids, and hands back the inflated view for
     * each id.
     */
    final ShadowAppWidgetManager host = shadowOf(manager);

    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Places a widget of the kind, configures it for Greenwich and lets it redraw. */
    int place(Class<? extends SunriseWidgetProvider> kind, int layout, boolean time24hour) {
        int id = host.createWidget(kind, layout);
        // 24-hour widgets hide the remaining daylight and 12-hour ones show it; every widget gets
        // background alpha 150.
        Phone.greenwich(Integer.toString(id)).putBoolean("time24hour", time24hour).putBoolean("showSunRemain", !time24hour)
                .putInt("widgetalpha", 150).commit();
        SunriseWidgetProvider.updateAppWidget(Phone.app());
        // Runs work that the redraw posted to the main looper.
        ShadowLooper.idleMainLooper();
        return id;
    }

    String text(int id, int view) {
        return ((TextView) host.getViewFor(id).findViewById(view)).getText().toString();
    }

    Bitmap image(int id, int view) {
        // The image view's drawable must be a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) ((ImageView) host.getViewFor(id).findViewById(view)).getDrawable()).getBitmap();
    }

    /** Blanks a widget's time, so that a redraw shows. */
    void blank(int id, int layout) {
        // A fresh layout with only the time set replaces the widget's views.
        RemoteViews views = new RemoteViews(Phone.app().getPackageName(), layout);
        views.setTextViewText(R.id.appwidget_time, "--");
        manager.updateAppWidget(id, views);
    }

    @Test
    public void eachKindIsDrawnFromTheProvidersRowInItsOwnLayout() throws Exception {
        int full = place(SunriseWidgetProvider.class, R.layout.sunrise_widget_provider, true);
        int twelve = place(SunriseWidgetProvider_nodetail.class, R.layout.sunrise_widget_provider_nodetail, false);
        int x1 = place(SunriseWidgetProvider_x1.class, R.layout.sunrise_widget_provider_x1, true);
        int moon = place(SunriseWidgetProvider_moononly.class, R.layout.sunrise_widget_provider_moononly, true);

        SimpleDateFormat stored = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
        // The provider cached this sunrise while drawing, so it is the exact value the widget
        // shows.
        Date sunrise = stored.parse(Phone.app().getSharedPreferences(Integer.toString(full), 0).getString("sunrise", null));
        assertEquals(new SimpleDateFormat("HH:mm").format(sunrise), text(full, R.id.appwidget_Sunrise));
        assertEquals("Greenwich", text(full, R.id.appwidget_location));
        assertTrue(text(full, R.id.appwidget_Sunset).matches("\\d\\d:\\d\\d"));
        assertTrue(text(full, R.id.appwidget_Moonrise).matches("\\d\\d:\\d\\d"));
        assertTrue(text(full, R.id.appwidget_time).matches("\\d\\d:\\d\\d"));
        assertEquals(new SimpleDateFormat("MMM d yyyy").format(new Date()), text(full, R.id.appwidget_date));
        // Hidden because this 24-hour widget was placed with showSunRemain off.
        assertEquals(View.GONE, host.getViewFor(full).findViewById(R.id.appwidget_Sunremain).getVisibility());
        // The background alpha equals the stored widgetalpha.
        assertEquals(150, Color.alpha(((ColorDrawable) host.getViewFor(full).getBackground()).getColor()));
        Bitmap dial = image(full, R.id.sunImage);
        // Each of these fixed colours must cover more than 100 pixels of the sun dial; the colour
        // is the failure message.
        for (String band : new String[]{"#220099", "#770077", "#CC7700", "#CCCC00"}) {
            assertTrue(band, Phone.pixels(dial, pixel -> pixel == Color.parseColor(band)) > 100);
        }
        assertTrue(Phone.pixels(image(full, R.id.moonImage), pixel -> pixel == Phone.MOON) > 0);

        assertTrue(text(twelve, R.id.appwidget_time).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("Greenwich", text(twelve, R.id.appwidget_location));
        // The layouts differ: the no-detail one has no sunrise field, x1 has no moon image, and
        // moon-only has no sun image.
        assertNull(host.getViewFor(twelve).findViewById(R.id.appwidget_Sunrise));
        assertNotNull(image(x1, R.id.sunImage));
        assertNull(host.getViewFor(x1).findViewById(R.id.moonImage));
        assertNotNull(image(moon, R.id.moonImage));
        assertTrue(text(moon, R.id.appwidget_Moonset).matches("\\d\\d:\\d\\d"));
        assertNull(host.getViewFor(moon).findViewById(R.id.sunImage));

        // A widget in another zone, redrawn in the same pass, shows its clock in its zone and
        // leaves the next widget's times as they are.
        int tokyo = place(SunriseWidgetProvider.class, R.layout.sunrise_widget_provider, true);
        int last = place(SunriseWidgetProvider.class, R.layout.sunrise_widget_provider, true);
        // Only this widget gets another zone before the next redraw.
        Phone.app().getSharedPreferences(Integer.toString(tokyo), 0).edit().putString("tz", "Asia/Tokyo").commit();
        SimpleDateFormat inTokyo = new SimpleDateFormat("HH:mm");
        inTokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String before = inTokyo.format(new Date());
        SunriseWidgetProvider.updateAppWidget(Phone.app());
        ShadowLooper.idleMainLooper();
        // Either minute is accepted, in case the clock ticks between reading the time and
        // redrawing.
        assertTrue(text(tokyo, R.id.appwidget_time).equals(before) || text(tokyo, R.id.appwidget_time).equals(inTokyo.format(new Date())));
        // The widget drawn after the Tokyo one keeps the same sunrise as the first, so one
        // widget's zone does not carry over to the next.
        assertEquals(text(full, R.id.appwidget_Sunrise), text(last, R.id.appwidget_Sunrise));
    }

    @Test
    public void clockServiceRunsInTheForegroundAndRedrawsOnEachTick() {
        int id = place(SunriseWidgetProvider.class, R.layout.sunrise_widget_provider, true);
        // Placing a widget started the clock service.
        assertEquals(ClockService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        // Start flags 0 and start id 1; the started service must post a foreground notification.
        Service service = Robolectric.buildService(ClockService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        blank(id, R.layout.sunrise_widget_provider);
        // A time tick redraws the blanked widget.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertNotEquals("--", text(id, R.id.appwidget_time));
    }

    @Test
    public void tappingThePicturesOpensTheMainScreenForThatWidget() {
        int id = place(SunriseWidgetProvider_moononly.class, R.layout.sunrise_widget_provider_moononly, true);
        host.getViewFor(id).findViewById(R.id.moonImage).performClick();
        ShadowLooper.idleMainLooper();
        // The tap's pending intent opens the main screen with the tapped widget's id.
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(SunriseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("ID_KEY", -1));
    }

    @Test
    public void tappingTheTimeOpensTheFirstAlarmClockThatStarts() {
        int id = place(SunriseWidgetProvider.class, R.layout.sunrise_widget_provider, true);
        // With activity checks on and only this clock activity registered, the start that succeeds
        // is this one.
        shadowOf(Phone.app()).checkActivities(true);
        ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(clock);
        host.getViewFor(id).findViewById(R.id.appwidget_time).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(clock, shadowOf(Phone.app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void refreshBroadcastsRedrawEveryWidget() {
        int full = place(SunriseWidgetProvider.class, R.layout.sunrise_widget_provider, true);
        int narrow = place(SunriseWidgetProvider_nodetail.class, R.layout.sunrise_widget_provider_nodetail, true);
        // Each action is tested separately, with both widgets blanked first, and the action is the
        // failure message.
        for (String action : new String[]{SunriseWidgetProvider.REFRESH_SUN_ACTION, SunriseWidgetProvider.REFRESH_TIME_ACTION}) {
            blank(full, R.layout.sunrise_widget_provider);
            blank(narrow, R.layout.sunrise_widget_provider_nodetail);
            Phone.app().sendBroadcast(new Intent(Phone.app(), SunriseWidgetProvider.class).setAction(action));
            ShadowLooper.idleMainLooper();
            assertNotEquals(action, "--", text(full, R.id.appwidget_time));
            assertNotEquals(action, "--", text(narrow, R.id.appwidget_time));
        }
    }

    @Test
    public void removingAWidgetClearsItsSettingsAndTheLastStopsTheClock() {
        int id = place(SunriseWidgetProvider_x1.class, R.layout.sunrise_widget_provider_x1, true);
        // Deletion carries the widget's id; the following disable broadcast marks the last widget
        // gone.
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(Phone.app(), SunriseWidgetProvider_x1.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Phone.app().sendBroadcast(deleted);
        Phone.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(Phone.app(), SunriseWidgetProvider_x1.class));
        ShadowLooper.idleMainLooper();
        // The widget's preference file is left empty, and the clock service is stopped.
        assertTrue(Phone.app().getSharedPreferences(Integer.toString(id), 0).getAll().isEmpty());
        assertEquals(ClockService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
    }
}

/*
 * Drives the widget settings screen under Robolectric for one widget id. Each test first seeds
 * that widget's SharedPreferences file, which is named by the id, usually through Phone.greenwich.
 * Then open() builds the activity, and the test reads views, dialogs and the saved file back. A
 * shadow Geocoder answers from a small place list that is rebuilt before each test, so name and
 * position lookups give predictable results. Dialogs are found with ShadowDialog.getLatestDialog,
 * and their widgets by walking the decor view.
 */
package com.talnovio.sunriseclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Installs PhoneGeocoder in place of Geocoder's real lookups for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.PhoneGeocoder.class)
public class SettingsActivityTest {
    /**
     * Sent as the widget-id extra and, through Integer.toString, used as the preferences file name
     * "12" that both the seeding and saved() use.
     */
    static final int WIDGET = 12;
    ActivityController<settingsActivity> controller;
    settingsActivity activity;

    /** The phone's geocoder: it knows the places in its list, by name and by position. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static and so shared by every test; knownPlaces clears it first so that entries never
         * pile up across runs.
         */
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address place : places) {
                // Matching is by prefix on the full locality. "Beulah North Dakota United States"
                // finds Beulah, while "Beu" finds nothing because it does not start with "Beulah".
                if (name.startsWith(place.getLocality())) found.add(place);
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address place : places) {
                // A place matches when it is within 0.1 degrees in both latitude and longitude.
                // The Phone.LAT, Phone.LNG fix therefore reverse-geocodes to Greenwich and never
                // to Beulah, about 100 degrees away in longitude.
                if (Math.abs(place.getLatitude() - latitude) < 0.1 && Math.abs(place.getLongitude() - longitude) < 0.1) found.add(place);
            }
            return found;
        }
    }

    @Before
    public void knownPlaces() {
        PhoneGeocoder.places.clear();
        // Greenwich uses Phone's constants, so a location fix from Phone.fix and a geocoder answer
        // agree on the same place.
        for (Object[] known : new Object[][]{{"Beulah", 47.2633, -101.7779}, {"Greenwich", Phone.LAT, Phone.LNG}}) {
            Address place = new Address(Locale.US);
            place.setLocality((String) known[0]);
            place.setLatitude((Double) known[1]);
            place.setLongitude((Double) known[2]);
            PhoneGeocoder.places.add(place);
        }
    }

    void open() {
        Intent intent = new Intent(Phone.app(), settingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        controller = Robolectric.buildActivity(settingsActivity.class, intent).setup();
        activity = controller.get();
        // Lets work that the activity posted while starting up finish before the test reads its
        // views.
        ShadowLooper.idleMainLooper();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    int color(int id) {
        // The colour buttons are expected to carry a ColorDrawable background; any other drawable
        // fails here with a ClassCastException.
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    SharedPreferences saved() {
        // Clicks Save first, so every call writes the screen's current state before the
        // preferences are returned.
        view(R.id.saveButton).performClick();
        return Phone.app().getSharedPreferences(Integer.toString(WIDGET), 0);
    }

    /** The views of the type in a dialog, in their order. */
    static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        // Pre-order walk: a matching view is added before its children. The picker's bars
        // therefore come back in the order they were added, red, green, blue.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void opensWithTheWidgetsStoredSettings() {
        // The face "clock24hr_top_green" is expected to be entry 1 of the noon-at-top list, which
        // the spinner should select because noonTop is true.
        Phone.greenwich(Integer.toString(WIDGET)).putString("tz", "Europe/London").putBoolean("noonTop", true)
                .putBoolean("time24hour", false).putInt("widgetalpha", 200).putString("civilColor", "#112233")
                .putString("clockface", "clock24hr_top_green").commit();
        open();
        assertEquals("Greenwich", text(R.id.currLocation));
        assertEquals("51.4779", text(R.id.currLat));
        assertTrue(((CheckBox) view(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkBox2)).isChecked());
        assertFalse(((CheckBox) view(R.id.autoLocCheckbox)).isChecked());
        assertEquals(200, ((SeekBar) view(R.id.seekBar)).getProgress());
        assertEquals(Color.parseColor("#112233"), color(R.id.civilColor));
        // sunriseColor is not seeded, so the button should fall back to #CCCC00, the first colour
        // of the Default theme.
        assertEquals(Color.parseColor("#CCCC00"), color(R.id.sunriseColor));
        Spinner zones = view(R.id.timeZone);
        assertEquals(activity.tzArray.size(), zones.getCount());
        // The spinner is expected to list every zone the activity loaded, and there are more than
        // 300 of them.
        assertTrue(zones.getCount() > 300);
        assertEquals("Europe/London", zones.getSelectedItem());
        Spinner faces = view(R.id.spinner1);
        assertTrue(faces.getAdapter() instanceof ClockFaceAdapter);
        assertEquals(1, faces.getSelectedItemPosition());
        assertEquals(activity.getResources().getStringArray(R.array.clockFaces_2).length, faces.getCount());
    }

    @Test
    public void placesComeFromTheDatabaseWithRegionsInTheirLabels() throws Exception {
        DataBaseHelper database = new DataBaseHelper(Phone.app());
        // createDataBase copies the shipped file only if it is absent, so it must run before
        // openDataBase even on a fresh install.
        database.createDataBase();
        database.openDataBase();
        List<String[]> rows = database.getTimezones();
        database.close();
        assertTrue(rows.size() > 300);
        List<String> zones = new ArrayList<>();
        for (String[] row : rows) zones.add(row[3]);
        assertArrayEquals(new String[]{"Beulah", "United States", "North Dakota", "America/North_Dakota/Beulah"},
                rows.get(zones.indexOf("America/North_Dakota/Beulah")));
        // A row with no region keeps null in slot 2 rather than an empty string.
        assertArrayEquals(new String[]{"New York", "United States", null, "America/New_York"},
                rows.get(zones.indexOf("America/New_York")));

        open();
        // Labels are expected to join city, region when it is not null, and country with spaces.
        // Beulah's label includes "North Dakota", while London has no region part.
        assertEquals("America/North_Dakota/Beulah", activity.locArray.get("Beulah North Dakota United States"));
        assertEquals("Europe/London", activity.locArray.get("London Britain (UK)"));
    }

    @Test
    public void citySearchSuggestsPlacesAndPickingOneFillsItsZoneAndCoordinates() throws InterruptedException {
        Phone.greenwich(Integer.toString(WIDGET)).commit();
        open();
        AutoCompleteTextView city = view(R.id.newLocation);
        city.requestFocus();
        city.setText("Beu");
        // The adapter filters on a thread of its own and hands the suggestions to the main looper.
        for (long end = System.currentTimeMillis() + 5000; city.getAdapter().getCount() != 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Beulah North Dakota United States", city.getAdapter().getItem(0));
        city.setText("Beulah North Dakota United States");
        // The click listener is called directly at position 0, in place of a tap on the
        // suggestion, after the full label has been typed into the field.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("America/North_Dakota/Beulah", ((Spinner) view(R.id.timeZone)).getSelectedItem());
        assertEquals("47.2633", text(R.id.newLat));
        assertEquals("-101.7779", text(R.id.newLon));
        assertEquals("Beulah North Dakota United States", text(R.id.newLocation));
    }

    @Test
    public void typedCoordinatesMakeThePlaceUnknownAndAreCheckedAgainstTheirRanges() {
        Phone.greenwich(Integer.toString(WIDGET)).commit();
        open();
        EditText lat = view(R.id.newLat), lon = view(R.id.newLon);
        // The latitude range is -90 to 90 inclusive: -90 is kept and also makes the place
        // "Unknown", while 91 clears the field and shows a toast.
        lat.setText("-90");
        assertEquals("Unknown", text(R.id.newLocation));
        assertEquals("-90", text(R.id.newLat));
        lat.setText("91");
        assertEquals("", text(R.id.newLat));
        assertEquals("Invalid coordinates", ShadowToast.getTextOfLatestToast());
        // The longitude range is -180 to 180: 180 is kept and -181 is cleared.
        lon.setText("180");
        assertEquals("180", text(R.id.newLon));
        lon.setText("-181");
        assertEquals("", text(R.id.newLon));
        lon.setText("12");
        // Clearing a field that held a number is expected to put back "0" rather than leave it
        // empty.
        lon.setText("");
        assertEquals("0", text(R.id.newLon));
        // A number still being typed is left as it is.
        lat.setText("-.");
        lon.setText("-.");
        assertEquals("-.", text(R.id.newLat));
        assertEquals("-.", text(R.id.newLon));
    }

    @Test
    public void myLocationButtonFillsThePlaceFromTheCurrentFix() {
        // The zone is stored as Asia/Tokyo while the default zone is set to Europe/London, so an
        // expected Europe/London shows that the button took the device's zone. The finally block
        // restores the default for the other tests.
        Phone.greenwich(Integer.toString(WIDGET)).putString("tz", "Asia/Tokyo").commit();
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            open();
            // The fix is delivered after open, so the activity's location request is in place to
            // receive it.
            Phone.fix(Phone.LAT, Phone.LNG);
            ShadowLooper.idleMainLooper();
            view(R.id.myLocButton).performClick();
            assertEquals("51.4779", text(R.id.newLat));
            assertEquals("-0.0015", text(R.id.newLon));
            assertEquals("Greenwich", text(R.id.newLocation));
            assertEquals("Europe/London", ((Spinner) view(R.id.timeZone)).getSelectedItem());
            // Leaving with Back stops the location updates.
            activity.onBackPressed();
            controller.pause().stop().destroy();
            // After Back and teardown, no location listener may still be registered.
            assertEquals(0, shadowOf(Phone.app().getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void colourButtonsOpenThePickerAtTheirColourWithTheirDefault() {
        Phone.greenwich(Integer.toString(WIDGET)).putString("civilColor", "#337700").putString("sunriseColor", "#010203").commit();
        open();
        view(R.id.civilColor).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        List<SeekBar> bars = all(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
        // The stored civil colour #337700 has red 0x33, so bar 0, the red bar, should start at 51.
        assertEquals(0x33, bars.get(0).getProgress());
        // Raising red to 0xFF and pressing OK turns #337700 into #FF7700.
        bars.get(0).setProgress(0xFF);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(picker.isShowing());
        assertEquals(Color.parseColor("#FF7700"), color(R.id.civilColor));

        view(R.id.sunriseColor).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.parseColor("#CCCC00"), color(R.id.sunriseColor));
        SharedPreferences saved = saved();
        // Colours are expected to be saved as "#RRGGBB" strings in upper case.
        assertEquals("#FF7700", saved.getString("civilColor", null));
        assertEquals("#CCCC00", saved.getString("sunriseColor", null));
    }

    @Test
    public void colourThemeSetsAllFourBandColours() {
        Phone.greenwich(Integer.toString(WIDGET)).commit();
        open();
        view(R.id.colorTheme).performClick();
        Dialog themes = ShadowDialog.getLatestDialog();
        assertTrue(themes instanceof ColorThemeDialog);
        ListView list = all(themes.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        assertEquals("Default", list.getItemAtPosition(0));
        // Position 1 is the Ocean theme, so all four buttons should take Ocean's colours and the
        // dialog should close.
        list.performItemClick(list, 1, 1);
        assertFalse(themes.isShowing());
        colorThemeData ocean = ColorThemeDialog.themes[1];
        assertEquals(Color.parseColor(ocean.getSun()), color(R.id.sunriseColor));
        assertEquals(Color.parseColor(ocean.getCivil()), color(R.id.civilColor));
        assertEquals(Color.parseColor(ocean.getNautical()), color(R.id.nauticalColor));
        assertEquals(Color.parseColor(ocean.getAstro()), color(R.id.astronomicalColor));
        SharedPreferences saved = saved();
        // Bands are stored under keys that differ from the listener keys, for example astroColor
        // for astronomical.
        assertEquals(ocean.getAstro(), saved.getString("astroColor", null));
        assertEquals(ocean.getNautical(), saved.getString("nauticalColor", null));
    }

    @Test
    public void noonAtTopSwitchesTheClockFacesAndTheChosenFaceIsSaved() {
        Phone.greenwich(Integer.toString(WIDGET)).commit();
        open();
        Spinner faces = view(R.id.spinner1);
        // noonTop is unset, so the first face of the ordinary list, "clock24hr", is selected; each
        // spinner item is a map whose "text" holds the face name.
        assertEquals("clock24hr", ((Map<?, ?>) faces.getSelectedItem()).get("text"));
        ((CheckBox) view(R.id.checkBox)).setChecked(true);
        // Checking noon-at-top should refill the spinner from clockFaces_2, so its entry 0 must
        // match that array's first name.
        String[] top = activity.getResources().getStringArray(R.array.clockFaces_2);
        assertEquals(top[0], ((Map<?, ?>) faces.getItemAtPosition(0)).get("text"));
        faces.setSelection(1);
        ShadowLooper.idleMainLooper();
        SharedPreferences saved = saved();
        assertEquals(top[1], saved.getString("clockface", null));
        assertTrue(saved.getBoolean("noonTop", false));
    }

    @Test
    public void automaticLocationHidesTheManualPlace() {
        Phone.greenwich(Integer.toString(WIDGET)).commit();
        open();
        CheckBox automatic = view(R.id.autoLocCheckbox);
        assertEquals(View.VISIBLE, view(R.id.tableLayout2).getVisibility());
        automatic.setChecked(true);
        // Automatic location hides the manual place table with GONE, and unchecking shows it
        // again.
        assertEquals(View.GONE, view(R.id.tableLayout2).getVisibility());
        automatic.setChecked(false);
        assertEquals(View.VISIBLE, view(R.id.tableLayout2).getVisibility());
    }

    @Test
    public void saveStoresTheWidgetsSettingsAndRedrawsWhileCancelStoresNothing() {
        Phone.greenwich(Integer.toString(WIDGET)).putString("tz", "Europe/London").commit();
        open();
        ((EditText) view(R.id.newLat)).setText("40.7128");
        ((EditText) view(R.id.newLon)).setText("-74.006");
        ((CheckBox) view(R.id.checkBox5)).setChecked(true);
        ((SeekBar) view(R.id.seekBar)).setProgress(128);
        SharedPreferences saved = saved();
        // Typing coordinates makes the place "Unknown", and that is what gets stored as the city.
        assertEquals("Unknown", saved.getString("city", null));
        assertEquals(40.7128, saved.getFloat("lat", 0), 0.0001);
        assertEquals(-74.006, saved.getFloat("lng", 0), 0.0001);
        // Only the coordinates were typed, so the seeded zone is saved unchanged.
        assertEquals("Europe/London", saved.getString("tz", null));
        assertTrue(saved.getBoolean("showSunRemain", false));
        assertEquals(128, saved.getInt("widgetalpha", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
        // Saving should end with a REFRESH_TIME_ACTION broadcast as the last one sent, after which
        // the activity finishes with RESULT_OK.
        assertEquals(SunriseWidgetProvider.REFRESH_TIME_ACTION, sent.get(sent.size() - 1).getAction());

        // A new activity opens over the same file. "-" is not a valid latitude, so Save should
        // show a toast and leave the stored 40.7128 in place.
        open();
        ((EditText) view(R.id.newLat)).setText("-");
        saved();
        assertEquals("Don't have a valid location", ShadowToast.getTextOfLatestToast());
        assertEquals(40.7128, Phone.app().getSharedPreferences(Integer.toString(WIDGET), 0).getFloat("lat", 0), 0.0001);

        open();
        ((EditText) view(R.id.newLat)).setText("10");
        // Cancel stores nothing, so the typed 10 is lost, and the activity finishes with
        // RESULT_CANCELED.
        view(R.id.cancelButton).performClick();
        assertEquals(40.7128, Phone.app().getSharedPreferences(Integer.toString(WIDGET), 0).getFloat("lat", 0), 0.0001);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}

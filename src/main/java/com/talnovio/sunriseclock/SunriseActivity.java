/*
 * Shows sun and moon rise, set and twilight times plus sky positions for one chosen day and place,
 * and hands them to a tabbed pager. onCreate reads the widget id from the launching intent, loads
 * that id's settings and wires the date box, the day arrows and the time seek bar, then calls
 * dateChanged for the first draw. dateChanged samples sun and moon altitude and azimuth across the
 * day of cal into the shared position arrays, then calls createSun. createSun reloads the
 * settings, formats the day's times into the single map in fillMaps and pushes the maps, colours
 * and arrays to the adapter. The fields cal, p, fillMaps and the arrays are shared by every path,
 * and moving the time with the seek bar calls only createSun.
 */
package com.talnovio.sunriseclock;

import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Also registered as a SensorEventListener, though both sensor callbacks below are empty.
 */
public class SunriseActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Used both as the pager adapter's behaviour flag and as the request code for the settings
     * activity; onActivityResult does not check the code.
     */
    public static final int BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 0;
    /**
     * Minimum distance in metres between location updates, passed to requestLocationUpdates with a
     * minimum time of 0.
     */
    static final int MIN_DISTANCE = 100;
    //initialize the adapter
    SunFragmentPagerAdapter tpAdapter = new SunFragmentPagerAdapter(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    Animation animMove;
    private AdView adView;
    /**
     * Last fix delivered to the location listener; startLM returns it and it stays null until a
     * first fix arrives.
     */
    private Location loc = null;
    private final locationHelper locHelper = new locationHelper();
    private float downX;
    private float upX;
    private float downY;
    private float upY;
    /**
     * Selects the SharedPreferences file read by getSettings; 0 when the activity starts without
     * extras.
     */
    int widgetId;
    /**
     * Set once settings are opened to ask for a missing location, so that redraws before their
     * result open no more.
     */
    boolean askedLocation;
    /**
     * One row per 40-minute sample, so 36 rows cover 1440 minutes, one day; column 0 is altitude
     * and column 1 azimuth, stored as sunPosition returns them, without the Math.toDegrees
     * conversion createSun applies for display.
     */
    double[][] sunPosArray = new double[36][2];
    double[][] moonPosArray = new double[36][2];
    /**
     * Ordered astronomical, nautical, civil, sunrise; filled from p in onCreate and after settings
     * return.
     */
    String[] sunColorArray = new String[4];
    /**
     * After each createSun this holds exactly one map, because the list is cleared before the map
     * is added.
     */
    List<HashMap<String, String>> fillMaps = new ArrayList<>();
    /**
     * Default colours for getSettings, indexed in the same order as sunColorArray: 0 astronomical
     * through 3 sunrise.
     */
    final String[] suncolors = {"#220099", "#770077", "#CC7700", "#CCCC00"};
    //Define a new settings control
    appSettings p = new appSettings();
    //calendar & formatters
    Calendar cal = Calendar.getInstance();
    /**
     * The seconds formats (dateFormat, dateFormat4) are for the event times and the minute formats
     * (dateFormat2, dateFormat5) for the seek bar label; p.time24hour picks the 12- or 24-hour
     * one.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a");
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("hh:mm");
    SimpleDateFormat dateFormat3 = new SimpleDateFormat("E MMM d yyyy");
    SimpleDateFormat dateFormat4 = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat dateFormat5 = new SimpleDateFormat("HH:mm");
    /**
     * df gives two decimals for declination and angles; df2 gives four for the coordinates shown
     * when no city is set.
     */
    DecimalFormat df = new DecimalFormat("##.00");
    DecimalFormat df2 = new DecimalFormat("##.0000");
    // Button left and right handlers
    View.OnClickListener leftHandler = v -> cal_Prev();
    View.OnClickListener rightHandler = v -> cal_Next();
    SeekBar.OnSeekBarChangeListener seekHandler = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            TextView timeBox = findViewById(R.id.current_time);
            // Each seek step is 15 minutes: progress 38 gives 570 minutes, so hour 9 and minute
            // 30.
            double timeMins = progress * 15;
            // Only hour and minute change; the selected day in cal stays.
            cal.set(Calendar.HOUR_OF_DAY, (int) (timeMins / 60));
            cal.set(Calendar.MINUTE, (int) (timeMins % 60));
            if (!p.time24hour)
                timeBox.setText(dateFormat2.format(cal.getTime()));
            else
                timeBox.setText(dateFormat5.format(cal.getTime()));
            // The date is unchanged, so only the text values are rebuilt and the day's position
            // arrays are kept.
            createSun(cal.getTime(), widgetId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Display the main activity_main layout
        setContentView(R.layout.activity_main);
        //set up click listeners
        EditText eDate = findViewById(R.id.current_date);
        TextView nRight = findViewById(R.id.textRight);
        TextView nLeft = findViewById(R.id.textLeft);
        SeekBar seekBar = findViewById(R.id.seekBar3);
        nRight.setOnClickListener(rightHandler);
        nLeft.setOnClickListener(leftHandler);
        seekBar.setOnSeekBarChangeListener(seekHandler);
        // Initiate Admob
        boolean show_ads = getResources().getBoolean(R.bool.show_ads);
        adView = findViewById(R.id.adView);
        if (show_ads) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
        //Widget ID
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt also yields 0 when the key is absent, so both paths default to the same
        // preference file.
        if (extras == null) widgetId = 0;
        else widgetId = extras.getInt("ID_KEY");
        //restore app settings
        p = getSettings(widgetId);
        //sun colors
        sunColorArray[0] = p.astroColor;
        sunColorArray[1] = p.nauticalColor;
        sunColorArray[2] = p.civilColor;
        sunColorArray[3] = p.sunriseColor;
        //Set the date on the activity
        eDate.setText(dateFormat3.format(new Date()));
        // The constructor registers the new object as the date box's click listener, which keeps
        // it alive.
        new setDate(this, eDate);
        //start location manager
        if (p.autoloc) locHelper.startLM();
        Date currentTime = new Date();
        // Adjust the time so the seek bar is set to the current time at progress change
        // we have to adjust the time here to the location of the chart .
        cal.setTime(SunriseDataProvider.adjustTime(currentTime, p.timezone));
        // Converts the time to 15-minute steps, e.g. 14:37 gives 14*4 + 37/15 = 56 + 2 = 58; if
        // this changes the progress, the seek listener runs and calls createSun.
        seekBar.setProgress((cal.get(Calendar.HOUR_OF_DAY) * 4) + cal.get(Calendar.MINUTE) / 15);
        // ViewPager
        ViewPager viewPager = findViewById(R.id.viewPager);
        //setup the fragment view pager
        tpAdapter.setData(fillMaps, sunColorArray, sunPosArray, moonPosArray);
        viewPager.setAdapter(tpAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Fills the position arrays for cal's day and then runs createSun, producing the first
        // complete draw.
        dateChanged();
    }

    //destroy the current activity_main
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    //stop the current activity_main
    @Override
    protected void onStop() {
        super.onStop();
        // Location updates stop whenever the activity is no longer visible, and onRestart starts
        // them again.
        locHelper.stopLM();

        // update widget
        Context context = getBaseContext();
        // Only SunriseWidgetProvider gets this refresh; all four provider classes are updated
        // after settings return.
        Intent intent = new Intent(context, SunriseWidgetProvider.class);
        intent.setAction(SunriseWidgetProvider.REFRESH_TIME_ACTION);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Uses the autoloc flag from the last time settings were loaded.
        if (p.autoloc) locHelper.startLM();
    }

    //Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Activity items to menu
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // createSun reloads p from preferences, and dateChanged then samples the shown day's
        // positions for them. The colour copy below must come after it so the new settings are
        // picked up.
        askedLocation = false;
        createSun(cal.getTime(), widgetId);
        dateChanged();
        sunColorArray[0] = p.astroColor;
        sunColorArray[1] = p.nauticalColor;
        sunColorArray[2] = p.civilColor;
        sunColorArray[3] = p.sunriseColor;

        // Update widgets
        Intent intent = new Intent(this, SunriseWidgetProvider.class);
        Intent intent2 = new Intent(this, SunriseWidgetProvider_nodetail.class);
        Intent intent3 = new Intent(this, SunriseWidgetProvider_x1.class);
        Intent intent4 = new Intent(this, SunriseWidgetProvider_moononly.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplication());

        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids1 = appWidgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), SunriseWidgetProvider.class));
        int[] ids2 = appWidgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), SunriseWidgetProvider_nodetail.class));
        int[] ids3 = appWidgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), SunriseWidgetProvider_x1.class));
        int[] ids4 = appWidgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), SunriseWidgetProvider_moononly.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids3);
        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids4);

        this.sendBroadcast(intent);
        this.sendBroadcast(intent2);
        this.sendBroadcast(intent3);
        this.sendBroadcast(intent4);
    }

    //handle menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //get selected item ID
        int itemId = item.getItemId();
        //check for settings selection
        if (itemId == R.id.action_settings) {
            //prepare the intent and pass the widget ID to the activity_main
            Intent intent = new Intent(getBaseContext(), settingsActivity.class);
            // Passing the id makes the settings screen edit the same preference file that
            // getSettings reads here.
            intent.putExtra("ID_KEY", widgetId);
            //launch settings by starting activity_main from this one
            startActivityForResult(intent, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
        //check for help selection
        if (itemId == R.id.action_help) {
            //create the help dialog
            helpDialog help = new helpDialog(this);
            //show help dialog
            help.show();
        }
        //check for rate selection
        if (itemId == R.id.action_rate) {
            //open the store page, falling back to the web page
            Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // If no store app handles the market link, startActivity throws
            // ActivityNotFoundException and the catch opens the web page instead.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
            }
        }
        //returning true because we have handled the menu selection
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    //advance one day and update
    public void cal_Next() {
        // Calendar.add rolls over month and year ends, e.g. Jan 31 to Feb 1, and keeps the time of
        // day; dateChanged then resamples positions for the new day.
        cal.add(Calendar.DATE, 1);
        dateChanged();
    }

    //go back one day and update
    public void cal_Prev() {
        cal.add(Calendar.DATE, -1);
        dateChanged();
    }

    /**
     * Reloads settings, resolves coordinates and builds the text values for currentDate, which
     * also becomes the new value of cal. Every redraw path ends here.
     */
    public void createSun(Date currentDate, int widgetId) {
        //initialize sun data provider
        SunriseDataProvider sun_calc = new SunriseDataProvider();
        //restore app settings
        p = getSettings(widgetId);
        //clear previous data
        fillMaps.clear();
        TextView cityView = findViewById(R.id.activity_city);
        EditText current_date = findViewById(R.id.current_date);
        //ask for a location if none is set
        if (p.latitude == 0 && p.longitude == 0 && !p.autoloc && !askedLocation) {
            askedLocation = true;
            Intent pref = new Intent(getBaseContext(), settingsActivity.class);
            pref.putExtra("ID_KEY", widgetId);
            startActivityForResult(pref, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
        if (p.autoloc) {
            // Coordinates come from the provider's last known fix, not from the loc field; with no
            // fix, getLastLoc leaves them as a new appSettings has them.
            appSettings loc = locHelper.getLastLoc();
            p.latitude = loc.latitude;
            p.longitude = loc.longitude;
        }
        //set city, or coordinates if the city is unknown
        if (p.city.equalsIgnoreCase("unknown"))
            cityView.setText(df2.format(p.latitude) + " / " + df2.format(p.longitude));
        else
            cityView.setText(p.city);
        //set the date in the box
        cal.setTime(currentDate);
        current_date.setText(dateFormat3.format(cal.getTime()));
        //construct sunrise data with selected times
        sunRiseData sr_data = sun_calc.getSunrise(p.latitude, p.longitude, cal.getTime(), p.timezone);
        //current moon phase data
        int mphase = (int) (sun_calc.moonPhaseData(cal.getTime()));
        //get the moonrise
        moonRiseData mr_data = sun_calc.getMoonrise(p.latitude, p.longitude, cal.getTime());
        //get the sun position
        sunPositionData spd = sun_calc.sunPosition(cal.getTime(), p.latitude, p.longitude);
        moonPositionData mpd = sun_calc.moonPosition(cal.getTime(), p.latitude, p.longitude);
        // first build a hashmap array with the needed values
        HashMap<String, String> fillMap1 = new HashMap<>();

        // Only the format differs between the two branches; every branch stores the same ten keys.
        if (!p.time24hour) {
            fillMap1.put("sunrise", dateFormat.format(sr_data.sunrise));
            fillMap1.put("sunset", dateFormat.format(sr_data.sunset));
            fillMap1.put("civilrise", dateFormat.format(sr_data.civilrise));
            fillMap1.put("civilset", dateFormat.format(sr_data.civilset));
            fillMap1.put("nautrise", dateFormat.format(sr_data.nautrise));
            fillMap1.put("nautset", dateFormat.format(sr_data.nautset));
            fillMap1.put("astrorise", dateFormat.format(sr_data.astrorise));
            fillMap1.put("astroset", dateFormat.format(sr_data.astroset));
            fillMap1.put("moonrise", dateFormat.format(mr_data.moonrise));
            fillMap1.put("moonset", dateFormat.format(mr_data.moonset));
        } else {
            fillMap1.put("sunrise", dateFormat4.format(sr_data.sunrise));
            fillMap1.put("sunset", dateFormat4.format(sr_data.sunset));
            fillMap1.put("civilrise", dateFormat4.format(sr_data.civilrise));
            fillMap1.put("civilset", dateFormat4.format(sr_data.civilset));
            fillMap1.put("nautrise", dateFormat4.format(sr_data.nautrise));
            fillMap1.put("nautset", dateFormat4.format(sr_data.nautset));
            fillMap1.put("astrorise", dateFormat4.format(sr_data.astrorise));
            fillMap1.put("astroset", dateFormat4.format(sr_data.astroset));
            fillMap1.put("moonrise", dateFormat4.format(mr_data.moonrise));
            fillMap1.put("moonset", dateFormat4.format(mr_data.moonset));
        }
        fillMap1.put("sundate", dateFormat3.format(cal.getTime()));
        fillMap1.put("sundecl", df.format(sr_data.declination));
        fillMap1.put("moonphase", Integer.toString(mphase));
        fillMap1.put("sunhours", sr_data.sunhours);
        // Stored as the text "true" or "false", like noonattop below.
        fillMap1.put("time24hours", String.valueOf(p.time24hour));
        fillMap1.put("sunalt", df.format(Math.toDegrees(spd.alt)));
        fillMap1.put("sunazm", df.format(Math.toDegrees(spd.azm)));
        fillMap1.put("moonalt", df.format(Math.toDegrees(mpd.alt)));
        fillMap1.put("moonazm", df.format(Math.toDegrees(mpd.azm)));
        fillMap1.put("clockface", p.clockface);
        fillMap1.put("noonattop", String.valueOf(p.noonAtTop));
        // Phase names by value: 0 new, 1-6 waxing crescent, 7 first quarter, 8-14 waxing gibbous,
        // 15 full, 16-21 waning gibbous, 22 last quarter, above 22 waning crescent; a negative
        // value adds no moonphase2 entry.
        if (mphase == 0) fillMap1.put("moonphase2", getString(R.string.moon_new));
        else if ((mphase > 0) && (mphase < 7))
            fillMap1.put("moonphase2", getString(R.string.waxing_crescent));
        else if (mphase == 7) fillMap1.put("moonphase2", getString(R.string.first_quarter));
        else if ((mphase > 7) && (mphase < 15))
            fillMap1.put("moonphase2", getString(R.string.waxing_gibbous));
        else if (mphase == 15) fillMap1.put("moonphase2", getString(R.string.moon_full));
        else if ((mphase > 15) && (mphase < 22))
            fillMap1.put("moonphase2", getString(R.string.waning_gibbous));
        else if (mphase == 22) fillMap1.put("moonphase2", getString(R.string.last_quarter));
        else if (mphase > 22) fillMap1.put("moonphase2", getString(R.string.waning_crescent));

        fillMaps.add(fillMap1);
        //update the list
        tpAdapter.setData(fillMaps, sunColorArray, sunPosArray, moonPosArray);
        // setData hands over the same objects again, and notifyDataSetChanged makes the pager
        // redraw from them.
        tpAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the shared field p in place and returns it, so callers and later readers of p see the
     * same object.
     */
    public appSettings getSettings(int widgetId) {
        // SharedPreferences 'pref' to store some app settings
        SharedPreferences pref = getSharedPreferences(Integer.toString(widgetId), MODE_PRIVATE);
        // If 'pref' is empty, use default preferences.
        if (pref.getAll().size() == 0)
            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        p.city = (pref.getString("city", "Unknown"));
        p.timezone = (pref.getString("tz", "America/New_York"));
        p.latitude = pref.getFloat("lat", 0);
        p.longitude = pref.getFloat("lng", 0);
        p.dispTime = (pref.getBoolean("disptime", true));
        p.time24hour = (pref.getBoolean("time24hour", true));
        p.multTime = (pref.getBoolean("multTime", true));
        p.autoloc = (pref.getBoolean("autoloc", true));
        p.sunriseColor = (pref.getString("sunriseColor", suncolors[3]));
        p.civilColor = (pref.getString("civilColor", suncolors[2]));
        p.nauticalColor = (pref.getString("nauticalColor", suncolors[1]));
        p.astroColor = (pref.getString("astroColor", suncolors[0]));
        p.clockface = pref.getString("clockface", "clock24hr");
        p.noonAtTop = pref.getBoolean("noonTop", false);
        // Change timezone to device timezone if autoloc is true
        if (p.autoloc) {
            // With automatic location the device timezone replaces the stored one, so times follow
            // the phone rather than the saved zone.
            p.timezone = TimeZone.getDefault().getID();
        }
        return p;
    }

    //Sets the Date
    public class setDate implements View.OnClickListener,
            DatePickerDialog.OnDateSetListener {
        EditText _editText;
        /**
         * Only year, month and day are changed on a pick, so the time of day stays as when this
         * object was created.
         */
        Calendar myCalendar = Calendar.getInstance();
        private final Context _context;

        // Konstruktor
        public setDate(Context context, EditText editText) {
            _editText = editText;
            _editText.setOnClickListener(this);
            _context = context;
        }

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // updateDisplayDate runs createSun, which moves cal to the picked day; dateChanged
            // must come after it so the samples are taken for that day.
            updateDisplayDate();
            dateChanged();
        }


        @Override
        public void onClick(View v) {
            // The dialog opens on the device's current date, not on the day being shown.
            final Calendar c = Calendar.getInstance(TimeZone.getDefault());
            new DatePickerDialog(_context,
                    this,
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH)).show();
        }

        private void updateDisplayDate() {
            _editText.setText(dateFormat3.format(myCalendar.getTime()));
            createSun(myCalendar.getTime(), widgetId);
        }
    }

    //update the chart
    private void dateChanged() {
        SunriseDataProvider sun_calc = new SunriseDataProvider();
        double timeMins;
        // A copy is stepped so cal's own time of day, set by the seek bar, is not changed.
        Calendar calfp = Calendar.getInstance();
        calfp.setTime(cal.getTime());
        //calculate the sun positions
        for (int i = 0; i < 36; i++) {
            // i runs 0 to 35, giving 00:00 up to 35*40 = 1400 minutes, i.e. 23:20.
            timeMins = i * 40;
            calfp.set(Calendar.HOUR_OF_DAY, (int) (timeMins / 60));
            calfp.set(Calendar.MINUTE, (int) (timeMins % 60));
            sunPositionData sun_s = sun_calc.sunPosition(calfp.getTime(), p.latitude, p.longitude);
            moonPositionData moon_s = sun_calc.moonPosition(calfp.getTime(), p.latitude, p.longitude);
            sunPosArray[i][0] = sun_s.alt;
            sunPosArray[i][1] = sun_s.azm;
            moonPosArray[i][0] = moon_s.alt;
            moonPosArray[i][1] = moon_s.azm;
        }
        // Run createSun
        createSun(cal.getTime(), widgetId);
    }

    /**
     * Wraps the system LocationManager: startLM and stopLM attach and detach the listener with the
     * activity lifecycle, and getLastLoc reads the newest cached fix for createSun.
     */
    public class locationHelper {
        private final LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found.
                loc = location;
                // Each new fix triggers a redraw. The redraw reads coordinates through getLastLoc,
                // and dateChanged samples the positions at them.
                createSun(cal.getTime(), widgetId);
                dateChanged();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        /**
         * Picks the best enabled provider for fine accuracy and registers the listener for updates
         * after each 100 m of movement; the getLastKnownLocation result is discarded.
         */
        public Location startLM() {
            // Acquire a reference to the system Location Manager
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            //use fine accuracy and cost allowed.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(true);
            // Register the listener with the Location Manager to receive location updates
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                try {
                    locationManager.requestLocationUpdates(provider, 0, MIN_DISTANCE, locationListener);
                    locationManager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    // A missing location permission is only printed; no updates are registered.
                    System.out.println("LOC_ERROR" + e);
                }
            } else {
                // With no enabled provider, location permission is requested with request code 1,
                // and no result handler for it appears in this class.
                ActivityCompat.requestPermissions(SunriseActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            //return the loc variable
            return loc;
        }

        public void stopLM() {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Called from onStop; onRestart registers the listener again when autoloc is set.
            locationManager.removeUpdates(locationListener);
        }

        /**
         * Returns a fresh appSettings in which only latitude and longitude may be set, from the
         * chosen provider's last known fix.
         */
        public appSettings getLastLoc() {
            appSettings p = new appSettings();
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            //use fine accuracy
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            //get the best provider available
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                try {
                    Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    // A provider may have no cached fix yet; the coordinates are then left as the
                    // new object has them.
                    if (lastKnownLocation != null) {
                        p.longitude = lastKnownLocation.getLongitude();
                        p.latitude = lastKnownLocation.getLatitude();
                    }
                } catch (SecurityException e) {
                    System.out.println(e);
                }
            } else {
                // Without an enabled provider, permission is requested and a toast asks the user
                // to check location access.
                ActivityCompat.requestPermissions(SunriseActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                Toast.makeText(getApplicationContext(), "Can't determine location.  Please verify app has permission to access location in system settings", Toast.LENGTH_LONG).show();
            }
            return p;
        }
    }
}

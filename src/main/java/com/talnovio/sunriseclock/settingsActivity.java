/*
 * Lets the user configure one clock widget instance and saves the result to a preferences file
 * named after that widget's id. onCreate reads the id from the launch intent, loads the stored
 * settings into the shared `current` object, fills a place autocomplete and a timezone spinner
 * from the bundled database, and wires every control. Place picks are geocoded, the my-location
 * button reverse-geocodes the live fix from the location listener, and typed coordinates are
 * range-checked as they change. Save copies the controls into a fresh appSettings, writes it,
 * refreshes the widget and finishes with RESULT_OK. The updateCoordinates flag must wrap every
 * programmatic change to the coordinate fields so the text watchers skip them.
 */
package com.talnovio.sunriseclock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class settingsActivity extends Activity implements
		ColorPickerDialog.OnColorChangedListener, ColorThemeDialog.OnColorSelectedListener {

	/**
	 * While true, the latitude and longitude watchers ignore text changes, so text the code sets
	 * itself neither resets the city to "Unknown" nor gets range-checked.
	 */
	boolean updateCoordinates;
	/**
	 * Names the preferences file that getSettings and setSettings use, so it must be set before
	 * getSettings runs.
	 */
	int widgetId;
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	/**
	 * Formats coordinates with at most five decimals and no grouping, so 40.7127753 shows as
	 * "40.71278". onCreate forces the '.' separator so Float.valueOf can parse the text back in
	 * any locale.
	 */
	DecimalFormat df = new DecimalFormat("####.#####");
	/**
	 * Maps each place label built in onCreate to its timezone id; the insertion order is kept for
	 * the autocomplete.
	 */
	LinkedHashMap<String, String> locArray = new LinkedHashMap<String, String>();
	/**
	 * Distinct timezone ids from the database, sorted, backing the timezone spinner.
	 */
	ArrayList <String> tzArray = new ArrayList<String>();

	/**
	 * The settings being edited. getSettings refills it, the color callbacks and the my-location
	 * button change it, and save copies its colors into the new record.
	 */
	private appSettings current = new appSettings(0.0, 0.0, null,
			null, true, true, true, null, 0,
			null,null,null,null,false, true, false, false, false, 0);

	/**
	 * Latest fix from the listener or startLM, or a geocoded or typed position, depending on which
	 * handler ran last.
	 */
	public Location loc = null;
	/**
	 * Index of the selected face in the current face list; setFace uses it for the spinner
	 * selection.
	 */
	public int currentFace=0;
	/**
	 * 0 picks the clockFaces_1 list and 1 picks clockFaces_2; it follows the noon-at-top checkbox.
	 */
	public int faceOrientation = 0;
	/**
	 * Face name chosen in the spinner; save stores it as the clockface.
	 */
	public String globalFace;
	ClockFaceAdapter adapter;
	/**
	 * Default band colors, indexed 0 astronomical, 1 nautical, 2 civil, 3 sunrise, as getSettings
	 * and the color buttons use them.
	 */
	final String suncolors[] = {"#220099", "#770077", "#CC7700", "#CCCC00"};

	/**
	 * Keeps loc at the newest fix while updates are registered: startLM registers it, and stopLM
	 * removes it on save, cancel and destroy.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			loc = location;
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch result stays cancelled unless save replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.settings);
        
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        
        Bundle extras = getIntent().getExtras(); 
        if (extras == null) {
        	widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        } else { 
		   	// getInt returns 0 when "ID_KEY" is absent, which equals INVALID_APPWIDGET_ID, so the
		   	// standard widget-id extra is tried next.
		   	widgetId = extras.getInt("ID_KEY");
		    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    	widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    }
        }
        
        final TextView currLocation = findViewById(R.id.currLocation);
		final TextView currLat = findViewById(R.id.currLat);
		final TextView currLon = findViewById(R.id.currLon);
		final EditText newLat = findViewById(R.id.newLat);
		final EditText newLon = findViewById(R.id.newLon);
		ImageButton SaveLocation = findViewById(R.id.myLocButton);
		Button save = findViewById(R.id.saveButton);
		Button cancel = findViewById(R.id.cancelButton);
        CheckBox noonAtTop = findViewById(R.id.checkBox);
        final CheckBox dispTime = findViewById(R.id.checkBox1);
        final CheckBox time24hour = findViewById(R.id.checkBox2);
        final CheckBox multTime = findViewById(R.id.checkBox3);
        CheckBox showMinute = findViewById(R.id.checkBox4);
        CheckBox sunRemaining = findViewById(R.id.checkBox5);
        CheckBox showSolarNoon = findViewById(R.id.checkBox6);
        CheckBox alignSolarNoon = findViewById(R.id.checkBox7);
        CheckBox autoLoc = findViewById(R.id.autoLocCheckbox);
		final AutoCompleteTextView city = findViewById(R.id.newLocation);
		final Spinner faceSpinner = findViewById(R.id.spinner1);
		final TableLayout newLoc = findViewById(R.id.tableLayout2);
		SeekBar widgetalpha = findViewById(R.id.seekBar);
		Button sunriseColor = findViewById(R.id.sunriseColor);
		Button civilColor = findViewById(R.id.civilColor);
		Button nauticalColor = findViewById(R.id.nauticalColor);
		Button astroColor = findViewById(R.id.astronomicalColor);
		Button colorTheme = findViewById(R.id.colorTheme);
		final Spinner tzSpinner = findViewById(R.id.timeZone);
		
		// Needs widgetId from above, because the preferences file name is built from it.
		current = getSettings();
       	DataBaseHelper myDbHelper = new DataBaseHelper(this);
        try {
   		 // An IOException here is rethrown unchecked, so onCreate aborts if the database cannot be
   		 // prepared.
   		 myDbHelper.createDataBase(); 
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
       	}
        myDbHelper.openDataBase();

       	ArrayList <String[]> timezones = myDbHelper.getTimezones();  
       	myDbHelper.close();

	 	// Each row gives a label from columns 0, 2 and 1, with column 2 left out when null, mapped
	 	// to the timezone in column 3. For example, a row ("A", "B", null, "Z") becomes "A B" →
	 	// "Z", and ("A", "B", "C", "Z") becomes "A C B" → "Z".
	 	for (String[] row : timezones) {
	 		if (row[2] != null)
	 			locArray.put(row[0] + " " + row[2] + " " + row[1],row[3]);
	 		else
	 			locArray.put(row[0] + " " + row[1],row[3]);
	 		if (!tzArray.contains(row[3])) {
	 				tzArray.add(row[3]);
	 		}
   	} 

     	Collections.sort(tzArray);
    	ArrayAdapter<String> tzAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tzArray);
     	tzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     	tzSpinner.setAdapter(tzAdapter);
 		AutoCompleteAdapter cityAdp = new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line, locArray);
		city.setAdapter(cityAdp);
		// Suggestions appear only after two characters are typed.
		city.setThreshold(2);
		
		city.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// After a pick the field holds the chosen label, so it serves as the key into
				// locArray to find the matching timezone.
				String item = city.getText().toString();	
				int spinnerPosition = tzAdapter.getPosition(locArray.get(item));
				tzSpinner.setSelection(spinnerPosition);
				if (item != null) {
					// getCoordinates always returns a Location, left at 0,0 when the geocoder
					// finds nothing or fails, so in that case the fields are set to 0.
					loc = getCoordinates(item);
					getTimeZone();
					if (loc != null) {
						updateCoordinates = true;
						newLat.setText(df.format(loc.getLatitude()));
						newLon.setText(df.format(loc.getLongitude()));
						updateCoordinates = false;
					}
				}
			}
		});
		
		// This returns the last known fix, which the listener then replaces; it is null while the
		// device has had no fix.
		loc = startLM();
		// With auto location, the current-position labels show the live fix if one exists.
		// Otherwise they show the stored city and coordinates.
		if (current.autoloc) {
			if (loc != null) {
				currLat.setText(df.format(loc.getLatitude()));
				currLon.setText(df.format(loc.getLongitude()));
			}
		}
			else {
				currLocation.setText(current.city);
				currLat.setText(df.format(current.latitude));
				currLon.setText(df.format(current.longitude));
			}
		dispTime.setChecked(current.dispTime);
		time24hour.setChecked(current.time24hour);
		multTime.setChecked(current.multTime);
		noonAtTop.setChecked(current.noonAtTop);
		showMinute.setChecked(current.showMinute);
		sunRemaining.setChecked(current.sunRemaining);
		showSolarNoon.setChecked(current.showSolarNoon);
		alignSolarNoon.setChecked(current.alignSolarNoon);
		// These setText calls run before the text watchers are attached below, so they do not
		// reset the city or trigger validation.
		city.setText(current.city);
		newLat.setText(df.format(current.latitude));
		newLon.setText(df.format(current.longitude));
		autoLoc.setChecked(current.autoloc);
		widgetalpha.setProgress(current.widgetalpha);
		// Stored colors come from suncolors or colorChanged, both in "#RRGGBB" form, which
		// Color.parseColor accepts.
		sunriseColor.setBackgroundColor(Color.parseColor(current.sunriseColor));
		civilColor.setBackgroundColor(Color.parseColor(current.civilColor));
		nauticalColor.setBackgroundColor(Color.parseColor(current.nauticalColor));
		astroColor.setBackgroundColor(Color.parseColor(current.astroColor));
		int spinnerPosition = tzAdapter.getPosition(current.timezone);
		tzSpinner.setSelection(spinnerPosition);
		
		// With auto location the manual place and coordinate table is hidden. The autoLoc listener
		// keeps this in step later.
		if (current.autoloc)
			newLoc.setVisibility(View.GONE);

		faceOrientation = (current.noonAtTop ? 1 : 0);
		setFace();
		
		faceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
				
				// Position indexes the same array setFace used to build the adapter, so the
				// orientation here must match the list currently shown.
				String clockFaces[] = (faceOrientation == 0 ? getResources().getStringArray(R.array.clockFaces_1) : getResources().getStringArray(R.array.clockFaces_2));
				globalFace = clockFaces[position];
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
			
		noonAtTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) 
					faceOrientation = 1;
				else 
					faceOrientation = 0;
				currentFace = 0;	// reset default face, otherwise it carries over from previous selection
				// Rebuilds the spinner from the other face list. If the stored clockface exists
				// there, setFace selects it instead of index 0.
				setFace();
			}
		});

		// Copies the latest fix into the coordinate fields under the flag and reverse-geocodes a
		// city name for it. It also switches the timezone to the device default. Nothing happens
		// while loc is null.
		SaveLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView city = findViewById(R.id.newLocation);
				dfs.setDecimalSeparator('.');
		        df.setDecimalFormatSymbols(dfs);
		        
				if (loc != null) {
					updateCoordinates = true;
					newLat.setText(df.format(loc.getLatitude()));
					newLon.setText(df.format(loc.getLongitude()));
					city.setText(getLocation(loc));
					updateCoordinates = false;
					current.timezone = TimeZone.getDefault().getID();
					int spinnerPosition = tzAdapter.getPosition(current.timezone);
					tzSpinner.setSelection(spinnerPosition);
				}
			}
		});

		// Three outcomes: valid manual coordinates save everything, auto location saves only the
		// display options, and anything else only shows a toast. In every case the widget is then
		// updated and the activity finishes with RESULT_OK.
		save.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				
				// setCoordinates returns null when a field is empty or not a number.
				loc = setCoordinates(newLat.getText().toString(), newLon.getText().toString());

				appSettings newdata = new appSettings();
				newdata.sunriseColor = current.sunriseColor;
				newdata.civilColor = current.civilColor;
				newdata.nauticalColor= current.nauticalColor;
				newdata.astroColor = current.astroColor;
				newdata.noonAtTop = noonAtTop.isChecked();
				newdata.showMinute = showMinute.isChecked();
				newdata.sunRemaining = sunRemaining.isChecked();
				newdata.showSolarNoon = showSolarNoon.isChecked();
				newdata.alignSolarNoon = alignSolarNoon.isChecked();

				
				if ((loc != null) && (autoLoc.isChecked() != true)) {
					// Re-parsing as Float gives the saved coordinates float precision, matching
					// the putFloat storage in setSettings.
					loc.setLatitude(Float.valueOf(newLat.getText().toString()));
					loc.setLongitude(Float.valueOf(newLon.getText().toString()));
					newdata.latitude = loc.getLatitude();
					newdata.longitude = loc.getLongitude();
					newdata.city = String.valueOf(city.getText());
					newdata.timezone = String.valueOf(tzSpinner.getSelectedItem());
					newdata.dispTime = dispTime.isChecked();
					newdata.time24hour = time24hour.isChecked();
					newdata.multTime = multTime.isChecked();
					newdata.clockface = globalFace;
					newdata.autoloc = autoLoc.isChecked();
					newdata.widgetalpha = widgetalpha.getProgress();
					setSettings(newdata);
					stopLM();
				} else if (autoLoc.isChecked() == true) {
					newdata.dispTime = dispTime.isChecked();
					newdata.time24hour = time24hour.isChecked();
					newdata.multTime = multTime.isChecked();
					newdata.clockface = globalFace;
					newdata.autoloc = autoLoc.isChecked();
					newdata.widgetalpha = widgetalpha.getProgress();
					setSettings(newdata);
					stopLM();
				}
				else {
					Toast toast = Toast.makeText(getApplicationContext(), "Don't have a valid location", Toast.LENGTH_SHORT);
					toast.show();
				}
				// Runs after setSettings has committed synchronously, so the widget update sees
				// the new values.
				SunriseWidgetProvider.updateAppWidget(settingsActivity.this);
				Intent resultValue = new Intent();
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopLM();
				finish();
				setResult(RESULT_CANCELED);
			}
		});
		
		sunriseColor.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// Each color button passes its key, its current color and its default from
				// suncolors. The dialog reports back through colorChanged with the same key.
				int myColor = Color.parseColor(current.sunriseColor);
				int defaultColor = Color.parseColor(suncolors[3]);
			    new ColorPickerDialog(settingsActivity.this, settingsActivity.this, "sunrise", myColor, defaultColor).show();
			}
		});
		
		civilColor.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {	
				int myColor = Color.parseColor(current.civilColor);
				int defaultColor = Color.parseColor(suncolors[2]);
			    new ColorPickerDialog(settingsActivity.this, settingsActivity.this, "civil", myColor, defaultColor).show();
			}
		});
		
		nauticalColor.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				int myColor = Color.parseColor(current.nauticalColor);
				int defaultColor = Color.parseColor(suncolors[1]);
			    new ColorPickerDialog(settingsActivity.this, settingsActivity.this, "nautical", myColor, defaultColor).show();
			}
		});
		
		astroColor.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				int myColor = Color.parseColor(current.astroColor);
				int defaultColor = Color.parseColor(suncolors[0]);
			    new ColorPickerDialog(settingsActivity.this, settingsActivity.this, "astronomical", myColor, defaultColor).show();
			}
		});

		colorTheme.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				ColorThemeDialog themeDialog = new ColorThemeDialog(settingsActivity.this, settingsActivity.this);
				themeDialog.setTitle("Select Color Theme");
				themeDialog.show();
			}
		});
		
		// Shows the manual location table only while auto location is off.
		autoLoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) 
					newLoc.setVisibility(View.GONE);	
				else	
					newLoc.setVisibility(View.VISIBLE);
				}
			});
		
		newLat.addTextChangedListener(new TextWatcher(){
 
			public void afterTextChanged(Editable s) {}
 
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A user edit means the coordinates no longer match a named place, so the city
				// becomes "Unknown".
				if ((s.length() != 0) && (updateCoordinates != true)) {
					city.setText("Unknown");
					// The range check waits for two characters, and for a number still being typed,
					// such as "-.", to parse. For example, "95" is cleared as out of range.
					if (s.length() >= 2) {	// avoid issue with lone '-' sign
						try {
							if ((Float.valueOf(s.toString()) > 90) || (Float.valueOf(s.toString()) < -90)) {
								updateCoordinates = true;
								// Setting the text re-enters this watcher at once. With the flag
								// set, both branches are skipped, so the field stays empty instead
								// of being refilled with "0". Save then gets null from
								// setCoordinates.
								newLat.setText("");
								Toast toast = Toast.makeText(getApplicationContext(), "Invalid coordinates", Toast.LENGTH_SHORT);
								toast.show();
								updateCoordinates = false;
							}
						} catch (NumberFormatException e) {
						}
					}
				} else if (updateCoordinates != true) {
					
					// A field the user empties is refilled with "0". That re-entry sees the length
					// 1 and only sets the city again.
					newLat.setText("0");	
				}
			}
		});
		
		newLon.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}	 
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ((s.length() != 0) && (updateCoordinates != true)) {
					city.setText("Unknown");
					if (s.length() >= 2) { // avoid issue with lone '-' sign
						try {
							// Same handling as latitude, with a range of ±180; "-181" is cleared
							// with a toast.
							if ((Float.valueOf(s.toString()) > 180) || (Float.valueOf(s.toString()) < -180)) {
								updateCoordinates = true;
								newLon.setText("");
								Toast toast = Toast.makeText(getApplicationContext(), "Invalid coordinates", Toast.LENGTH_SHORT);
								toast.show();
								updateCoordinates = false;
							}
						} catch (NumberFormatException e) {
						}
					}
				} else if (updateCoordinates != true) {
						newLon.setText("0");
					}
			}
		});
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener so fixes stop updating this activity after it is gone.
		stopLM();
	}

	/**
	 * Builds one map per face, holding "text" with the face name and "image" with the drawable id
	 * looked up by the same name (-1 when none exists). It then selects the entry equal to the
	 * stored clockface. currentFace is left unchanged when no name matches.
	 */
	private void setFace() {
		List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
     	HashMap<String, String> hm = null;
    	final Spinner faceSpinner = findViewById(R.id.spinner1);

		String clockFaces[] = (faceOrientation == 0 ? getResources().getStringArray(R.array.clockFaces_1) : getResources().getStringArray(R.array.clockFaces_2));
		
	    for(int i = 0; i < clockFaces.length; i++){
	        hm = new HashMap<String, String>();
	        int resId = getResId(clockFaces[i],  R.drawable.class);
	        hm.put("text", clockFaces[i]);
	        hm.put("image", Integer.toString(resId)) ;
	        aList.add(hm);
	        if (current.clockface.equals(clockFaces[i]))
	        	currentFace = i;
	    }
	    
	    adapter = new ClockFaceAdapter(this, aList);
	    faceSpinner.setAdapter(adapter);
	    faceSpinner.setSelection(currentFace);
	}
	
	public appSettings getSettings() {
		// The file name is the widget id in decimal. An empty file, as for a widget not yet saved,
		// falls back to the app's default preferences.
		SharedPreferences setting = getSharedPreferences(Integer.toString(widgetId), MODE_PRIVATE);
		if (setting.getAll().size() == 0) {
			setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		
		current.city = setting.getString("city", "Unknown");
		current.timezone = setting.getString("tz", "America/New_York");
		
		current.latitude = setting.getFloat("lat", 0);
		current.longitude = setting.getFloat("lng", 0);
		current.dispTime = setting.getBoolean("disptime", true);
		current.time24hour = setting.getBoolean("time24hour", true);
		current.multTime = setting.getBoolean("multTime", true);
		current.noonAtTop = setting.getBoolean("noonTop", false);
		current.showMinute = setting.getBoolean("showMin", true);
		current.sunRemaining = setting.getBoolean("showSunRemain", false);
		current.showSolarNoon = setting.getBoolean("showSolarNoon", false);
		current.alignSolarNoon = setting.getBoolean("solarAlign", false);
		current.clockface = setting.getString("clockface", "clock24hr");
		current.autoloc = setting.getBoolean("autoloc", true);
		current.widgetalpha = setting.getInt("widgetalpha", 60);
		current.sunriseColor = setting.getString("sunriseColor", suncolors[3]);
		current.civilColor = setting.getString("civilColor", suncolors[2]);
		current.nauticalColor= setting.getString("nauticalColor", suncolors[1]);
		current.astroColor = setting.getString("astroColor", suncolors[0]);
			
		// With auto location the device timezone replaces the stored one.
		if (current.autoloc) {		// get timezone
			current.timezone = TimeZone.getDefault().getID();
		}

		return current;
	}
	
	public void setSettings(appSettings newsettings) {
		// Writes only to this widget's file. Each key must match the one getSettings reads.
		SharedPreferences setting = getSharedPreferences(Integer.toString(widgetId), MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		
		editor.putString("city", newsettings.city);
		editor.putString("tz", newsettings.timezone);
		
		editor.putFloat("lat", (float) newsettings.latitude);
		editor.putFloat("lng", (float) newsettings.longitude);
		editor.putBoolean("disptime", newsettings.dispTime);
		editor.putBoolean("time24hour", newsettings.time24hour);
		editor.putBoolean("multTime", newsettings.multTime);
		editor.putBoolean("noonTop", newsettings.noonAtTop);
		editor.putBoolean("showMin", newsettings.showMinute);
		editor.putBoolean("showSolarNoon", newsettings.showSolarNoon);
		editor.putBoolean("showSunRemain", newsettings.sunRemaining);
		editor.putBoolean("solarAlign",newsettings.alignSolarNoon);
		editor.putString("clockface", newsettings.clockface);
		editor.putBoolean("autoloc", newsettings.autoloc);
		editor.putInt("widgetalpha", newsettings.widgetalpha);
		editor.putString("sunriseColor", newsettings.sunriseColor);
		editor.putString("civilColor", newsettings.civilColor);
		editor.putString("nauticalColor", newsettings.nauticalColor);
		editor.putString("astroColor", newsettings.astroColor);
		editor.putString("lastupdate", "Mon Mar 1 00:01:00 EST 1980");
		// commit writes synchronously, which the widget update after save relies on.
		editor.commit();
	}
		 
	public Location startLM() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		// Only enabled providers are considered; null means none is enabled.
		String provider = locationManager.getBestProvider(criteria, true);
	   
		if (provider != null) {
				try {
					// Zero minimum time and distance deliver every fix to the listener.
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
					loc = locationManager.getLastKnownLocation(provider);
				} catch (SecurityException se) {
					// Without location permission the exception is printed and loc keeps its
					// previous value.
					System.out.println(se);
				}
		} else {
			// Asks for fine location with request code 1. loc is returned unchanged.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			Toast toast = Toast.makeText(getApplicationContext(), "Can't determine location.  Please verify app has permission to access location in system settings", Toast.LENGTH_LONG);
			toast.show();
		}
		return loc;
	}
		 
	public void stopLM() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Reverse-geocodes to the locality of the first address, or returns "Unknown" when there is no
	 * result or the geocoder cannot be reached.
	 */
	public String getLocation(Location loc) {
		String myPlace = "Unknown";
		try {
			List<Address> addresses = null;
			Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
	   	    addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(),1);
	   	    if (addresses != null && addresses.size() > 0) {
	   	    	myPlace = addresses.get(0).getLocality();
	   	    }
		} catch (IOException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(getApplicationContext(), "Cannot connect to geocoder", Toast.LENGTH_SHORT);
			toast.show();
		}
   	    return myPlace;
	}
	
	public Location getCoordinates(String location) {
		List<Address> addresses = null;
	 	Location location1 = new Location("dummyprovider");    
	 	try {
	 		Geocoder coder = new Geocoder(this);
	        addresses = coder.getFromLocationName(location, 1);
	        // When nothing is found, a toast is shown and the returned Location keeps its 0,0
	        // coordinates.
	        if (addresses.size() > 0) {
	        	try {
	        		location1.setLatitude(addresses.get(0).getLatitude());
	        		location1.setLongitude(addresses.get(0).getLongitude());
	        	} catch (IndexOutOfBoundsException ex) {
	           		ex.printStackTrace();
	             }
        	} else {
				Toast toast = Toast.makeText(getApplicationContext(), "Location not found", Toast.LENGTH_SHORT);
				toast.show();
        	}         
	    } catch (IOException ex) {
	          ex.printStackTrace();
	    }
	    return location1;
	}

	/**
	 * Both fields must hold numbers, or the result is null.
	 */
	public Location setCoordinates(String lat, String lon) {
		Location loc1 = new Location("dummyprovider");
		if ((lat.length() != 0) && (lon.length() != 0)) {
			try {
				// Values pass through float, so "40.7127753" loses precision before being widened
				// to double.
				loc1.setLatitude(Float.valueOf(lat));
				loc1.setLongitude(Float.valueOf(lon));
			} catch (NumberFormatException e) {
				return null;
			}
		    // Altitude, accuracy and bearing are zeroed because only the coordinates matter here.
		    loc1.setAltitude(0);
		    loc1.setAccuracy(0);
		    loc1.setBearing(0);
		} else {
			return null;
		}
		return loc1;
	}

	/**
	 * Reads the static int field named variableName from class c by reflection, such as a drawable
	 * id from R.drawable. The object argument is ignored for a static field. Any failure,
	 * including a missing field, gives -1.
	 */
	public static int getResId(String variableName, Class<?> c) {  
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
	}

	@Override
	public void colorChanged(String key, int color) {
		Button sunColor, civilColor, nautColor, astroColor;
		sunColor = findViewById(R.id.sunriseColor);
		civilColor  = findViewById(R.id.civilColor);
		nautColor = findViewById(R.id.nauticalColor);
		astroColor = findViewById(R.id.astronomicalColor);
			
		
		// Keys match the ones the color buttons pass to ColorPickerDialog; an unknown key changes
		// nothing. The mask drops alpha, so 0xFF112233 is stored as "#112233".
		if (key.equals("sunrise")) {
			sunColor.setBackgroundColor(color);
			current.sunriseColor = String.format("#%06X", 0xFFFFFF & color);
		}
		else if (key.equals("civil")) {
			civilColor.setBackgroundColor(color);
			current.civilColor =  String.format("#%06X", 0xFFFFFF & color);
		}
		else if (key.equals("nautical")) {
			nautColor.setBackgroundColor(color);
			current.nauticalColor =  String.format("#%06X", 0xFFFFFF & color);
		}
		else if (key.equals("astronomical")) {
			astroColor.setBackgroundColor(color);
			current.astroColor =  String.format("#%06X", 0xFFFFFF & color);
		}
	}
	
	public void getTimeZone() {
		String[] ids = TimeZone.getAvailableIDs();
	    for (String id : ids) {
	        TimeZone tz = TimeZone.getTimeZone(id);
	        @SuppressWarnings("unused")
			long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
	    }
	    return;
	}
}

/*
 * Renders home-screen sun and moon clock widgets and keeps a background ClockService running while
 * any widget of this provider exists. Enable and update callbacks start the service, the last
 * removal stops it, and refresh broadcasts arrive through onReceive. Refreshes go to
 * updateAllWidgets, which calls updateWidget once per widget id of four provider classes, each
 * with its own layout. updateWidget must call getSunData first, because that fills the static
 * sunData, moonData and moonPhase and the instance settings that the layout and the two drawing
 * methods then read. The bitmaps come from createCustomSunView and createCustomMoonView, which
 * turn times of day into dial angles through getDegrees.
 */
package com.talnovio.sunriseclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A manifest receiver gets a fresh instance for each broadcast, so the instance settings below
 * last only for one refresh pass, while the static fields keep their values across broadcasts in
 * the same process.
 */
public class SunriseWidgetProvider extends AppWidgetProvider {

    /**
     * onReceive routes by whether the intent carries extras: CLICK_ACTION is always sent with an
     * ID_KEY extra, while ALARM_CLICK and the two refresh actions are sent without extras and go
     * through the else-if chain.
     */
    public static String CLICK_ACTION = "com.talnovio.sunriseclock.CLICK";
    public static String ALARM_CLICK = "com.talnovio.sunriseclock.ALARM";
    public static String REFRESH_SUN_ACTION = "com.talnovio.sunriseclock.REFRESH_SUN";
    public static String REFRESH_TIME_ACTION = "com.talnovio.sunriseclock.REFRESH_TIME";
    public static String LOCATION = "com.talnovio.sunriseclock.LOCATION";


    /**
     * Shared by every widget: each updateWidget call overwrites it with that widget's row, and a
     * row that is missing or has no sunrise or sunset leaves the values of the widget read before
     * it.
     */
    public static sunRiseData sunData = new sunRiseData(null,null,null,null,null,null,null,null,null,null,null,0.0,null,null);
    public static moonRiseData moonData = new moonRiseData(null,null);
    /**
     * Phase from the moonphase column. createCustomMoonView draws the shadow one way below 15 and
     * the other way from 15 up.
     */
    public static int moonPhase = 0;


    //time and date strings formats
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    /**
     * Used instead of the 12-hour format above whenever time24Hour is set, for the clock and for
     * the rise and set labels.
     */
    SimpleDateFormat dateFormat4 = new SimpleDateFormat("HH:mm", Locale.getDefault());
    SimpleDateFormat dateFormat3 = new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
    /**
     * Parses the strings that createCustomSunView formats with the same pattern, so getDegrees
     * only ever sees a time of day and the date is dropped.
     */
    SimpleDateFormat dateFormat1 = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
    /**
     * Matches the layout of Date.toString, in which the stored times are kept. The English locale
     * lets the day and month names parse on any device locale, and the zone in the string fixes
     * the instant.
     */
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("E MMM d k:m:s z yyyy", Locale.ENGLISH);
    /**
     * At most two decimals and no padding, for example 51.50735 becomes "51.51" in the coordinate
     * label.
     */
    DecimalFormat df = new DecimalFormat("####.##");

    /**
     * Both drawing methods build square bitmaps of this size, so getCanvasSize returns 400 for
     * them.
     */
    public static int xSize = 400;
    public static int ySize = 400;

    /**
     * Alpha from 0 to 255 for the widget background, for example 128 gives a half-transparent
     * panel.
     */
    int widgetAlpha;
    /**
     * Starts as the device zone and is replaced by the row's zone id. It sets the hands on the
     * dial and the clock text.
     */
    String Timezone = TimeZone.getDefault().getID();
    /**
     * The four band colour strings go to Color.parseColor, so each must be a form it accepts such
     * as "#RRGGBB", or it throws IllegalArgumentException.
     */
    String astronomicalColor;
    String nauticalColor;
    String civilColor;
    String sunriseColor;

    /**
     * Each flag is true only when its stored string contains lowercase "true".
     */
    boolean dispTime;
    boolean time24Hour;
    boolean alignsolar;
    boolean noonTop;
    boolean multTime;
    boolean showMin;
    boolean showSunRemaining;
    boolean showSolarNoon;
    /**
     * Name of a drawable in this package, looked up by getIdentifier to get the dial image.
     */
    String clockFace;

    AppWidgetManager widgetManager;


    /**
     * Sends REFRESH_TIME_ACTION with no extras to this provider, so onReceive takes it to
     * updateAllWidgets.
     */
    public static void updateAppWidget(Context context) {
        Intent intent = new Intent(context, SunriseWidgetProvider.class);
        intent.setAction(REFRESH_TIME_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Set to the current time by the first onUpdate in the process while it is still null.
     */
    public static Date lastClockServiceUpdate;


    /**
     * From API 26 the service is started as a foreground service, since the platform refuses plain
     * background service starts from a receiver there.
     */
    @Override
    public void onEnabled(Context context) {
            super.onEnabled(context);
            Intent clockServiceIntent = new Intent(context, ClockService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(clockServiceIntent);
        }else {
            context.startService(clockServiceIntent);
        }

    }


    /**
     * Restarts the service in case it was stopped, then redraws every widget of all four
     * providers, not only the ids passed in.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if (lastClockServiceUpdate == null) {
            lastClockServiceUpdate = new Date();
        }

        //ensures the ClockService is running
        Intent clockServiceIntent = new Intent(context, ClockService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(clockServiceIntent);
        }else {
                context.startService(clockServiceIntent);
            }

        updateAllWidgets(context);

    }


    /**
     * super.onReceive runs first so AppWidgetProvider still dispatches the standard widget
     * broadcasts to onUpdate, onDeleted, onEnabled and onDisabled.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);

        // Starts out aimed at SunriseActivity; spawnAlarm replaces its component with a clock
        // app's component.
        Intent sunriseIntent = new Intent(context, SunriseActivity.class);
        String action = intent.getAction();

        // Framework widget broadcasts carry extras, so they land here and pass the CLICK_ACTION
        // test without effect. A missing ID_KEY gives widget id 0.
        if(intent.getExtras() != null) {
            int id = intent.getIntExtra("ID_KEY", 0);


            if (action.equals(CLICK_ACTION)) {
                spawnActivity(sunriseIntent, context, id);
            }


        } else if (action.equals(ALARM_CLICK)) {
            spawnAlarm(sunriseIntent, context);

        } else if(action.equals(REFRESH_SUN_ACTION) ) {

            updateAllWidgets(context);


        } else if (action.equals(REFRESH_TIME_ACTION)) {

            updateAllWidgets(context);
        }

    }


    /**
     * Each widget keeps its own SharedPreferences file named by its decimal id. commit writes
     * synchronously before the callback returns.
     */
    @Override
    public void onDeleted(Context context, int appWidgetIds[]) {
        //cleaning up preferences when these widgets were deleted
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences prefs = context.getSharedPreferences(Integer.toString(appWidgetId), Context.MODE_PRIVATE);
            prefs.edit().clear().commit();
        }

    }


    /**
     * Runs when the last widget of this provider is removed. Stopping the service ends the
     * periodic refreshes it drives.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);


        //Remove the clock service
        Intent clockServiceIntent = new Intent(context, ClockService.class);
        context.stopService(clockServiceIntent);


    }


    /**
     * Loads the row for one widget from SunriseDataProvider, passing the id as the only selection
     * argument, and copies it into the static sun and moon data and the instance settings.
     */
    public void getSunData(Context context, int id){

        // Get the sunrise data from the content provider
        String widgetId = String.valueOf(id);
        String[] args = { widgetId };
        Cursor cursor = context.getContentResolver().query(SunriseDataProvider.CONTENT_URI, null, null, args, null);
        // An empty cursor fails here, so nothing is replaced and the previous widget's data stays
        // in place.
        if (cursor.moveToPosition(0)) {

            int locationCol = cursor.getColumnIndex("location");
            int latitudeCol = cursor.getColumnIndex("latitude");
            int longitudeCol = cursor.getColumnIndex("longitude");
            int timezoneCol = cursor.getColumnIndex("timezone");
            int sunriseCol = cursor.getColumnIndex("sunrise");
            int sunsetCol = cursor.getColumnIndex("sunset");
            int civilRiseCol = cursor.getColumnIndex("civilrise");
            int civilSetCol = cursor.getColumnIndex("civilset");
            int nautRiseCol = cursor.getColumnIndex("nautirise");
            int nautSetCol = cursor.getColumnIndex("nautiset");
            int astroRiseCol = cursor.getColumnIndex("astrorise");
            int astroSetCol = cursor.getColumnIndex("astroset");
            int noonCol = cursor.getColumnIndex("solarnoon");
            int moonPhaseCol = cursor.getColumnIndex("moonphase");
            int moonRiseCol = cursor.getColumnIndex("moonrise");
            int moonSetCol = cursor.getColumnIndex("moonset");
            int lastUpdateCol = cursor.getColumnIndex("lastupdate");
            int dispTimeCol = cursor.getColumnIndex("disptime");
            int dispTime24HrCol = cursor.getColumnIndex("time24hour");
            int multTimeCol = cursor.getColumnIndex("multtime");
            int noonTopCol = cursor.getColumnIndex("noontop");
            int showMinuteCol = cursor.getColumnIndex("showmin");
            int showSunRemainingCol = cursor.getColumnIndex("showsunremain");
            int showSolarNoonCol = cursor.getColumnIndex("showsolarnoon");
            int solarAlignCol = cursor.getColumnIndex("solaralign");
            int clockFaceCol = cursor.getColumnIndex("clockface");
            int widgetAlphaCol = cursor.getColumnIndex("widgetalpha");
            int sunRiseColorCol = cursor.getColumnIndex("sunrisecolor");
            int civilColorCol = cursor.getColumnIndex("civilcolor");
            int nauticalColorCol = cursor.getColumnIndex("nauticalcolor");
            int astronomicalColorCol = cursor.getColumnIndex("astronomicalcolor");
            int sunHoursCol = cursor.getColumnIndex("sunhours");
            int sunRemainingCol = cursor.getColumnIndex("sunremaining");

            double curLat = cursor.getDouble(latitudeCol);
            double curLong = cursor.getDouble(longitudeCol);

                // Both sunrise and sunset are needed before anything is copied. A parse failure
                // below stops at the failing field: fields assigned before it keep the new values,
                // and later ones (flags, colours, zone) keep the old.
                if (cursor.getString(sunriseCol) != null && cursor.getString(sunsetCol) != null) {
                    try {

                        // Known coordinates with an "unknown" name, in any case, show as numbers
                        // instead: 40.7128 and -74.006 give "40.71 / -74.01". 0/0 counts as no
                        // coordinates.
                        if ((curLat != 0 || curLong != 0) && (cursor.getString(locationCol)).equalsIgnoreCase("unknown")) {
                            sunData.location = (df.format(curLat) + " / " + df.format(curLong));
                        } else {
                            sunData.location = (cursor.getString(locationCol));
                        }

                        sunData.sunrise = dateFormat2.parse(cursor.getString(sunriseCol));
                        sunData.sunset = dateFormat2.parse(cursor.getString(sunsetCol));
                        sunData.civilrise = dateFormat2.parse(cursor.getString(civilRiseCol));
                        sunData.civilset = dateFormat2.parse(cursor.getString(civilSetCol));
                        sunData.nautrise = dateFormat2.parse(cursor.getString(nautRiseCol));
                        sunData.nautset = dateFormat2.parse(cursor.getString(nautSetCol));
                        sunData.astrorise = dateFormat2.parse(cursor.getString(astroRiseCol));
                        sunData.astroset = dateFormat2.parse(cursor.getString(astroSetCol));
                        sunData.solarnoon = dateFormat2.parse(cursor.getString(noonCol));
                        sunData.lastupdate = dateFormat2.parse(cursor.getString(lastUpdateCol));
                        sunData.sunhours = cursor.getString(sunHoursCol);
                        sunData.sunremaining = cursor.getString(sunRemainingCol);

                        moonPhase = cursor.getInt(moonPhaseCol);
                        moonData.moonrise = dateFormat2.parse(cursor.getString(moonRiseCol));
                        moonData.moonset = dateFormat2.parse(cursor.getString(moonSetCol));

                        String dtBool = cursor.getString(dispTimeCol);
                        dispTime = dtBool.contains("true");

                        dtBool = cursor.getString(dispTime24HrCol);
                        time24Hour = dtBool.contains("true");

                        dtBool = cursor.getString(multTimeCol);
                        multTime = dtBool.contains("true");

                        dtBool = cursor.getString(noonTopCol);
                        noonTop = dtBool.contains("true");

                        dtBool = cursor.getString(showMinuteCol);
                        showMin = dtBool.contains("true");

                        dtBool = cursor.getString(showSunRemainingCol);
                        showSunRemaining = dtBool.contains("true");

                        dtBool = cursor.getString(showSolarNoonCol);
                        showSolarNoon = dtBool.contains("true");

                        dtBool = cursor.getString(solarAlignCol);
                        alignsolar = dtBool.contains("true");

                        clockFace = cursor.getString(clockFaceCol);
                        widgetAlpha = cursor.getInt(widgetAlphaCol);
                        sunriseColor = cursor.getString(sunRiseColorCol);
                        civilColor = cursor.getString(civilColorCol);
                        nauticalColor = cursor.getString(nauticalColorCol);
                        astronomicalColor = cursor.getString(astronomicalColorCol);
                        Timezone = cursor.getString(timezoneCol);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

        }

        cursor.close();

    }

    /**
     * Each provider class has its own layout. A widget id is listed under only the provider that
     * owns it, so each widget is drawn once per pass.
     */
    public void updateAllWidgets(Context context) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] widgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, SunriseWidgetProvider.class ) );
        int[] x1widgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, SunriseWidgetProvider_x1.class ) );
        int[] nodetailwidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, SunriseWidgetProvider_nodetail.class ) );
        int[] moonwidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, SunriseWidgetProvider_moononly.class ) );

        for ( int widgetId : x1widgetIds ) {
            updateWidget(context, widgetId, R.layout.sunrise_widget_provider_x1);
        }

            for (int widgetId : widgetIds) {
                updateWidget(context, widgetId, R.layout.sunrise_widget_provider);
            }

        for ( int widgetId : nodetailwidgetIds ) {
            updateWidget(context, widgetId, R.layout.sunrise_widget_provider_nodetail);
        }

        for ( int widgetId : moonwidgetIds ) {
            updateWidget(context, widgetId, R.layout.sunrise_widget_provider_moononly);
        }
    }


    /**
     * Draws one widget: loads its row, wires the tap targets, sets the background and text, and
     * pushes the result to the widget manager.
     */
    public void updateWidget(Context context,int id,int layoutId) {



        //Create new RemoteViews for this widget, which elements are stored in the XML
            getSunData(context,id);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Only the nodetail and x1 layouts get the remaining-sun text drawn inside the dial.
            Boolean narrowView = (layoutId== R.layout.sunrise_widget_provider_nodetail||layoutId== R.layout.sunrise_widget_provider_x1);
            Boolean drawRemaining = showSunRemaining&&narrowView;

            Intent updateIntent = new Intent(context, SunriseWidgetProvider.class);
            updateIntent.putExtra("ID_KEY", id);
            updateIntent.setAction(CLICK_ACTION);

            // The widget id is the request code because PendingIntent matching ignores extras.
            // With one shared code, every widget would reuse the first ID_KEY.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, updateIntent,PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.sunImage, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.moonImage, pendingIntent);

            Intent alarmIntent = new Intent(context,SunriseWidgetProvider.class);
            alarmIntent.setAction(ALARM_CLICK);

            // One shared intent with request code 0 and no extras, so onReceive sends it to
            // spawnAlarm.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.appwidget_time, alarmPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.alarm_view, alarmPendingIntent);

        // The same dark blue-grey for every widget, with only the alpha from the settings.
        int color = Color.argb(widgetAlpha,10,30,50);
        remoteViews.setInt(R.id.rel_layout,"setBackgroundColor",color);

            // No rise data loaded yet: the images and labels are skipped, but the clock and date
            // below are still set.
            if(sunData.sunrise == null || moonData.moonrise == null){
            } else {
                Bitmap dawnbmp = createCustomSunView(context,drawRemaining);
                Bitmap dawnbmp2 = Bitmap.createScaledBitmap(dawnbmp,400,400,false);
                remoteViews.setImageViewBitmap(R.id.sunImage, dawnbmp2);

                Bitmap moonbmp = createCustomMoonView(context);
                Bitmap moonbmp2 = Bitmap.createScaledBitmap(moonbmp,400,400,false);
                remoteViews.setImageViewBitmap(R.id.moonImage,moonbmp2);

                remoteViews.setTextViewText(R.id.appwidget_location, sunData.location);

                remoteViews.setTextViewText(R.id.appwidget_Sunremain, sunData.sunremaining);

                // The remaining-sun text and its icon view are shown and hidden together.
                if(!showSunRemaining){
                    remoteViews.setViewVisibility(R.id.appwidget_Sunremain,View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView3,View.GONE);

                } else {
                    remoteViews.setViewVisibility(R.id.appwidget_Sunremain,View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView3,View.VISIBLE);

                }

                if(!time24Hour) {
                    remoteViews.setTextViewText(R.id.appwidget_Sunrise, dateFormat.format(sunData.sunrise));
                    remoteViews.setTextViewText(R.id.appwidget_Sunset, dateFormat.format(sunData.sunset));

                    remoteViews.setTextViewText(R.id.appwidget_Moonrise, dateFormat.format(moonData.moonrise));
                    remoteViews.setTextViewText(R.id.appwidget_Moonset, dateFormat.format(moonData.moonset));
                }
                else {
                        remoteViews.setTextViewText(R.id.appwidget_Sunrise, dateFormat4.format(sunData.sunrise));
                        remoteViews.setTextViewText(R.id.appwidget_Sunset, dateFormat4.format(sunData.sunset));

                        remoteViews.setTextViewText(R.id.appwidget_Moonrise, dateFormat4.format(moonData.moonrise));
                        remoteViews.setTextViewText(R.id.appwidget_Moonset, dateFormat4.format(moonData.moonset));

                }
            }

        // adjustTime gives the time in the widget's zone as the device zone reads it, so the shared
        // formatters stay in the device zone that the rise and set times are read in. An
        // unrecognised zone id gives GMT.
        if(!time24Hour) {
            remoteViews.setTextViewText(R.id.appwidget_time, dateFormat.format(SunriseDataProvider.adjustTime(new Date(), Timezone)));

        }else{
            remoteViews.setTextViewText(R.id.appwidget_time, dateFormat4.format(SunriseDataProvider.adjustTime(new Date(), Timezone)));
        }

            // The date is formatted in the device zone as is, without adjustTime.
            remoteViews.setTextViewText(R.id.appwidget_date, dateFormat3.format(new Date()));


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(id, remoteViews);


    }

    /**
     * Draws a 24-hour dial, 15 degrees per hour with midnight at the top. Sector bands show the
     * twilight phases, plus an optional solar-noon line, the face image, optional remaining-sun
     * text and the hands. Angles come from getDegrees; noonTop turns everything 180 degrees, and
     * alignsolar turns it so solar noon sits at 180.
     */
    public Bitmap createCustomSunView(Context context,Boolean drawRemaining) {

        Bitmap bmp = Bitmap.createBitmap(xSize, ySize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        float startAngles[] = new float[4];
        float endAngles[] = new float[4];

        int start;
        int startIndex;

        BitmapFactory.Options opt = new BitmapFactory.Options();

        Matrix matrix;
        Paint paint = new Paint();
        TextPaint p = new TextPaint();
        Bitmap mbm,mbh,clockFaceBMP;

        int canvi,canv,h,m,s,sunmin,i;

        Calendar cal;
        SimpleDateFormat timef;

        canvi = getCanvasSize(canvas);
        canv = canvi / 2;
        opt.outWidth = canv;
        opt.outHeight = canv;
        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inTempStorage = new byte[16 * 1024];

        // getIdentifier returns 0 when no drawable has that name, so clockFace must match a
        // drawable in this package.
        int clockFaceID = context.getResources().getIdentifier( clockFace,"drawable", context.getPackageName() );

        clockFaceBMP =BitmapFactory.decodeResource(context.getResources(),
                    clockFaceID,opt);

        mbh = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.hour_hand4, opt);
        mbm = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.minute_hand3, opt);


        cal = Calendar.getInstance();
        // The hands follow the widget's zone, while timef below formats the band times in the
        // device's default zone.
        cal.setTimeZone(TimeZone.getTimeZone(Timezone));
        cal.setTime(new Date());
        timef = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());

        h	=	cal.get(Calendar.HOUR_OF_DAY);
        m	=	cal.get(Calendar.MINUTE);
        s	=	cal.get(Calendar.SECOND);


        startAngles[3] = getDegrees(timef.format(sunData.sunrise));
        endAngles[3] = getDegrees(timef.format(sunData.sunset));

        startAngles[2] = getDegrees(timef.format(sunData.civilrise));
        endAngles[2] = getDegrees(timef.format(sunData.civilset));

        startAngles[1] = getDegrees(timef.format(sunData.nautrise));
        endAngles[1] = getDegrees(timef.format(sunData.nautset));

        startAngles[0] = getDegrees(timef.format(sunData.astrorise));
        endAngles[0] = getDegrees(timef.format(sunData.astroset));

        float noonAngle = getDegrees(timef.format(sunData.solarnoon));

        // sunhours is read as "H:MM": "14:32" gives sunmin 872. Without a colon, hours[1] throws.
        String[] hours = sunData.sunhours.split(":");
        int hoursInt = Integer.parseInt(hours[0]);
        int minInt = Integer.parseInt(hours[1]);
        sunmin = (hoursInt*60)+minInt;


        RectF rect = new RectF(5,5,canvi-5,canvi-5);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);

        // Ordered from widest to narrowest band, matching indices 0 to 3 of the angle arrays, so
        // narrower bands are painted over wider ones.
        String[] colorChoice = {astronomicalColor,nauticalColor,civilColor,sunriseColor};

        // Without multTime only index 3, sunrise to sunset, is drawn.
        if(!multTime){
            start = 3;
            startIndex = 3;
        }else{
            start = 0;
            startIndex = 0;
        }

        int alignSolarAmt = 0;
        if(alignsolar){
            // Turns the dial so solar noon lands at 180. With noon at 12:20:00, noonAngle is 185
            // and this gives -5.
            alignSolarAmt = (int)(180 - noonAngle);
        }

        int noonTopAmt;
        if(noonTop) {
            // Subtracted in drawArc and added in the noon line, and both mean a 180-degree turn
            // that puts noon at the top.
            noonTopAmt = -180;
        } else {
            noonTopAmt = 0;
        }

        canvas.drawCircle(canv, canv, canv, paint);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.FILL);
        BlurMaskFilter maskBlur = new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL);
        paint.setMaskFilter(maskBlur);

        for(i=start;  i<4; i++) {
            paint.setColor(Color.parseColor(colorChoice[startIndex]));

            // drawArc measures from three o'clock, so 90 is subtracted to measure from the top. A
            // normal interval sweeps clockwise from start to end.
            if( (startAngles[startIndex] < endAngles[startIndex]) ) {
                canvas.drawArc (rect, startAngles[startIndex]-90-noonTopAmt+alignSolarAmt, endAngles[startIndex]-startAngles[startIndex] , true, paint);
            } else {
                //end is less than or start is greater than
                if((sunmin < 60) && (startAngles[startIndex] == endAngles[startIndex])){
                    //Nothing to draw when start and end coincide with less than an hour of sun
                }else{
                    // A band that wraps past midnight, for example start 350 and end 10, starts at
                    // the end angle and sweeps -20, counter-clockwise across the same 20 degrees.
                    // Equal angles give a -360 sweep, a full circle for all-day sun.
                    canvas.drawArc (rect, (endAngles[startIndex]-90)-noonTopAmt+alignSolarAmt, startAngles[startIndex]-endAngles[startIndex]-360 , true, paint);

                }
            }

            startIndex = startIndex + 1;
        }

        //Draw Solar Noon Line
        if(showSolarNoon) {
            // Half-brightness sunrise colour. The 270 offset equals the -90 used for the arcs, and
            // the length of canvi/2.05 stops just short of the rim.
            paint.setColor(adjustColor(Color.parseColor(colorChoice[3]), .5f));
            paint.setStrokeWidth(4);
            paint.setMaskFilter(null);
            canvas.drawLine(canv, canv, canv + (float) (Math.cos(Math.toRadians(270 + noonAngle + noonTopAmt + alignSolarAmt)) * (canvi) / 2.05),
                    canv + (float) (Math.sin(Math.toRadians(270 + noonAngle + noonTopAmt + alignSolarAmt)) * (canvi) / 2.05), paint);
        }

        matrix = new Matrix();

        Matrix matrix2 = new Matrix();
        Matrix matrix3 = new Matrix();
        matrix.setTranslate(3, 3);
        matrix2.setTranslate(3, 3);
        matrix3.setTranslate(3, 3);

        Bitmap bmp2 = Bitmap.createScaledBitmap(clockFaceBMP, canvi,canvi, true);
        Bitmap bmh2 = Bitmap.createScaledBitmap(mbh, canvi,canvi, true);
        Bitmap bmm2 = Bitmap.createScaledBitmap(mbm, canvi,canvi, true);

        // The face image turns with alignSolarAmt only, so its markings follow the solar
        // alignment.
        matrix.setRotate(0 +alignSolarAmt,canv,canv);

        canvas.drawBitmap(bmp2, matrix, paint);

        if(drawRemaining){
            int remainColor = adjustColor(Color.parseColor(colorChoice[3]),.7f);

            int y;
            p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            p.setColor(remainColor);
            p.setTextSize(40);
            p.setTextAlign(Paint.Align.CENTER);

            if(noonTop){
                // With canvi 400 the text baseline sits at 166 when noon is on top, or 266
                // otherwise.
                y = (int) (canvi / 2.4);
            } else {
                y = (int) (canvi / 1.5);
            }

            // Filled in 70% sunrise colour, then outlined in black. The text is drawn in white,
            // then stroked in dark grey.
            Rect rect2 = getTextBackgroundSize(canv, y, sunData.sunremaining,p);

            canvas.drawRect(rect2,p);

            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.BLACK);
            canvas.drawRect(rect2,p);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(Color.WHITE);
            canvas.drawText(sunData.sunremaining, canv, y, p);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.DKGRAY);
            canvas.drawText(sunData.sunremaining, canv, y, p);

        }
        // Integer division makes the hour hand step every 4 minutes: 18:30 gives 270 + 7 = 277
        // degrees before the offsets.
        matrix2.setRotate((h*15)+(m/4)-noonTopAmt+alignSolarAmt ,canv,canv) ;
        // Six degrees per minute plus one per ten seconds: 30:45 gives 184. This 60-minute hand
        // ignores noonTop.
        matrix3.setRotate((m*6)+(s/10)+alignSolarAmt,canv,canv);
        canvas.drawBitmap(bmh2, matrix2, new Paint());
        if(showMin) {
            canvas.drawBitmap(bmm2, matrix3, new Paint());
        }
        return bmp;

    }

    /**
     * Scales each RGB channel and keeps alpha: 0xFFFFA000 at 0.5 gives (128, 80, 0).
     */
    private static int adjustColor(int color, float amount) {
        return Color.argb(Color.alpha(color), Math.round(Color.red(color) * amount),
                Math.round(Color.green(color) * amount), Math.round(Color.blue(color) * amount));
    }

    /**
     * Box centred on x and 10 pixels wider than the text. Font top is negative, so the box runs
     * from above the baseline y down to its descent.
     */
    private Rect getTextBackgroundSize(float x, float y, String text, TextPaint paint){
        Rect rect = new Rect();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float width = paint.measureText(text) / 2 + 5;
        int widthInt = (int) (x - width);
        int heightInt = (int) (y - (-metrics.top));
        int widthInt2 = (int) (x + width);
        int heightInt2 = (int) (y - (-metrics.bottom));
        rect.set(widthInt,heightInt,widthInt2,heightInt2);
        return rect;
    }

    /**
     * Draws the full-moon image inset 8 pixels, then covers the dark part with a 230-alpha black
     * polygon traced once around the disk.
     */
    public Bitmap createCustomMoonView(Context context) {

        BitmapFactory.Options opt = new BitmapFactory.Options();

        Bitmap bmp = Bitmap.createBitmap(xSize, ySize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint2 = new Paint();
        Paint clearPaint = new Paint();
        Bitmap moonBMP;

        double ph, angle;
        double px, py;
        int canvi, canv, r;
        int i;

        Path path = new Path();

        paint2.setColor(Color.BLACK);
        paint2.setStrokeWidth(1);
        paint2.setAlpha(230);
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);

        canvi = getCanvasSize(canvas);
        canv = canvi / 2;
        opt.outWidth = canv;
        opt.outHeight = canv;
        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inTempStorage = new byte[16 * 1024];

        moonBMP = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.full_moon, opt);

        Bitmap moonFinal = Bitmap.createScaledBitmap(moonBMP, (canvi - 16), (canvi - 16), true);

        canvas.drawBitmap(moonFinal, 8, 8, clearPaint);

        angle = 0.0;
        // Radius matches the inset image, whose width is canvi - 16.
        r = canv - 8;
        for (i = 0; i <= 360; i++) {

            //ph sets the shadow: 0 and 30 are new moon, 15 is full moon
            ph = (((double) moonPhase / 30) * Math.PI * 2);
            // The +90 puts angle 0 at the bottom, so angles 0 to 179 trace the left limb upward
            // and 180 to 360 the right limb back down.
            py = canv + (r * (Math.sin(Math.toRadians(angle + 90))));
            // One half follows the limb and the other follows an ellipse whose width is scaled by
            // cos(ph). At phase 0, cos is 1 and the whole disk is shaded. At 15, cos is -1 and the
            // left half is mirrored onto the right limb, so the shadow has no area.
            px = canv + (((moonPhase >= 15 && angle < 180) || (moonPhase < 15 && angle >= 180)) ? (Math.cos(Math.toRadians(angle + 90)) * r * Math.cos(ph)) :
                    (r * Math.cos(Math.toRadians(angle + 90))));
            if (i == 0) {
                path.moveTo((int) px, (int) py);
            } else {
                path.lineTo((int) px, (int) py);
            }
            angle = angle + 1;

        }

        path.close();
        canvas.drawPath(path, paint2);

        return bmp;

    }

    /*
	  Method to return what angle the sun is at
	  @return degrees an integer value
	 */
    public float getDegrees(String sunriseString) {
        // If parsing fails, date stays at now, so the angle shows the current time.
        Date date = new Date();
        try {
            date = dateFormat1.parse(sunriseString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // 240 seconds per degree maps a day onto 0 to 359, truncated: 06:30:00 is 23400 seconds,
        // giving 97.
        int secondsIntoDay = (cal.get(Calendar.HOUR_OF_DAY)*3600) + (cal.get(Calendar.MINUTE)*60) + (cal.get(Calendar.SECOND));
        return secondsIntoDay/240;


    }

    /*
	  * @return the size of the whatever is smaller of the canvas's width or height
	  * @param canvas to be measured
	  */
    public int getCanvasSize(Canvas canvas) {
        // Both drawing methods size their images from this, and their square bitmaps make it the
        // shared side length.
        int canvas_width = canvas.getWidth();
        int canvas_height = canvas.getHeight();
        return canvas_width > canvas_height ? canvas_height : canvas_width;
    }


    /**
     * Tries a fixed list of clock app components in order. startActivity throws when a component
     * is absent, so the loop moves on and stops at the first that starts. If none starts, nothing
     * happens.
     */
    public void spawnAlarm(Intent sunriseIntent, Context context) {

        String[][] explicitalarmIntents = {
                {
                        "Standar Alarm Clock2",
                        "com.google.android.deskclock",
                        "com.android.deskclock.AlarmClock"
                },{
                "HTC Alarm Clock",
                "com.htc.android.worldclock",
                "com.htc.android.worldclock.WorldClockTabControl"
        }, {
                "Standar Alarm Clock",
                "com.android.deskclock",
                "com.android.deskclock.AlarmClock"
            }, {
                "Froyo Nexus Alarm Clock",
                "com.google.android.deskclock",
                "com.android.deskclock.DeskClock"
            }, {
                "Moto Blur Alarm Clock",
                "com.motorola.blur.alarmclock",
                "com.motorola.blur.alarmclock.AlarmClock"
            }, {
                "Samsung Galaxy Clock",
                "com.sec.android.app.clockpackage",
                "com.sec.android.app.clockpackage.ClockPackage"

            }
        };

        //Iterate the alarm intents and stop at the first one that starts
        for (String[] a : explicitalarmIntents) {
            String packageName = a[1];
            String className = a[2];

            try {
                // Create intent to start the alarm settings activity
                sunriseIntent.setComponent(
                        new ComponentName(packageName, className));
                // A receiver context has no task of its own, so an activity started from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                sunriseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(sunriseIntent);

                break;

            } catch (Exception e) {
                //Doesn't work, try the next one.
            }
        }

    }


    /**
     * Opens SunriseActivity in this package in a new task and passes the tapped widget's id as
     * ID_KEY.
     */
    public void spawnActivity(Intent sunriseIntent, Context context, int id) {

        String[] explicitIntents = {
                "com.talnovio.sunriseclock",
                "com.talnovio.sunriseclock.SunriseActivity",

        };

        sunriseIntent.setClassName(explicitIntents[0], explicitIntents[1]);
        sunriseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sunriseIntent.putExtra("ID_KEY", id);
        System.out.println("ID_KEY: " + Integer.toString(id));
        context.startActivity(sunriseIntent);
    }

    /**
     * Layout id of the main widget, the same one updateAllWidgets uses for this provider.
     */
    public int getView() {
        return R.layout.sunrise_widget_provider;
    }


}

/*
 * Holds one widget's settings: location, time display flags, clock face, transparency, the four
 * band colours and the widget id. The full constructor copies each argument into its field, but
 * its parameter order differs from the field order. Callers must match by position: clockface and
 * widgetalpha come right after multTime, and noonAtTop through alignSolarNoon come after
 * astroColor.
 */
package com.talnovio.sunriseclock;

public class appSettings {
    double latitude;
    double longitude;
    String city;
    String timezone;

    boolean dispTime;
    boolean time24hour;
    boolean multTime;

    boolean noonAtTop;
    boolean showMinute;
    boolean sunRemaining;
    boolean showSolarNoon;
    boolean alignSolarNoon;

    String clockface;
    int  widgetalpha;

    String sunriseColor;
    String civilColor;
    String nauticalColor;
    String astroColor;

    /**
     * autoloc is not a constructor parameter, so it stays false until it is assigned directly.
     */
    boolean autoloc;

    int widgetId;

    appSettings(double latitude, double longitude, String city,
                String timezone ,boolean dispTime, boolean time24hour, boolean multTime,
                String clockface, int widgetalpha, String sunriseColor, String civilColor,
                String nauticalColor, String astroColor, boolean noonAtTop, boolean showMinute, boolean sunRemaining,
                boolean showSolarNoon, boolean alignSolarNoon, int widgetId)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;

        this.timezone = timezone;
        this.dispTime = dispTime;
        this.time24hour = time24hour;
        this.multTime = multTime;

        this.noonAtTop = noonAtTop;
        this.showMinute = showMinute;
        this.sunRemaining = sunRemaining;
        this.showSolarNoon = showSolarNoon;
        this.alignSolarNoon = alignSolarNoon;

        this.clockface = clockface;
        this.widgetalpha = widgetalpha;

        this.sunriseColor = sunriseColor;
        this.civilColor = civilColor;
        this.nauticalColor = nauticalColor;
        this.astroColor = astroColor;
        this.widgetId = widgetId;
    }



    /**
     * Leaves every field at Java defaults (0, false, null), so callers can fill the fields one at
     * a time.
     */
    public appSettings()
    {
    }
}

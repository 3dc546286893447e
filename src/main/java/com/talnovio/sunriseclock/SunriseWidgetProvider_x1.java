/*
 * Widget provider variant whose getView returns the x1 layout resource.
 */
package com.talnovio.sunriseclock;

public class  SunriseWidgetProvider_x1 extends SunriseWidgetProvider {
    public int getView()
    {
        return R.layout.sunrise_widget_provider_x1;
    }
}

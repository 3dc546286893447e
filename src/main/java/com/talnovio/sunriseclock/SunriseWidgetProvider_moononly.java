/*
 * Reuses the base widget provider, supplying only its moononly layout through getView.
 */
package com.talnovio.sunriseclock;

public class SunriseWidgetProvider_moononly extends SunriseWidgetProvider {

  @Override public int getView() { return R.layout.sunrise_widget_provider_moononly; }

}

/*
 * Bundles one location's sun timings: rise and set for the sun and for civil, nautical and
 * astronomical twilight. It also holds solar noon, the last update time, the declination, and two
 * preformatted strings for sun hours and time remaining. The constructor stores each argument by
 * reference, and only sunrise has an accessor.
 */
package com.talnovio.sunriseclock;

import java.util.Date;

public class sunRiseData  {

 String location;
 Date sunrise;
 Date sunset;
 Date civilrise;
 Date civilset;
 Date nautrise;
 Date nautset;
 Date astrorise;
 Date astroset;
 Date solarnoon;
 Date lastupdate;
 double declination;
 String sunhours;
 String sunremaining;


 public sunRiseData(String location, Date sunrise, Date sunset, Date civilrise, Date civilset,
                    Date nautrise, Date nautset, Date astrorise, Date astroset,
                    Date solarnoon, Date lastupdate, double declination,
                    String sunhours, String sunremaining) {
  this.location = location;
  this.sunrise = sunrise;
  this.sunset = sunset;
  this.civilrise = civilrise;
  this.civilset = civilset;
  this.nautrise = nautrise;
  this.nautset = nautset;
  this.astrorise = astrorise;
  this.astroset = astroset;
  this.solarnoon = solarnoon;
  this.lastupdate = lastupdate;
  this.declination = declination;
  this.sunhours = sunhours;
  this.sunremaining = sunremaining;

 }

 public  Date  getSunrise()
 {
  return sunrise;
 }

}

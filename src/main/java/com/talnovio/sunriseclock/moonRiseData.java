/*
 * Holds a moonrise and a moonset Date exactly as passed in.
 */
package com.talnovio.sunriseclock;

import java.util.Date;

public class moonRiseData {
    Date moonrise;
    Date moonset;

    public moonRiseData(Date moonrise, Date moonset) {
        this.moonrise = moonrise;
        this.moonset = moonset;
    }
}

/*
 * Pairs one sun altitude with its azimuth in a mutable holder.
 */
package com.talnovio.sunriseclock;

public class sunPositionData  {
    double alt;
    double azm;

    public sunPositionData(double alt, double azm) {
        this.alt = alt;
        this.azm = azm;
    }
}

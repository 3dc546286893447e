/*
 * Named colour theme with one colour string for each band: sun, civil, nautical and astronomical.
 * The constructor sets all five strings once, and the getters read them back. getSun returns the
 * value passed as sunColor.
 */
package com.talnovio.sunriseclock;

public class colorThemeData {
    String themeName;
    String sunColor;
    String civilColor;
    String nauticalColor;
    String astroColor;

    public colorThemeData(String themeName, String sunColor, String civilColor, String nauticalColor, String astroColor) {
        this.themeName = themeName;
        this.sunColor = sunColor;
        this.civilColor = civilColor;
        this.nauticalColor = nauticalColor;
        this.astroColor = astroColor;
    }

    public String getSun(){
        return sunColor;
    }
    public String getCivil(){
        return civilColor;
    }
    public String getNautical(){
        return nauticalColor;
    }
    public String getAstro(){
        return astroColor;
    }
    public String getTheme(){
        return themeName;
    }

}

/*
 * Binds one string map per row to rows inflated from sun_list_items: nineteen TextViews are filled
 * from the map by key, and the same map is passed to a SunriseGraph and a SunrisePath in the row.
 * The position and colour arrays come in through the constructor and are handed to every row's
 * graphs unchanged. A ViewHolder caches the view lookups for a row and is taken from the recycled
 * view's tag when one is present.
 */
package com.talnovio.sunriseclock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class SunriseAdapter extends BaseAdapter {
	 
    /**
     * Used only as the source of the inflater service.
     */
    private final Activity activity;
    /**
     * One map per list row; getCount reports its size and getView reads each row's values from it
     * by key.
     */
    private final List<HashMap<String, String>> data;
  	/**
  	 * Shared by all rows: the two position arrays go to every SunrisePath and the colour strings
  	 * to every SunriseGraph.
  	 */
  	private final double[][] sunPosArray;
  	private final double[][] moonPosArray;
  	private final String[] sunColArray;
 
    /**
     * Static, so every adapter instance uses one inflater, and each constructor call replaces it
     * with one from its own activity.
     */
    private static LayoutInflater inflater = null;
 
    public SunriseAdapter(Activity a, List<HashMap<String, String>> list, double[][] sunPosArray, double[][] moonPosArray, String[] sunColArray) {
        activity = a;
        data = list;
      	this.sunPosArray = sunPosArray;
      	this.moonPosArray = moonPosArray;
      	this.sunColArray = sunColArray;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        return data.size();
    }
 
    /**
     * Returns the position itself rather than the row's map in data.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    /**
     * Builds or reuses the row view, then copies the row map's values into it; the graph views
     * only store their data here and draw later in onDraw.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // A fresh row is inflated and all its views looked up whenever there is no recycled view
        // or the recycled one has no ViewHolder tag; otherwise the tag's holder is reused.
        if (convertView == null || convertView.getTag() == null) {
        	// Inflated with no parent, so the layout root's layout_ attributes are not resolved
        	// against the list.
        	vi = inflater.inflate(R.layout.sun_list_items, null);
        	holder = new ViewHolder();
	        holder.text1 = vi.findViewById(R.id.list_sundate); 
	        holder.text2 = vi.findViewById(R.id.list_sunrise); 
	        holder.text3 = vi.findViewById(R.id.list_sunset); 
	        holder.text4 = vi.findViewById(R.id.list_sundec);
	        holder.text5 = vi.findViewById(R.id.list_moonage);
	        holder.text6 = vi.findViewById(R.id.list_sunhours);
	        holder.text7 = vi.findViewById(R.id.list_moonrise); 
	        holder.text8 = vi.findViewById(R.id.list_moonset); 
	        holder.text9 = vi.findViewById(R.id.list_civilrise); 
	        holder.text10 = vi.findViewById(R.id.list_civilset); 
	        holder.text11 = vi.findViewById(R.id.list_nautrise); 
	        holder.text12 = vi.findViewById(R.id.list_nautset); 
	        holder.text13 = vi.findViewById(R.id.list_astrorise); 
	        holder.text14 = vi.findViewById(R.id.list_astroset);
	        holder.text15 = vi.findViewById(R.id.list_moonphase);
	        holder.text16 = vi.findViewById(R.id.list_sunalt);
	        holder.text17 = vi.findViewById(R.id.list_sunazm);
	        holder.text18 = vi.findViewById(R.id.list_moonalt);
	        holder.text19 = vi.findViewById(R.id.list_moonazm);
	        holder.sgraph = vi.findViewById(R.id.sunGraph1); 
	        holder.spath = vi.findViewById(R.id.sunPath1); 
        } else {
        	holder = (ViewHolder)vi.getTag();
        }
        // A null map skips every setText and setGraphData call, leaving the row's views as they
        // were.
        HashMap<String, String> alert = data.get(position);
        
        // Display resources
        if (alert != null) {
	        holder.text1.setText( alert.get("sundate") );
	        holder.text2.setText( alert.get("sunrise") );
	        holder.text3.setText( alert.get("sunset") );
	        holder.text4.setText( alert.get("sundecl") );
	        // The moonage view shows the "moonphase" value and the moonphase view (text15) shows
	        // "moonphase2"; SunriseGraph also parses "moonphase" as an integer.
	        holder.text5.setText( alert.get("moonphase") );
	        holder.text6.setText( alert.get("sunhours") );
	        holder.text7.setText( alert.get("moonrise") );
	        holder.text8.setText( alert.get("moonset") );
	        holder.text9.setText( alert.get("civilrise") );
	        holder.text10.setText( alert.get("civilset") );
	        holder.text11.setText( alert.get("nautrise") );
	        holder.text12.setText( alert.get("nautset") );
	        holder.text13.setText( alert.get("astrorise") );
	        holder.text14.setText( alert.get("astroset") );
	        holder.text15.setText( alert.get("moonphase2") );
	        holder.text16.setText( alert.get("sunalt") );
	        holder.text17.setText( alert.get("sunazm") );
	        holder.text18.setText( alert.get("moonalt") );
	        holder.text19.setText( alert.get("moonazm") );
	        holder.sgraph.setGraphData(position, alert, sunColArray);
	        holder.spath.setGraphData(position, alert, sunPosArray, moonPosArray);
        }
        return vi;
    }
    
    /**
     * Holds one reference per findViewById call above, so a reused row needs no lookups.
     */
    static class ViewHolder {
    	TextView  text1;
    	TextView  text2;
    	TextView  text3;
    	TextView  text4;
    	TextView  text5;
    	TextView  text6;
    	TextView  text7;
    	TextView  text8;
    	TextView  text9;
    	TextView  text10;
    	TextView  text11;
    	TextView  text12;
    	TextView  text13;
    	TextView  text14;
    	TextView  text15;
    	TextView  text16;
    	TextView  text17;
    	TextView  text18;
    	TextView  text19;
    	SunriseGraph sgraph;
    	SunrisePath spath;
    }
}

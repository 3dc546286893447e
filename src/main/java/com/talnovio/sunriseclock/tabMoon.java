/*
 * Fragment that shows the moon phase, age, rise and set as text, plus a moon graph. newInstance
 * puts the page number, a map of display strings and a colour array into the argument Bundle.
 * onCreate reads them back as Serializable values. onCreateView casts them to their real types,
 * fills four TextViews from map keys, and passes the map and colours to MoonGraph.
 */
package com.talnovio.sunriseclock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.HashMap;

public class tabMoon extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";
    public static final String ARG_SUNDATA = "ARG_SUNDATA";
    public static final String ARG_SUNCOLORS = "ARG_SUNCOLORS";

    private int mPage;
    private Serializable mSundata;
    private Serializable mSuncolors;

    private HashMap<String,String> fillMaps;
    private String[] sunColorArray;

    private double[][] sunPosArray;
    private double[][] moonPosArray;

    MoonGraph mgraph;

    /**
     * Data travels in the arguments rather than constructor parameters, so the framework can
     * recreate the fragment with the same values after a configuration change.
     */
    public static tabMoon newInstance(Integer page, HashMap<String, String> sundata,
                                        String[] suncolors) {

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putSerializable(ARG_SUNDATA, sundata);
        args.putSerializable(ARG_SUNCOLORS, suncolors);

        tabMoon fragment = new tabMoon();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
        mSundata = getArguments().getSerializable(ARG_SUNDATA);
        mSuncolors = getArguments().getSerializable(ARG_SUNCOLORS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabmoon, container, false);

        // These are unchecked casts, so the stored objects must be the HashMap and String[] that
        // newInstance put in. A key missing from the map makes get return null.
        fillMaps = (HashMap<String,String>) mSundata;
        sunColorArray = (String[]) mSuncolors;

        mgraph = view.findViewById(R.id.moonGraph);

        TextView moonphase = view.findViewById(R.id.list_moonphase);
        TextView moonage= view.findViewById(R.id.list_moonage);
        TextView moonrise = view.findViewById(R.id.list_moonrise);
        TextView moonset = view.findViewById(R.id.list_moonset);


        // The phase view takes key moonphase2, while the age view takes key moonphase.
        moonphase.setText(fillMaps.get("moonphase2"));
        moonage.setText(fillMaps.get("moonphase"));
        moonrise.setText(fillMaps.get("moonrise"));
        moonset.setText(fillMaps.get("moonset"));


        // The graph gets the same map and colours that the text came from, so the drawing and the
        // labels agree.
        mgraph.setGraphData(1,fillMaps,sunColorArray);


        return view;
    }
}

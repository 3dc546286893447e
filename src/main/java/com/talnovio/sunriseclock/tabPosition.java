/*
 * Fragment that shows the current sun and moon altitude and azimuth as text, plus a path graph.
 * newInstance puts the page number, a map of display strings and two double[][] position tables
 * into the argument Bundle. onCreate recovers the map and casts both tables straight back.
 * onCreateView inflates the layout, fills four TextViews from the map, and passes the map and
 * tables to SunrisePath.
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

public class tabPosition extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";
    public static final String ARG_SUNDATA = "ARG_SUNDATA";
    /**
     * The constant's name is spelled ARG_SUNPOSTION, but its value is ARG_SUNPOSITION; both the
     * put and the get go through this constant.
     */
    public static final String ARG_SUNPOSTION = "ARG_SUNPOSITION";
    public static final String ARG_MOONPOSITION = "ARG_MOONPOSITION";

    private int mPage;
    private Serializable mSundata;
    private Serializable mSuncolors;

    private HashMap<String,String> fillMaps;
    private String[] sunColorArray;

    private double[][] sunPosArray;
    private double[][] moonPosArray;

    SunrisePath pgraph;

    /**
     * page is an Integer that putInt unboxes, so a null page throws NullPointerException.
     */
    public static tabPosition newInstance(Integer page, HashMap<String, String> sundata,
                                        String[] suncolors, double[][] sunPosition,
                                        double[][] moonPosition) {

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putSerializable(ARG_SUNDATA, sundata);
        // Java arrays are Serializable, so the double[][] tables go into the Bundle without any
        // conversion.
        args.putSerializable(ARG_SUNPOSTION, sunPosition);
        args.putSerializable(ARG_MOONPOSITION, moonPosition);


        tabPosition fragment = new tabPosition();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
        mSundata = getArguments().getSerializable(ARG_SUNDATA);
        sunPosArray = (double[][]) getArguments().getSerializable(ARG_SUNPOSTION);
        // If the stored value is not a double[][], this cast throws ClassCastException; if the key
        // is absent, the field is null.
        moonPosArray = (double[][]) getArguments().getSerializable((ARG_MOONPOSITION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabposition, container, false);

        // This unchecked cast relies on newInstance having stored a HashMap of strings under
        // ARG_SUNDATA.
        fillMaps = (HashMap<String,String>) mSundata;
        sunColorArray = (String[]) mSuncolors;


        pgraph = view.findViewById(R.id.sunPathGraph);


        TextView sunalt = view.findViewById(R.id.list_sunalt);
        TextView sunazm= view.findViewById(R.id.list_sunazm);
        TextView moonalt = view.findViewById(R.id.list_moonalt);
        TextView moonazm = view.findViewById(R.id.list_moonazm);

        sunalt.setText(fillMaps.get("sunalt"));
        sunazm.setText(fillMaps.get("sunazm"));
        moonalt.setText(fillMaps.get("moonalt"));
        moonazm.setText(fillMaps.get("moonazm"));

        // The graph draws from the arrays restored in onCreate, so a recreated fragment shows the
        // same paths.
        pgraph.setGraphData(1,fillMaps,sunPosArray,moonPosArray);


        return view;
    }
}

/*
 * Fragment that lists the day's sun event times and shows a sun graph. newInstance puts a page
 * number, a map of formatted strings and a colour array into the argument Bundle. onCreate pulls
 * the map and colours back as Serializable values. onCreateView casts them and fills ten TextViews
 * from map keys: rise and set for the sun and the three twilight levels, plus declination and sun
 * hours. It then passes the map and colours to SunriseGraph.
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

public class tabSun extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";
    public static final String ARG_SUNDATA = "ARG_SUNDATA";
    public static final String ARG_SUNCOLORS = "ARG_SUNCOLORS";

    private static final String KEY_GRAPH_SAVED_STATE = "mapState";

    private Serializable mSundata;
    private Serializable mSuncolors;

    private HashMap<String,String> fillMaps;
    private String[] sunColorArray;

    private double[][] sunPosArray;
    private double[][] moonPosArray;

    SunriseGraph sgraph;

    /**
     * page is an Integer that putInt unboxes, so a null page throws NullPointerException before
     * the fragment is built.
     */
    public static tabSun newInstance(Integer page, HashMap<String, String> sundata,
                                        String[] suncolors) {

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putSerializable(ARG_SUNDATA, sundata);
        args.putSerializable(ARG_SUNCOLORS, suncolors);

        tabSun fragment = new tabSun();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null if the fragment was created without newInstance, and this call
        // would then throw.
        mSundata = getArguments().getSerializable(ARG_SUNDATA);
        mSuncolors = getArguments().getSerializable(ARG_SUNCOLORS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabsun, container, false);

        // These unchecked casts rely on newInstance having stored a HashMap of strings and a
        // String[]. A missing map key shows up as null from get.
        fillMaps = (HashMap<String,String>) mSundata;
        sunColorArray = (String[]) mSuncolors;

        sgraph = view.findViewById(R.id.sunGraph);

        TextView sunrise = view.findViewById(R.id.list_sunrise);
        TextView civilrise = view.findViewById(R.id.list_civilrise);
        TextView nautrise = view.findViewById(R.id.list_nautrise);
        TextView astrorise = view.findViewById(R.id.list_astrorise);

        TextView sunset = view.findViewById(R.id.list_sunset);
        TextView civilset = view.findViewById(R.id.list_civilset);
        TextView nautset = view.findViewById(R.id.list_nautset);
        TextView astroset = view.findViewById(R.id.list_astroset);

        TextView decl = view.findViewById(R.id.list_sundec);
        TextView hours = view.findViewById(R.id.list_sunhours);

        // Most keys match their view ids, for example civilrise fills list_civilrise. The
        // declination view reads sundecl, and the hours view reads sunhours.
        sunrise.setText(fillMaps.get("sunrise"));
        civilrise.setText(fillMaps.get("civilrise"));
        nautrise.setText(fillMaps.get("nautrise"));
        astrorise.setText(fillMaps.get("astrorise"));

        sunset.setText(fillMaps.get("sunset"));
        civilset.setText(fillMaps.get("civilset"));
        nautset.setText(fillMaps.get("nautset"));
        astroset.setText(fillMaps.get("astroset"));

        decl.setText(fillMaps.get("sundecl"));
        hours.setText(fillMaps.get("sunhours"));

        // The graph receives the same map and colours that the text came from, so the drawing and
        // the listed times stay in step.
        sgraph.setGraphData(1,fillMaps,sunColorArray);
        return view;
    }
}

package com.talnovio.sunriseclock;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Suggests the place labels (the map's keys) whose start, or the start of one of whose words,
 * matches the typed text.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> {

    public AutoCompleteAdapter(Context context, int resource, LinkedHashMap<String, String> places) {
        super(context, resource, new ArrayList<>(places.keySet()));
    }
}

/*
 * Shows the fixed theme table as a tappable list. A tap parses that theme's four hex strings into
 * colours, reports each one to the listener under its band key, and then dismisses the dialog. The
 * static themes array is read by position here and by the tests, so its order matters.
 */
package com.talnovio.sunriseclock;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the colour themes; picking one hands its four band colours to the listener, under the
 * keys the colour buttons use, and closes the dialog.
 */
public class ColorThemeDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void colorChanged(String key, int color);
    }

    /**
     * The first theme is the default set of colours.
     */
    static final colorThemeData[] themes = {
            new colorThemeData("Default", "#CCCC00", "#CC7700", "#770077", "#220099"),
            new colorThemeData("Ocean", "#80E0FF", "#2090D0", "#1050A0", "#082050"),
            new colorThemeData("Forest", "#A0E060", "#50A030", "#206020", "#103010"),
            new colorThemeData("Grey", "#E0E0E0", "#A0A0A0", "#606060", "#303030"),
    };

    public ColorThemeDialog(Context context, OnColorSelectedListener listener) {
        super(context);
        String[] names = new String[themes.length];
        // Row i shows the name of themes[i], so a clicked position indexes straight back into
        // themes.
        for (int i = 0; i < themes.length; i++) {
            names[i] = themes[i].getTheme();
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            colorThemeData theme = themes[position];
            // The colours are reported in the order sunrise, civil, nautical, astronomical;
            // tapping position 1 sends #80E0FF under sunrise first.
            listener.colorChanged("sunrise", Color.parseColor(theme.getSun()));
            listener.colorChanged("civil", Color.parseColor(theme.getCivil()));
            listener.colorChanged("nautical", Color.parseColor(theme.getNautical()));
            listener.colorChanged("astronomical", Color.parseColor(theme.getAstro()));
            dismiss();
        });
        setView(list);
    }
}

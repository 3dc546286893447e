package com.talnovio.sunriseclock;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with a red, a green and a blue bar, starting at the given colour and showing the
 * pick above the bars. OK hands the pick to the listener with the key, Default hands it the
 * default colour; either closes the dialog.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    private final int[] rgb;
    private final View preview;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, String key,
                             int initialColor, int defaultColor) {
        super(context);
        rgb = new int[]{Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        preview.setBackgroundColor(pickedColor());
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        for (int i = 0; i < 3; i++) {
            final int channel = i;
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress(rgb[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    rgb[channel] = progress;
                    preview.setBackgroundColor(pickedColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        setView(layout);
        setButton(BUTTON_POSITIVE, "OK", (dialog, which) -> listener.colorChanged(key, pickedColor()));
        setButton(BUTTON_NEUTRAL, "Default", (dialog, which) -> listener.colorChanged(key, defaultColor));
    }

    private int pickedColor() {
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }
}

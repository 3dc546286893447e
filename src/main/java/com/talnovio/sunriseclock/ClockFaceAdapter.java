package com.talnovio.sunriseclock;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * The clock-face spinner's rows: each shows the face's image (a drawable id under "image") and
 * its name (under "text").
 */
public class ClockFaceAdapter extends SimpleAdapter {

    public ClockFaceAdapter(Context context, List<HashMap<String, String>> faces) {
        super(context, faces, R.layout.clock_face_item, new String[]{"image", "text"},
                new int[]{R.id.faceImage, R.id.faceText});
    }
}

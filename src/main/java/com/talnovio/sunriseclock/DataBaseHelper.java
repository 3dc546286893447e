package com.talnovio.sunriseclock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The database of places and time zones that ships in the assets: one row per zone with its
 * city, country, region (or null) and time-zone id.
 */
public class DataBaseHelper {

    private static final String DB_NAME = "timezones.db";

    private final Context myContext;
    private SQLiteDatabase myDataBase;

    public DataBaseHelper(Context context) {
        myContext = context;
    }

    /**
     * Copies the shipped database into the app's database folder unless it is there already.
     */
    public void createDataBase() throws IOException {
        File dbFile = myContext.getDatabasePath(DB_NAME);
        if (dbFile.exists()) {
            return;
        }
        dbFile.getParentFile().mkdirs();
        try (InputStream in = myContext.getAssets().open(DB_NAME);
             OutputStream out = new FileOutputStream(dbFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    public void openDataBase() {
        myDataBase = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Every row as {city, country, region or null, time-zone id}.
     */
    public ArrayList<String[]> getTimezones() {
        ArrayList<String[]> timezones = new ArrayList<>();
        Cursor cursor = myDataBase.rawQuery("SELECT city, country, region, timezone FROM timezones", null);
        while (cursor.moveToNext()) {
            timezones.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
        }
        cursor.close();
        return timezones;
    }

    public void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }
    }
}

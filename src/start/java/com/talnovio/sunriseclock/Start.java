// The app's start, run by the README's start command: Robolectric plays the phone. It gives the
// phone a location fix, opens the main screen, places one widget of each kind, prints what they
// show and saves a PNG of each under target/. It is no test and is not part of the test run.
package com.talnovio.sunriseclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Robolectric's native graphics mode makes view.draw paint real pixels for the PNGs, and the fixed
 * 400 by 760 dp qualifier gives every run the same layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class Start {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The lat and lon system properties override the fix. When they are unset, Phone's
        // Greenwich coordinates are used, and a value that is not a number makes parseDouble throw
        // before anything is drawn.
        Phone.fix(Double.parseDouble(System.getProperty("lat", String.valueOf(Phone.LAT))), Double.parseDouble(System.getProperty("lon", String.valueOf(Phone.LNG))));

        SunriseActivity activity = Robolectric.buildActivity(SunriseActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        String[] tabs = {"sun", "moon", "position"};
        for (int i = 0; i < tabs.length; i++) {
            // Jumping without smooth scroll and then idling the main looper lets the page change
            // and any posted work finish before the views are read.
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("== Main screen, " + tabs[i] + " tab");
            describe(activity.findViewById(R.id.activity_city));
            describe(activity.findViewById(R.id.current_date));
            describe(activity.findViewById(R.id.current_time));
            describe(currentPage(pager));
            save(root, "main-" + tabs[i]);
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // Each row holds a provider class, the layout its widget is created with, and the name
        // used in the printout and in the PNG file name.
        Object[][] kinds = {
                {SunriseWidgetProvider.class, R.layout.sunrise_widget_provider, "widget"},
                {SunriseWidgetProvider_nodetail.class, R.layout.sunrise_widget_provider_nodetail, "widget-nodetail"},
                {SunriseWidgetProvider_x1.class, R.layout.sunrise_widget_provider_x1, "widget-x1"},
                {SunriseWidgetProvider_moononly.class, R.layout.sunrise_widget_provider_moononly, "widget-moononly"},
        };
        int[] ids = new int[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            @SuppressWarnings("unchecked")
            Class<SunriseWidgetProvider> kind = (Class<SunriseWidgetProvider>) kinds[i][0];
            ids[i] = widgets.createWidget(kind, (Integer) kinds[i][1]);
        }
        // Idling runs any work that widget creation queued on the main looper before getViewFor
        // reads the views.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < kinds.length; i++) {
            View view = widgets.getViewFor(ids[i]);
            System.out.println("== Widget " + kinds[i][2] + " (id " + ids[i] + ")");
            describe(view);
            save(view, (String) kinds[i][2]);
        }
    }

    /**
     * The pager keeps neighbouring pages as children too. The page shown is the child whose left
     * edge equals scrollX, for example left 400 when scrollX is 400; the pager itself is the
     * fallback.
     */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() - pager.getScrollX() == 0) return child;
        }
        return pager;
    }

    /**
     * Prints only leaves, depth first. A group adds no line of its own, so an empty group prints
     * nothing.
     */
    private static void describe(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i));
            return;
        }
        // Views with no id are named by their class, since looking up a resource entry name needs
        // a real id.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        if (view instanceof TextView) {
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println("  " + name + ": " + (((ImageView) view).getDrawable() == null ? "no image" : "image"));
        } else {
            System.out.println("  " + name + " (" + view.getClass().getSimpleName() + ")");
        }
    }

    private static void save(View view, String name) throws IOException {
        // A widget view may not be laid out yet. Such a view is measured to at most 400 by 300 px
        // and laid out at that size, while a view that is already laid out keeps its size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Math.max stops createBitmap from getting a zero size, which it rejects, so an empty view
        // still yields a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(60, 90, 60));
        view.draw(canvas);
        // The path is relative to the working directory. If target does not exist, the stream
        // cannot be opened and the run fails with an IOException.
        try (OutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/start-" + name + ".png");
    }
}

package com.talnovio.sunriseclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the moon picture with a shadow shaped by the phase; setGraphData must run before the first
 * draw, since the phase is read there.
 */
public class MoonGraph extends View
{
	public MoonGraph(Context context) 
	{
		super(context);
	}

	public MoonGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context the Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs   The attributes of the XML tag that is inflating the view.
	 * @param defStyleAttr An attribute in the current theme that contains a
	 *        reference to a style resource that supplies default values for
	 *        the view. Can be 0 to not look for defaults.
	 */
	public MoonGraph(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * @param context the Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs   The attributes of the XML tag that is inflating the view.
	 * @param defStyleAttr Ignored.
	 * @param defStyleRes Passed on to the view as its default style attribute.
	 */
	public MoonGraph(Context context, AttributeSet attrs, Map defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleRes);
	}

	private String sunrise = "";
	private String civilrise = "";
	private String nautrise = "";
	private String astrorise = "";
	private String sunset = "";
	private String civilset = "";
	private String nautset = "";
	private String astroset = "";
	private String sunhours = "";
	private double moonPhase = 0.0;
	private boolean time24hours = false;
	private String clockface;
	private String noonattop;
	private String[] sunColArray;

	List<HashMap<String,String>> data = new ArrayList<>();
	HashMap<String, String> sundata = new HashMap<>();
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a");
	SimpleDateFormat dateFormat4 = new SimpleDateFormat("HH:mm:ss");

	appSettings settings = new appSettings();
	Paint paint = new Paint();
	Paint paint2 = new Paint();
	Bitmap spareBitmap, bitmap;
	int width, height;
	static Bitmap fullMoonBitmap;

	public void setGraphData(int ev, HashMap<String, String> data, String sunCols[])
	{
		sunColArray = sunCols;
		sunrise = data.get("sunrise");
		sunset = data.get("sunset");
		civilrise = data.get("civilrise");
		civilset = data.get("civilset");
		nautrise = data.get("nautrise");
		nautset = data.get("nautset");
		astrorise = data.get("astrorise");
		astroset = data.get("astroset");
		// Throws if "moonphase" is missing or not a whole number. The phase runs over 30 steps per
		// cycle, with 15 as the midpoint.
		moonPhase = Integer.parseInt(data.get("moonphase"));
		// Any value containing "true" switches parsing to the 24-hour format; a missing key
		// throws.
		time24hours = data.get("time24hours").contains("true");
		clockface = data.get("clockface");
		noonattop = data.get("noonattop");
		sunhours = data.get("sunhours");
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		drawMoon(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int desiredWidth = getResources().getInteger(R.integer.max_width);
		int desiredHeight = getResources().getInteger(R.integer.max_height);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width, height;

		//Measure Width
		if (widthMode == MeasureSpec.EXACTLY) {
			//Must be this size
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			//Can't be bigger than...
			width = Math.min(desiredWidth, widthSize);
		} else {
			//Be whatever you want
			width = desiredWidth;
		}

		//Measure Height
		if (heightMode == MeasureSpec.EXACTLY) {
			//Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			//Can't be bigger than...
			height = Math.min(desiredHeight, heightSize);
		} else {
			//Be whatever you want
			height = desiredHeight;
		}

		//MUST CALL THIS
		setMeasuredDimension(width, height);
	}

	private void drawMoon(Canvas canvas)
	{
		// Decoded once and shared by all instances; destroy() sets it to null, so the next draw
		// decodes it again.
		if(fullMoonBitmap == null)
			fullMoonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.full_moon);
		double r, xr, yr, angD, prad, sinrad, cosrad;

		Path p = new Path();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(5);
		paint.setAlpha(230);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		int size = getSize();
		// getSize() is 1.5 times the smaller side, so the image matches that side. For a 400x300
		// view: size 450, image 300x300, left edge 200-150=50.
		bitmap = Bitmap.createScaledBitmap(fullMoonBitmap, (int)(size/1.5), (int)(size/1.5), true );
		canvas.drawBitmap(bitmap, (width/2) - (size/3), 2, paint2);

		// shadow outline over the moon image, shaped by the current phase
		r = (size / 3);
		for(int i = 0; i < 360; ++i)
		{
			// Maps the phase onto one full turn. Phase 0 or 30 gives cos 1 and a fully shaded
			// disc. Phase 7.5 flattens the right half, leaving the left half shaded. Phase 15
			// mirrors one half onto the other, leaving no area.
			prad = moonPhase/30 * 2*Math.PI;
			angD = i + (90);
			sinrad = Math.sin(Math.toRadians(angD));
			cosrad = Math.cos(Math.toRadians(angD));
			// && binds tighter than ||. Below phase 15 the right half (i >= 180) is scaled;
			// otherwise the left half is.
			if(moonPhase >= 15.0 && i < 180 || moonPhase < 15.0 && i >= 180)
			{
				xr = (width/2) + (r * cosrad * Math.cos(prad));
			} else
				xr = (width/2) + (r * cosrad);
			// The circle is centred r below the top, so the outline spans y 0 to 2r.
			yr = r + (r * sinrad);
			if(i == 0)
				p.moveTo((int) xr, (int) yr);
			else
				p.lineTo((int) xr, (int) yr);
		}
		p.close();
		canvas.drawPath(p, paint);

		// The scaled copy is made again on every draw and freed here.
		bitmap.recycle();
	}

	public void destroy()
	{
		if(bitmap != null) {
			bitmap.recycle();
			if(spareBitmap != null)
				spareBitmap.recycle();
			fullMoonBitmap.recycle();
			fullMoonBitmap = null;
		}
	}

	/**
	 * Turns a time of day into degrees at 240 seconds per degree. For example, 06:00:00 gives
	 * 21600/240 = 90. Integer division drops fractions. If parsing fails, the current time is
	 * used.
	 */
	public float getDegrees(String time)
	{
		int min,sec,hour;
		Date d = new Date();
		float dangle;

		try {
			if(!time24hours)
				d = dateFormat.parse(time); // convert string to date
			else
				d = dateFormat4.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);
		hour = c.get(Calendar.HOUR_OF_DAY);
		dangle = ((hour * 3600) + (min * 60) + sec) / 240;
		return(dangle);
	}

	/**
	 * This is 1.5 times the smaller side; drawMoon divides it back down.
	 */
	public int getSize()
	{
		double size = width > height ? height : width;
		return((int)(size * 1.5));
	}

	public appSettings getSettings()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		settings.clockface = sharedPref.getString("clockface", "clock24hr");
		return settings;
	}
}

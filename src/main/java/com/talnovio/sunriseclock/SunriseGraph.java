/*
 * Draws a 24-hour dial: astronomical, nautical and civil twilight and daylight appear as coloured
 * pie wedges, covered by a clock-face bitmap looked up by drawable name. setGraphData stores the
 * row's time strings and options, and onDraw turns them into angles through getDegrees and into a
 * dial size through getSize, which uses the dimensions saved by onSizeChanged. setGraphData must
 * run before the first draw, because drawing parses sunhours and dereferences noonattop, which
 * start empty or null.
 */
package com.talnovio.sunriseclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SunriseGraph extends View  {

	appSettings settings = new appSettings();

	private String sunrise = "";
	private String civilrise = "";
	private String nautrise = "";
	private String astrorise = "";
	private String sunset = "";
	private String civilset = "";
	private String nautset = "";
	private String astroset = "";
	private String sunhours = "";
	private double moonPhase = 0;
	/**
	 * Selects which of the two formats below getDegrees parses with.
	 */
	private boolean time24hours = false;
  private String clockface;
  private String noonattop;
  private String[] sunColArray;

	/**
	 * Twelve-hour format with an AM/PM marker, used when time24hours is false; the other format
	 * reads 24-hour times.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a");  
	SimpleDateFormat dateFormat4 = new SimpleDateFormat("HH:mm:ss");

	Paint paint = new Paint();
	Paint paint2 = new Paint();
	int width;
	int height;
	
	Bitmap bitmap=null;
	Bitmap bitmap1=null;
	/**
	 * Static, so shared by every SunriseGraph; destroy recycles it.
	 */
	static Bitmap bitmap2=null;

	/**
	 * Copies the row's values; "moonphase" must be a plain integer or Integer.parseInt throws, and
	 * time24hours is true when its value contains "true" anywhere.
	 */
	public  void setGraphData( int position, HashMap<String, String> alert, String[] sunColArray ) {
    this.sunColArray = sunColArray;
		sunrise = alert.get("sunrise");
		sunset = alert.get("sunset");
		civilrise = alert.get("civilrise");
		civilset = alert.get("civilset");
		nautrise = alert.get("nautrise");
		nautset = alert.get("nautset");
		astrorise = alert.get("astrorise");
		astroset = alert.get("astroset");
		moonPhase = Integer.parseInt(alert.get("moonphase"));
		time24hours = alert.get("time24hours").contains("true");
	 	clockface = alert.get("clockface");
    noonattop = alert.get("noonattop");
		sunhours = alert.get("sunhours");
	}
	
	public SunriseGraph(Context context) {
		super(context);
	}
	
	public SunriseGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SunriseGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	

	 @Override public void onDraw(Canvas canvas) {
		 	drawSunrise(canvas);
	 }
	 
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			width = w;
			height = h;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Default to the configured maximum size
			int maxWidth = getResources().getInteger(R.integer.max_width);
			int maxHeight = getResources().getInteger(R.integer.max_height);

			int w;
			int h;

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			if (widthMode == MeasureSpec.EXACTLY) {
				// Parent has told us how big to be. So be it.
				w = widthSize;
			} else if (widthMode == MeasureSpec.AT_MOST) {
				// Parent has told us the maximum size we can be
				w = Math.min(maxWidth, widthSize);
			} else {
				// No width given, so choose our own
				w = maxWidth;
			}
			// Height follows the same three cases, capped by the max_height resource.
			if (heightMode == MeasureSpec.EXACTLY) {
				h = heightSize;
			} else if (heightMode == MeasureSpec.AT_MOST) {
				h = Math.min(maxHeight, heightSize);
			} else {
				h = maxHeight;
			}

			// Save our dimensions
			setMeasuredDimension(w, h);
		}

		/**
		 * Converts the eight rise and set times to angles, paints one wedge per band in order,
		 * then lays the scaled clock face over the wedges.
		 */
		private void drawSunrise(Canvas canvas) {
			float[] sunriseDeg = new float[4];
			float[] sunsetDeg = new float[4];

			int size = getSize();
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.outWidth = size/2;
      opts.outHeight = size/2;
      opts.inJustDecodeBounds = false;
      opts.inDither = false;
      opts.inPurgeable = true;
      opts.inInputShareable = true;
      opts.inTempStorage = new byte[16 * 1024];
      Bitmap bclockface = BitmapFactory.decodeResource(getContext().getResources(),
                                getContext().getResources().getIdentifier(clockface, "drawable", getContext().getPackageName()), opts);
			// Index 3 holds sunrise and sunset, 2 civil, 1 nautical and 0 astronomical; the loop
			// paints 0 first, so each narrower band covers the wider one beneath it.
			sunriseDeg[3] = getDegrees(sunrise);
			sunsetDeg[3] = getDegrees(sunset);
			sunriseDeg[2] = getDegrees(civilrise);
			sunsetDeg[2] = getDegrees(civilset);
			sunriseDeg[1] = getDegrees(nautrise);
			sunsetDeg[1] = getDegrees(nautset);
			sunriseDeg[0] = getDegrees(astrorise);
			sunsetDeg[0] = getDegrees(astroset);

			String [] hours = sunhours.split(":");
			// sunhours is read as hours:minutes, e.g. "0:45" gives 45; it only decides whether
			// equal rise and set angles mean no wedge or a full disc.
			int minutes = (Integer.parseInt(hours[0])*60) + Integer.parseInt(hours[1]);

			// size is 1.5 times the smaller dimension, so scaledSize equals that dimension and the
			// radius size/3 is half of it; e.g. 600x400 gives size 600 and a 400-pixel dial
			// centred at x=300 touching top and bottom.
			int scaledSize = (int)(size/1.5);
    	bitmap = Bitmap.createScaledBitmap(bclockface, scaledSize, scaledSize, true);
			
			RectF rect2 = new RectF(width/2-size/3, 0, width/2+size/3, scaledSize);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(1);
			canvas.drawCircle(width/2, size/3, size/3, paint);
			
      // Canvas angles start at three o'clock and run clockwise, so subtracting 90 puts midnight at
      // the top; with noonattop "true" the extra 180 moves noon there instead, e.g. noon's 180
      // degrees draws at 270.
      int rot = noonattop.equals("true") ? -180 : 0;

			// Colored Pie pieces
			for (int ii=0; ii<4; ii++){
			  paint.setColor(Color.parseColor(sunColArray[ii])); 
			  // Rise before set: sweep clockwise from rise to set, e.g. from 90 to 270 for 06:00
			  // to 18:00.
			  if ((sunriseDeg[ii] < sunsetDeg[ii])){
					canvas.drawArc(rect2, sunriseDeg[ii]-90-rot, (sunsetDeg[ii]-sunriseDeg[ii]), true, paint);
			  } else if (minutes < 60 && sunriseDeg[ii] == sunsetDeg[ii]) {
					// Nothing to draw for this band
			  } else {
					// The band spans midnight, or rise equals set with an hour or more of sun:
					// start at set and sweep backwards; rise 350 and set 10 give a sweep of -20,
					// covering 350 to 10 through midnight, while equal angles give -360, a full
					// disc.
					canvas.drawArc(rect2, sunsetDeg[ii]-90-rot,  sunriseDeg[ii]-sunsetDeg[ii]-360, true, paint);
			  }
			}

			canvas.drawBitmap(bitmap, width/2 - size/3, 0, paint2);
			// The scaled bitmap is released right after drawing and rebuilt on every draw.
			bitmap.recycle();
		}
		
		
		/**
		 * Recycles the bitmaps; bitmap1 and the static bitmap2 are touched only when bitmap is
		 * non-null.
		 */
		public void destroy() {
			if (bitmap!=null){
				bitmap.recycle();
				if (bitmap1!=null) bitmap1.recycle();
				if (bitmap2!=null) bitmap2.recycle();
			}
		}
		
	/**
	 * Maps a time of day onto 0 to 360 at 240 seconds per degree, e.g. 06:00:00 is 21600 seconds,
	 * giving 90; the division is integer, so the angle steps once per 240 seconds. If parsing
	 * fails, the current time is used.
	 */
	public float getDegrees(String time) {
		Date date1 = new Date();
		try {
			date1 = (!time24hours) ? dateFormat.parse(time) : dateFormat4.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date1);
		float degrees = (calendar.get(Calendar.HOUR_OF_DAY)*(60 * 60) + calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.SECOND))/240;
		return degrees;
	}

	public int getSize() {
		// 1.5 times the smaller of width and height; zero until onSizeChanged has run.
		int size = (int) ((width > height) ? 1.5*height : 1.5*width);
		return size;
	}
	
	/**
	 * Refreshes only the clockface entry of the settings object, defaulting to "clock24hr";
	 * drawing uses the clockface passed to setGraphData instead.
	 */
	public appSettings getSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		settings.clockface = prefs.getString("clockface", "clock24hr");
		return settings;
	}
}

/*
 * Draws a polar sky chart with the zenith at the centre and the horizon at the rim, north at the
 * top and east to the right. Rings mark every 10 degrees of altitude and spokes every 30 degrees
 * of azimuth, and over them go the sampled sun and moon tracks and markers for their current
 * positions. setGraphData stores the current altitudes and azimuths in radians and the two
 * position arrays; onDraw reads them along with the size saved by onSizeChanged, so setGraphData
 * must run before the first draw, while the arrays are still null.
 */
package com.talnovio.sunriseclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SunrisePath extends View  {

	private final String sunrise = "";
	private final String civilrise = "";
	private final String nautrise = "";
	private final String astrorise = "";
	private final String sunset = "";
	private final String civilset = "";
	private final String nautset = "";
	private final String astroset = "";
	private String sundecl;
	private final double moonPhase = 0;
	private boolean time24hours = false;
	/**
	 * Current positions, held in radians after setGraphData.
	 */
	private double sunalt;
	private double sunazm = 0;
	private double moonalt;
	private double moonazm = 0;
	/**
	 * Each row holds altitude then azimuth, both in radians; onDraw reads rows 0 to 35 of each.
	 */
	private double[][] sunPosArray;
	private double[][] moonPosArray;

	Paint paint = new Paint();
	Paint paint2 = new Paint();
	Paint paint3 = new Paint();
	Paint paint4 = new Paint();
	int width;
	int height;

	/**
	 * Numbers are parsed in the device locale, so "12,5" reads as 12.5 where the comma is the
	 * decimal separator. A ParseException ends the sequence: values parsed before it are updated,
	 * and the rest keep their previous values.
	 */
	public  void setGraphData( int position, HashMap<String, String> alert, double[][] sunPosArray, double[][] moonPosArray ) {
  	NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		time24hours = alert.get("time24hours").contains("true");
  	String alt = alert.get("sunalt");
  	String azm = alert.get("sunazm");
  	String malt = alert.get("moonalt");
  	String mazm = alert.get("moonazm");
  	this.sunPosArray = sunPosArray;
  	this.moonPosArray = moonPosArray;
  	try {
  		sunalt =  nf.parse(alt).doubleValue();
  		sunalt = Math.toRadians(sunalt);
  		sunazm =  nf.parse(azm).doubleValue();
  		sunazm = Math.toRadians(sunazm);
  		moonalt =  nf.parse(malt).doubleValue();
  		moonalt = Math.toRadians(moonalt);
  		moonazm =  nf.parse(mazm).doubleValue();
  		moonazm = Math.toRadians(moonazm);
  	} catch (ParseException e1) {
  		System.out.println(e1);
  	}
	}
	
	public SunrisePath(Context context) {
		super(context);
	}
	
	public SunrisePath(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SunrisePath(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	

	public SunrisePath(Context context, AttributeSet attrs, Map inflateParams, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override public void onDraw(Canvas canvas) {
      Path path = new Path();
		  // The chart radius; e.g. 600x500 gives size 700 and radius 233.
		  int radius = getSize()/3;
		  
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setStrokeCap(Paint.Cap.SQUARE);

		  paint2.setStyle(Paint.Style.FILL_AND_STROKE);
			paint2.setStrokeWidth(2);

	    paint3.setColor(Color.WHITE);
		  paint3.setStyle(Paint.Style.FILL);
			paint3.setTextSize(40);
			
			paint4.setStyle(Paint.Style.FILL_AND_STROKE);
			paint4.setStrokeWidth(1);

			paint3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      paint3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

		// Ring ii lies at ii/9 of the radius, which is altitude 90-10*ii; ring 0 collapses to the
		// centre and ring 9 is the horizon.
		for (int ii = 0; ii <= 9; ii++) {
			for (int jj = 0; jj <= 360; jj += 10) {
					// Adding 3π/2 turns azimuth 0 to face up: with y growing downward, cos is 0
					// and sin is -1 there, so north plots above the centre and 90 degrees plots to
					// the right.
					double rad = Math.toRadians(jj) + (3*Math.PI)/2;
					int x = (int) (width/2.0 + (Math.cos(rad) * radius * ii)/9);
					int y = (int) (height/2.0 + (Math.sin(rad) * Math.sin(Math.toRadians(90)) * radius * ii)/9);
					if (jj==0)
					  path.moveTo(x,y);
					else
					  path.lineTo(x,y);
					// On ring 8, every 30 degrees the path runs to the centre and back, forming
					// the azimuth spokes.
					if ((jj%30)==0 && ii ==8) {
						paint.setStrokeWidth(1);
            path.lineTo(width/2,height/2);
            path.moveTo(x,y);
          }
					// Outer ring only: letters at the four cardinal points and figures at the
					// other multiples of 30; jj < 360 avoids labelling 0 twice.
					if (ii == 9 && jj < 360) {
					  paint3.setTextSize(40);
						if (jj == 0)
							canvas.drawText("N", x-20, y+20, paint3);
						else if (jj == 90)
							canvas.drawText("E", x-20, y+20, paint3);
						else if (jj == 180)
							canvas.drawText("S", x-20, y+20, paint3);
						else if (jj == 270)
							canvas.drawText("W", x-20, y+20, paint3);
						else if ((jj%30)==0) {
						  paint3.setTextSize(20);
							canvas.drawText( Integer.toString(jj), x-10, y+10, paint3);
						}
					}
			}
			// drawPath uses the width set here, so the horizon ring is drawn 5 wide and the inner
			// rings 1 wide.
			if (ii == 9)
			  paint.setStrokeWidth(5);
			else
			  paint.setStrokeWidth(1);
			
			path.close();
			paint.setColor(Color.argb(150, 120,120,120));
			canvas.drawPath(path, paint);
		  path.reset();

	 		// Altitude labels sit straight below the centre on each inner ring, e.g. ring 3 reads
	 		// 60.
	 		if (ii < 9 && ii > 0) {
		    int x = (int) (width/2.0);
		    int y = (int) (height/2.0 + (radius * ii)/9);
	      paint3.setTextSize(20);
	      canvas.drawText( Integer.toString((9-ii)*10), x-15, y+10, paint3);
			}
		}


		// Distance from the centre is (90 - |altitude|)/90 of the radius, so the absolute value
		// places a point below the horizon as far in as the same height above it.
		for (int jj = 0, oldx = 0, oldy = 0, firstx = 0, firsty = 0 ; jj < 36; jj++) {
			double rad = sunPosArray[jj][1] + (3*Math.PI)/2;
			int x = (int) (width/2.0 + (Math.cos(rad) * radius * (90-Math.abs(Math.toDegrees(sunPosArray[jj][0]))))/90);
			int y = (int) (height/2.0 + (Math.sin(rad) * radius * (90-Math.abs(Math.toDegrees(sunPosArray[jj][0]))))/90);
      
			if ((jj ==0) && (sunPosArray[jj][0] > 0)) {
			  firstx = x;
			  firsty = y;
			}
			
			// A segment is drawn from the previous sample to each sample whose altitude is not
			// negative; the first sample (oldx still 0) and negative samples only move the pen.
			if (oldx == 0 || sunPosArray[jj][0] < 0)
			  path.moveTo(x,y);
      else {
        path.moveTo(oldx,oldy);
        path.lineTo(x,y);
      }
			// When the first sample was above the horizon, the last sample is joined back to it to
			// close the loop.
			if (jj ==35 && firstx > 0) {
				path.moveTo(x,y);
				path.lineTo(firstx,firsty);
			}
			oldx = x;  oldy = y;
		}
		paint.setColor(Color.argb(150, 20,250,20));
		canvas.drawPath(path, paint);
		path.reset();


		// Same tracing as the sun track, for the moon samples, drawn in blue.
		for (int jj = 0, oldx = 0, oldy = 0, firstx = 0, firsty = 0; jj < 36; jj++) {
			double rad = moonPosArray[jj][1] + (3*Math.PI)/2;
			int x = (int) (width/2.0 + (Math.cos(rad) * radius * (90-Math.abs(Math.toDegrees(moonPosArray[jj][0]))))/90);
			int y = (int) (height/2.0 + (Math.sin(rad) * radius * (90-Math.abs(Math.toDegrees(moonPosArray[jj][0]))))/90);
      
			if ((jj ==0) && (moonPosArray[jj][0] > 0)) {
			  firstx = x;
			  firsty = y;
			}
			if (oldx == 0 || moonPosArray[jj][0] < 0)
			  path.moveTo(x,y);
			else {
		    path.moveTo(oldx,oldy);
			  path.lineTo(x,y);
 			}
			if (jj ==35 && firstx > 0) {
				path.moveTo(x,y);
				path.lineTo(firstx,firsty);
			}
			oldx = x;  oldy = y;
		}
		paint.setColor(Color.argb(150, 20,20,250));
		canvas.drawPath(path, paint);
		path.reset();


		/* Draw sun position */
		double rad = sunazm + (3*Math.PI)/2;
		// The current sun marker uses the same projection, bright yellow above the horizon and the
		// dkyellow colour below it.
		int sx = (int) (width/2.0 + (Math.cos(rad) * radius * (90-Math.abs(Math.toDegrees(sunalt))))/90);
		int sy = (int) (height/2.0 + (Math.sin(rad) * radius * (90-Math.abs(Math.toDegrees(sunalt))))/90);
		if (sunalt > 0)
			paint2.setColor(Color.YELLOW);
		else
			paint2.setColor(getResources().getColor(R.color.dkyellow));
		canvas.drawCircle(sx, sy, 20, paint2);

		/* Draw moon position */
		rad = moonazm + (3*Math.PI)/2;
		// The moon marker uses the same projection with a smaller circle, light grey above the
		// horizon and dark grey below.
		sx = (int) (width/2.0 + (Math.cos(rad) * radius * (90-Math.abs(Math.toDegrees(moonalt))))/90);
		sy = (int) (height/2.0 + (Math.sin(rad) * radius * (90-Math.abs(Math.toDegrees(moonalt))))/90);
		if (moonalt > 0)
			paint4.setColor(Color.LTGRAY);
		else
			paint4.setColor(Color.DKGRAY);
		canvas.drawCircle(sx, sy, 15, paint4);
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

	public int getSize() {
		// 1.4 times the height when wider than tall, else 1.5 times the width, so the radius
		// size/3 fits both; e.g. 600x500 gives a 466-pixel disc.
		int size = (int) ((width > height) ? 1.4*height : 1.5*width);
		return size;
	}
}

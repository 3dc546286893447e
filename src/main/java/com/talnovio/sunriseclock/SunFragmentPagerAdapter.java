/*
 * Supplies the three tab pages (sun, moon, position) from data handed in through setData. setData
 * keeps the first map of the list and the colour and position arrays, then calls
 * notifyDataSetChanged; because getItemPosition reports POSITION_NONE, the pager then rebuilds its
 * pages through getItem with the latest fields. Before setData runs, pages get an empty map and
 * null arrays.
 */
package com.talnovio.sunriseclock;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.List;

public class SunFragmentPagerAdapter extends FragmentStatePagerAdapter
{

	private Context context;
	final int PAGE_COUNT = 3;
	private final String tabTitles[] = new String[] { "Sun", "Moon", "Position" };
	HashMap<String, String> sunData = new HashMap<>();
	String[] sunColors = null;
	double [][] sunPos = null;
	double [][] moonPos = null;

	public SunFragmentPagerAdapter(FragmentManager fm, int behavior)
	{
		super(fm, behavior);
	}

	@Override
	public Fragment getItem(int position) {
		// Return the appropriate fragment for the position
		// of the page.
		Fragment frag;

		switch(position)
		{
			case 0: frag = tabSun.newInstance(position + 1, sunData, sunColors);break;
			case 1: frag = tabMoon.newInstance(position + 1, sunData, sunColors);break;
			// Only the position page receives the sun and moon position arrays.
			case 2: frag = tabPosition.newInstance(position + 1, sunData, sunColors, sunPos, moonPos);break;
			default: frag = tabSun.newInstance(position + 1, sunData, sunColors);
		}
		return frag;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return tabTitles[position];
	}

	public void setData(List<HashMap<String, String>> data, String[] sunColors, double [][] sunPos, double [][] moonPos)
	{
		// If data is null or empty, data.get(0) throws before any field is assigned, so all four
		// keep their previous values, but the pages are still rebuilt.
		try {
			sunData = data.get(0);
			this.sunColors = sunColors;
			this.sunPos = sunPos;
			this.moonPos = moonPos;
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return PAGE_COUNT;
	}

	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;
	}
}

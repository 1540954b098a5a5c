/*
 * Supplies a ViewPager with one ProfileSegment per position, built from the text a TextProvider
 * gives for that position; the provider's count sets the page count.
 */
package com.calladex.inspire;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter 
{
    private TextProvider mProvider;

    public PagerAdapter(FragmentManager fm, TextProvider textProvider)
	{
        super(fm);
        mProvider = textProvider;
    }

    @Override
    public Fragment getItem(int position)
	{
        return ProfileSegment.newInstance(mProvider.getTextForPosition(position), position);
    }

    @Override
    public int getCount()
	{
        return mProvider.getCount();
    }

    @Override
    public int getItemPosition(Object object)
	{
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so new
        // provider text shows.
        return POSITION_NONE;
    }

    public void notifyChangeInPosition(int position)
	{

    }
}

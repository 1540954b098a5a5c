/*
 * Builds the geofence editor's pages: each position gets a GeoSetupSegment made from the
 * provider's text for that position and the position itself.
 */
package com.calladex.inspire;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * PagerAdapter for the geofence editor: the same paging, with GeoSetupSegment pages.
 */
public class GeoPagerAdapter extends PagerAdapter
{
    private TextProvider mProvider;

    public GeoPagerAdapter(FragmentManager fm, TextProvider textProvider)
	{
        super(fm, textProvider);
        // Kept here because getItem needs the provider.
        mProvider = textProvider;
    }

    @Override
    public Fragment getItem(int position)
	{
        return GeoSetupSegment.newInstance(mProvider.getTextForPosition(position), position);
    }
}

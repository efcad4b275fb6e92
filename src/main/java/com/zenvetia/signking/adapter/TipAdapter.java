/*
 * Pages through a list of image paths, building a new TipFragment for a path whenever the pager
 * asks for that page. The page count is the size of the path list.
 */
package com.zenvetia.signking.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TipAdapter extends FragmentStatePagerAdapter
{

    ArrayList<String> mPaths;

    public TipAdapter(FragmentManager fm, ArrayList<String> paths)
    {
        super(fm);
        // Kept by reference, so the caller's list defines the pages.
        mPaths = paths;
    }

    @Override
    public Fragment getItem(int i)
    {
        return TipFragment.newInstance(mPaths.get(i));
    }

    @Override
    public int getCount()
    {
        return mPaths.size();
    }
}

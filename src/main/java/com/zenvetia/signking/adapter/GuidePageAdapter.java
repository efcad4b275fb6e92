/*
 * Supplies the pages of a guide ViewPager, one for each drawable resource ID, inflating the same
 * tip layout for every page and showing the matching bitmap. The bitmaps are decoded once in the
 * constructor, so the bitmap list and the ID list share indexes and the page count. Each page's
 * buttons either move the pager one step or post an empty message to the supplied Handler, using
 * resource IDs as message codes. Which buttons show depends only on the page index. gc() recycles
 * the decoded bitmaps and belongs after the pager has stopped showing pages.
 */
package com.zenvetia.signking.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zenvetia.signking.R;
import com.zenvetia.signking.util.CommonUtility;

import java.util.ArrayList;

public class GuidePageAdapter extends PagerAdapter
{
    private LayoutInflater mLayoutInflater;
    private ViewPager mTipViewPager;
    private ArrayList<Integer> mImageList;
    private ArrayList<Bitmap> mBitmapList;
    private Handler mMessageHandler;

    public GuidePageAdapter(Context context, ViewPager vp, ArrayList<Integer> imageList, Handler handler)
    {
        mMessageHandler = handler;
        mTipViewPager = vp;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Filled in the same order as mImageList, so position i in instantiateItem gets the bitmap
        // decoded from image ID i.
        mBitmapList = new ArrayList<Bitmap>();
        mImageList = imageList;
        for (Integer i : mImageList)
        {
            mBitmapList.add(CommonUtility.getBitmapFromID(context, i));
        }
    }

    @Override
    public int getCount()
    {
        return mImageList.size();
    }

    /**
     * instantiateItem returns the page view itself as its key, so an identity comparison is enough
     * here, and destroyItem can cast the key back to a View.
     */
    @Override
    public boolean isViewFromObject(View v, Object o)
    {
        return v == o;
    }

    /**
     * The PagerAdapter default reports POSITION_UNCHANGED, so notifyDataSetChanged keeps existing
     * pages instead of rebuilding them.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Inflated without a parent, because the adapter must add the page to the container itself
        // just before returning it.
        final View view = mLayoutInflater.inflate(R.layout.layout_tip_page, null);
        // image
        ImageView iv = (ImageView) view.findViewById(R.id.tip_page_image);
        iv.setImageBitmap(mBitmapList.get(position));
        // button
        Button btnWindows = (Button) view.findViewById(R.id.btn_windows);
        Button btnMac = (Button) view.findViewById(R.id.btn_mac);
        Button btnStart = (Button) view.findViewById(R.id.tip_main_button);
        Button btnConnect = (Button) view.findViewById(R.id.tip_connection_button);
        Button btnPrev = (Button) view.findViewById(R.id.tip_prev_button);
        Button btnNext = (Button) view.findViewById(R.id.tip_next_button);
        btnMac.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The message carries only a resource ID as its what code, and the Handler's owner
                // decides what that ID triggers.
                mMessageHandler.sendEmptyMessage(R.id.mac_download);
            }
        });

        btnWindows.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mMessageHandler.sendEmptyMessage(R.id.win_download);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mTipViewPager != null)
                {
                    mTipViewPager.setCurrentItem(mTipViewPager.getCurrentItem() + 1);
                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mTipViewPager != null)
                {
                    mTipViewPager.setCurrentItem(mTipViewPager.getCurrentItem() - 1);
                }
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mMessageHandler != null)
                {
                    mMessageHandler.sendEmptyMessage(R.id.try_ble_connect);
                }
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mMessageHandler.sendEmptyMessage(R.id.start_app);
            }
        });


        // The guide is laid out as pages 0 to 5. Prev hides on page 0, Next hides on page 5,
        // Connect shows only on page 1, the two download buttons show only on page 3, and Start
        // shows only on page 5. For example, page 3 shows Prev, Next, Mac and Windows.
        if (position == 0)
        {
            btnPrev.setVisibility(View.GONE);
        }

        if (position == 5)
        {
            btnNext.setVisibility(View.GONE);
        }
        if (position != 1)
        {
            btnConnect.setVisibility(View.GONE);
        }

        if (position != 3)
        {
            btnMac.setVisibility(View.GONE);
            btnWindows.setVisibility(View.GONE);
        }

        if (position != 5)
        {
            btnStart.setVisibility(View.GONE);
        }

        container.addView(view);
        return view;
    }

    /**
     * Recycles each bitmap that is not yet recycled, then asks the VM for a collection.
     * instantiateItem hands out these same Bitmap objects, so this must run only once no further
     * page will be built.
     */
    public void gc()
    {
        for (Bitmap bm : mBitmapList)
        {
            if (!bm.isRecycled())
            {
                bm.recycle();
            }
        }
        System.gc();
    }
}

/*
 * Shows a swipeable guide of six tip drawables in a ViewPager, with a row of indicator dots that
 * marks the selected page. GuidePageAdapter receives the Handler. A message whose what equals
 * R.id.start_app stores in PreferenceInfoManager that the guide has been seen, then finishes the
 * activity. GuidePageChangeListener keeps the dots in step with the pager by index, so the dot
 * list and the image list must stay the same length and order.
 */
package com.zenvetia.signking.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zenvetia.signking.R;
import com.zenvetia.signking.adapter.GuidePageAdapter;
import com.zenvetia.signking.adapter.TipAdapter;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class QuickGuideActivity extends FragmentActivity 
{
    private ViewPager mTipViewPager;
	
	private ArrayList<String> mImagePath = null;
    private ViewPager           mViewPager              = null; 
    private Button              mButton_prev            = null; 
    private Button              mButton_next            = null; 
    private Button              mButton_ok              = null;
	
	private ArrayList<Integer> mTipImageList = null;
	private ArrayList<View>	mTipViewList = null;
	private GuidePageAdapter mTipPagerAdapter = null;
	
	/**
	 * Passed to GuidePageAdapter, which uses it to ask this activity to close the guide.
	 */
	private Handler mHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		// A false result from init closes the activity at once.
		if(init() == false)
		{		
			exit();
		}
	}
		
	private void exit()
	{			
		finish();		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    	
	private boolean init()
	{	
		initTips();
		return true;
	}
	
	private void initTips()
	{
		// A Handler built with no arguments binds to the looper of the thread that creates it,
		// here the main thread, so handleMessage can touch views and finish the activity.
		mHandler = new Handler()
		{
			@Override
	        public void handleMessage(Message msg) 
			{
	            super.handleMessage(msg);
	            
	            switch (msg.what)
	            {
	                case R.id.start_app:
	                	// The preference is saved before finishing, so the guide is recorded as
	                	// seen even though the activity ends right after.
	                	PreferenceInfoManager.getInstance(QuickGuideActivity.this).setHasGuide(true);
	                    exit();                    
	                	break;
	                default:
	                	break;
	            }
			}
		};		
		
		// The list order is the page order. Each entry also gets one indicator dot below.
		mTipImageList = new ArrayList<Integer>();
		mTipImageList.add(R.drawable.tips1);
		mTipImageList.add(R.drawable.tips2);
		mTipImageList.add(R.drawable.tips3);
		mTipImageList.add(R.drawable.tips4);
		mTipImageList.add(R.drawable.tips5);
		mTipImageList.add(R.drawable.tips6);		
		
		mTipViewList = new ArrayList<View>();
		ViewGroup indicatorViewGroup = (ViewGroup) findViewById(R.id.tip_main_indicator);
		// The container is emptied first, so running this again does not leave duplicate dots.
		indicatorViewGroup.removeAllViews();
		for (int i = 0; i < mTipImageList.size(); i++) 
		{
			ImageView imageView = new ImageView(this);
			// Each dot is 20 by 20 pixels with no padding. Only dot 0 starts focused, matching the
			// page set as current at the end.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(20, 20);
			imageView.setLayoutParams(lp);
			imageView.setPadding(0, 0, 0, 0);
			if (i == 0) 
				imageView.setBackgroundResource(R.drawable.page_indicator_focused);
			else 
				imageView.setBackgroundResource(R.drawable.page_indicator);
			mTipViewList.add(imageView);
			indicatorViewGroup.addView(imageView);
		}
		
		// The field is null on the first call. If this method runs again, gc is called on the old
		// adapter before it is replaced.
		if(mTipPagerAdapter != null)
		{
			mTipPagerAdapter.gc();
		}
		
		mTipViewPager = (ViewPager)findViewById(R.id.tip_main_frame);
		mTipPagerAdapter = new GuidePageAdapter(this,mTipViewPager,mTipImageList,mHandler);
		mTipViewPager.setAdapter(mTipPagerAdapter);
		mTipViewPager.setOnPageChangeListener(new GuidePageChangeListener());
		mTipViewPager.setCurrentItem(0);
	}
	private boolean initOld()
	{   
        boolean success = true;

	    try 
        {
	        mButton_ok = (Button)findViewById(R.id.btn_ok);
	        mButton_ok.setOnClickListener(new View.OnClickListener() 
            {                   
                @Override
                public void onClick(View view) 
                {
                	PreferenceInfoManager.getInstance(QuickGuideActivity.this).setHasGuide(true);
                    exit();                        
                }
            });        
	        
	        mButton_prev = (Button)findViewById(R.id.btn_prev);
	        mButton_prev.setOnClickListener(new View.OnClickListener() 
            {                  
                @Override
                public void onClick(View view) 
                {
                    int iIndex = mViewPager.getCurrentItem();
                    iIndex--;
                    if (iIndex >= 0) 
                    {
                        mViewPager.setCurrentItem(iIndex);
                    }   
                }
            });
	        
	        mButton_next = (Button)findViewById(R.id.btn_next);
	        mButton_next.setOnClickListener(new View.OnClickListener() 
            {                   
                @Override
                public void onClick(View view) 
                {
                    int iIndex = mViewPager.getCurrentItem();
                    iIndex++;
                    if (iIndex < mImagePath.size()) 
                    {
                        mViewPager.setCurrentItem(iIndex);
                    }                    
                }
            });
	        
	        mImagePath = new ArrayList<String>();
	        String language = Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry();
	        if (language.equals("zh_HK"))
	        	language = "zh_TW";
	        String imageDirPath = "tips"+"/"+language;
            if(Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("ja")) {
                imageDirPath = "tips" + "/" + "en";
            }
	        mImagePath.add(imageDirPath+File.separator+"tip1.jpg");	        
	        mImagePath.add(imageDirPath+File.separator+"tip2.jpg");	        
	        mImagePath.add(imageDirPath+File.separator+"tip3.jpg");	        
	        mImagePath.add(imageDirPath+File.separator+"tip2.jpg");	
	        
	        mViewPager = (ViewPager) findViewById(R.id.guidePages);
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        TipAdapter adapter = new TipAdapter(fragmentManager, mImagePath);	        
	        mViewPager.setAdapter(adapter);
	        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
	       
        } 
        catch (OutOfMemoryError e) 
        {
            success = false;
        }
	    catch (Exception e) 
        {
            success = false;
        }
	    
        return success;         
	}
	
	/**
	 * Only page selection is acted on. Scroll callbacks are ignored.
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int aState) {
		}

		@Override
		public void onPageScrolled(int aPosition, float aPositionOffset,
				int aPositionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int aPosition) {
			// The dot whose index equals the selected page gets the focused drawable and every
			// other dot gets the plain one. For example, selecting page 3 of 6 focuses dot 3 only.
			for (int i = 0; i < mTipViewList.size(); i++) {
				if (aPosition == i) {
					mTipViewList.get(i)
							.setBackgroundResource(
									R.drawable.page_indicator_focused);
				} else {
					mTipViewList.get(i).setBackgroundResource(
							R.drawable.page_indicator);
				}
			}
		}
	}

}

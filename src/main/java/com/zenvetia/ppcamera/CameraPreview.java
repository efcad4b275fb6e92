/*
 * Shows the live camera preview on a SurfaceView and turns touches into tap-to-focus and
 * two-finger zoom. setCamera caches the supported sizes, surfaceCreated binds the preview display,
 * surfaceChanged picks a focus mode and starts the preview, and surfaceDestroyed stops it. A
 * single-finger release goes through transCoor, which maps the point into the camera's -1000..1000
 * area space; the metering and focus setters then apply that rectangle and autoFocus reports green
 * or red to CameraMainActivity's handler. Static fields carry state to and from
 * CameraMainActivity, and transCoor depends on the layout size set by adjustSurfaceLayoutSize.
 */
package com.zenvetia.ppcamera;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvetia.signking.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{

	/**
	 * Holder taken from getHolder in the constructor, where this view registers as its callback.
	 */
	private SurfaceHolder mSurfaceHolder = null;

	/**
	 * Filled by setCamera, which is the only place the supported preview sizes are read from the
	 * camera.
	 */
	protected List<Size> mSupportedPreviewSizes;

	/**
	 * Filled by setCamera; surfaceChanged calls size() on it, so setCamera must run before the
	 * surface changes.
	 */
	protected List<Size> mSupportedPictureSizes;

	/**
	 * Read together with mPictureSize by configureCameraParameters, which needs both to be
	 * non-null.
	 */
	protected Size mPreviewSize;

	protected Size mPictureSize;

	Camera mCamera;

	/**
	 * surfaceDestroyed stops the preview only while this shared flag is false.
	 */
	public static boolean mIsBackFromOnStop = false;

	/**
	 * -1 means no centre is set; adjustSurfaceLayoutSize adds centring margins only when this is 0
	 * or more.
	 */
	private int mCenterPosX = -1;

	private int mCenterPosY;
	
	/**
	 * Pixel size of the view as set by adjustSurfaceLayoutSize; transCoor halves it to find the
	 * preview centre.
	 */
	int mPreviewLayoutWidth;

	int mPreviewLayoutHeight;
	
	/**
	 * Frame placement from the last tap: [0]=|x-100|, [1]=|y+100|, [2] and [3] fixed at 100; a tap
	 * at (300,400) gives {200,500,100,100}.
	 */
	static int[] m_static_Touch_Foucs_view = new int[4];
	/**
	 * Last rectangle built by transCoor, as {left, top, right, bottom} in area units.
	 */
	int[] touch;

	/**
	 * Written by adjustSurfaceLayoutSize only when the laid-out size changes.
	 */
	public static int[] m_static_Camera_Preview_Layout = new int[2]; // array[0]=width、array[1]=height
	
	/**
	 * Raw pixel position of the last finger release.
	 */
	static int[] m_static_touchFrame = new int[2];

	/**
	 * Set to 1 by transCoor; both area setters act only when it is nonzero, and the focus setter
	 * resets it to 0.
	 */
	int mCheckTouchAres = 0;

	/**
	 * Finger distance recorded at the start of a pinch; reset to 0 on every release.
	 */
	int oriDist = 0;
	
	private class MytouchListener implements OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{	
				// Number of fingers down; a release with one finger focuses, and a move with two
				// zooms.
				int pointerNum = event.getPointerCount();
				
				// All touch handling is skipped while a focus is running.
				if (!CameraMainActivity.mIsFocusing)
				{
					Log.d("ZenvetiaCameraLogT", "onTouch");
					// tempDist is never changed from 0, so each tempDist != newDist test below
					// only asks for a nonzero newDist.
					int newDist = 0;
					int tempDist = 0;
					switch (event.getAction())
					{
					
					case MotionEvent.ACTION_DOWN:
						break;
						
					case MotionEvent.ACTION_UP:
						
						oriDist = 0;
						// The old focus frame is removed first, then a white frame is requested at
						// the new position.
						Message mMsg = new Message();
						mMsg.what = R.id.remove_focus_frame;
						CameraMainActivity.m_AddPageFinishHandler.sendMessage(mMsg);

						m_static_touchFrame[0] = (int)event.getX();
						m_static_touchFrame[1] = (int)event.getY();
						
						Message msg = new Message();
						msg.what = R.id.focus_White;
						CameraMainActivity.m_AddPageFinishHandler.sendMessage(msg);
						// Focus is requested only when a single finger is down at release.
						if (pointerNum == 1)
						{
							CameraMainActivity.mTouchFocus = true;
							// Fills the touch field and sets mCheckTouchAres to 1 for the two
							// setters below.
							transCoor((int)event.getX(), (int)event.getY());
							
							// Metering goes first: the focus setter clears mCheckTouchAres.
							setPreviewMeteringAreDetect(touch);
							setPreviewFocusAreDetect(touch);
							
							// Frame values come from pixel coordinates, not the -1000..1000 area
							// space.
							m_static_Touch_Foucs_view[0] = Math.abs((int)event.getX() - 100);
							m_static_Touch_Foucs_view[1] = Math.abs((int)event.getY() + 100);
							m_static_Touch_Foucs_view[2] = 100;
							m_static_Touch_Foucs_view[3] = 100;
							
							// mChooseFocus 0 selects auto focus and any other value selects macro,
							// then autoFocus runs once with the new areas.
							Camera.Parameters params = mCamera.getParameters();
							List<String> FocusModes = params.getSupportedFocusModes();
							// Only a mode the camera lists is set, since setParameters rejects
							// any other.
							if (CameraMainActivity.mChooseFocus == 0)
							{
								if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
									params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							}
							else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
							{
								params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
							}
							mCamera.setParameters(params);
							// Its result arrives in mAutoFocusCallback.
							mCamera.autoFocus(mAutoFocusCallback);
							CameraMainActivity.checkAutoFoucs = 1;
							// While this is true, onTouch ignores every event.
							CameraMainActivity.mIsFocusing = true;	
						}
						Log.d("DevLog 20160907", "ACTION_UP");
						break;
						
					case MotionEvent.ACTION_POINTER_DOWN: 	
						break;
					case MotionEvent.ACTION_POINTER_UP: 	
						break;
					case MotionEvent.ACTION_MOVE:	
						
						if (pointerNum == 2)
						{
							// The first two-finger move only records the baseline, and newDist
							// stays 0 for that event, so no zoom step is taken.
							if(!initialZoomTemp)
							{
								int touchx1 = (int)event.getX(0);
								int touchy1 = (int)event.getY(0);
								int touchx2 = (int)event.getX(1);
								int touchy2 = (int)event.getY(1);
								// Euclidean distance in pixels; fingers at (100,100) and (400,500)
								// give sqrt(300²+400²)=500.
								oriDist = (int)Math.sqrt((int)Math.pow(Math.abs(touchx1 - touchx2), 2) + (int)Math.pow(Math.abs(touchy1 - touchy2), 2));
								initialZoomTemp = true;
							}
							else 
							{
								int touchx1 = (int)event.getX(0);
								int touchy1 = (int)event.getY(0);
								int touchx2 = (int)event.getX(1);
								int touchy2 = (int)event.getY(1);
								newDist = (int)Math.sqrt((int)Math.pow(Math.abs(touchx1 - touchx2), 2) + (int)Math.pow(Math.abs(touchy1 - touchy2), 2));
							}

							Log.d("oliyuihiouhnbj", "oriDist: " + oriDist + " newDist: " + newDist);

							Camera.Parameters parameters = mCamera.getParameters();
							int maxZoom = parameters.getMaxZoom();

							// Fingers closer than the baseline zoom out. The baseline is not
							// updated, so every further move keeps stepping while the gap stays
							// smaller.
							if (oriDist > newDist && tempDist != newDist)
							{
								int zoomSize = parameters.getZoom();
								// Already at 0: the zoom is re-applied and this event ends here.
								if (zoomSize == 0)
								{
									parameters.setZoom(0);
									mCamera.setParameters(parameters);
									
									break;
								}
								// Steps by 2 above 2, and by 1 otherwise, so the zoom never goes
								// below 0; for example 2 becomes 1 and 1 becomes 0.
								if (zoomSize > 2)
								{
									zoomSize = zoomSize - 2;
								}
								else
								{
									zoomSize = zoomSize - 1;
								}
								
								parameters.setZoom(zoomSize);
								mCamera.setParameters(parameters);
							}
							else if (oriDist < newDist && tempDist != newDist)
							{
								int zoomSize = parameters.getZoom();
								if (zoomSize == maxZoom)
								{
									parameters.setZoom(zoomSize);
									mCamera.setParameters(parameters);
									
									break;
								}
								// Steps by 2 unless that passes the maximum; with max 30, a zoom
								// of 28 goes to 30 and 29 goes to 30.
								if (zoomSize + 2 > maxZoom)
								{
									zoomSize = zoomSize + 1;
								}
								else
								{
									zoomSize = zoomSize + 2;
								}
								parameters.setZoom(zoomSize);
								mCamera.setParameters(parameters);
							}

						}
						
						break;
					default:
						break;
					}
				}
			
			return true;
		}
	}
	
	int mZoomTouchTemp;
	

	/**
	 * Static, so the baseline-recorded state is shared by every instance; it is set true after the
	 * first two-finger move.
	 */
	static boolean initialZoomTemp = false;
	
	/**
	 * Posts focus_Green on success or focus_Red on failure to CameraMainActivity's handler.
	 */
	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback()
	{
		public void onAutoFocus(boolean success, Camera camera)
		{
			if (success)
			{
				Message msg = new Message();
				msg.what = R.id.focus_Green;
				CameraMainActivity.m_AddPageFinishHandler.sendMessage(msg);
			}
			else
			{
				Message msg = new Message();
				msg.what = R.id.focus_Red;
				CameraMainActivity.m_AddPageFinishHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Uses one area with weight 400, and only if the camera supports focus areas and transCoor has
	 * mapped a point since the last reset.
	 */
	protected void setPreviewFocusAreDetect(int[] touch)
	{
		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Area> FocusAreas = new ArrayList<Camera.Area>();
		Rect areaRect1;

		if (params.getMaxNumFocusAreas() > 0 && mCheckTouchAres !=0 )
		{
			areaRect1 = new Rect(touch[0], touch[1], touch[2], touch[3]);
			FocusAreas.add(new Camera.Area(areaRect1, 400));
			params.setFocusAreas(FocusAreas);
			mCamera.setParameters(params);

		}

		// The flag is cleared even when nothing was applied, so the metering setter must run
		// before this one.
		mCheckTouchAres=0;

	}

	

	/**
	 * Same check as the focus setter, but against the metering-area limit, and it leaves
	 * mCheckTouchAres unchanged.
	 */
	protected void setPreviewMeteringAreDetect(int[] touch)
	{

		Camera.Parameters params = mCamera.getParameters();

		List<Camera.Area> MeteringAres = new ArrayList<Camera.Area>();

		Rect areaRect1;

		if (params.getMaxNumMeteringAreas() > 0 && mCheckTouchAres != 0)
		{
			areaRect1 = new Rect(touch[0], touch[1], touch[2], touch[3]);

			MeteringAres.add(new Camera.Area(areaRect1, 400));

			params.setMeteringAreas(MeteringAres);

			mCamera.setParameters(params);
		}
	}

	// Maps a touch point on the preview to a focus rectangle in camera area coordinates (-1000..1000)
	public int[] transCoor(int x, int y)
	{

		// The corners stay 0 if no quadrant below matches, which triggers the fallback rectangle
		// further down.
		int ix1 = 0, iy1 = 0, ix2 = 0, iy2 = 0;
		// Half sizes mark the preview centre, and 1000/half converts pixels to area units; a width
		// of 800 gives a centre at 400 and a factor of 2.5.
		int land_w_2 = mPreviewLayoutWidth / 2;
		int land_h_2 = mPreviewLayoutHeight / 2;
		// size is the half side added around the centre in area units, but it is shrunk by
		// comparing it with pixel distances to the edges and centre lines.
		int size = 50;

		float tranAndroidPiexlX = 1000f / land_w_2;
		float tranAndroidPiexlY = 1000f / land_h_2;
		
		Log.d("ZenvetiaCameraLogT", "CameraMainActivity.mPicViewInterval: " + CameraMainActivity.mPicViewInterval);

		// Touches outside the layout skip mapping, yet mCheckTouchAres still ends as 1.
		if (x < mPreviewLayoutWidth && y < mPreviewLayoutHeight)// 作用區域
		{
			Log.d("Cameraqqw", "transCoor  if (touchX < mPreviewLayoutWidth+CameraMainActivity.mPicViewInterval && touchY < mPreviewLayoutHeight)");
			Log.d("Cameraqqw", "transCoor " + " mPreviewLayoutWidth: " + mPreviewLayoutWidth + " mPreviewLayoutHeight: " + mPreviewLayoutHeight);
			Log.d("Cameraqqw", "transCoor  touchX: " + x + " touchY: " + y + " vHalfWidth: " + land_w_2 + " vHalfHeight: " + land_h_2 + " CameraMainActivity.mPicViewInterval: " + CameraMainActivity.mPicViewInterval);
			mCheckTouchAres = 1;

			// Top-left quadrant in screen pixels, so both distances are negated below.
			if (x >= 0 && x < land_w_2 && (y >= 0 && y < land_h_2)) // 第一象限
			{
				Log.d("Cameraqqw", "transCoor " + " 區域1");
				// A zero coordinate is moved to 10 and the half side becomes 10.
				if ((x == 0) && (y == 0))
				{
					x = 10;
					y = x;
					size = x;
				}
				else if(x ==0 || y==0)
				{
					if(x==0)
					{
						x=10;
						size=x;				
					}									
					else
					{
						y=10;
						size=y;				
					}										
				}
				else
				{			
					// Near the centre lines, size shrinks to the smaller gap; with a centre x of
					// 400, x=380 and y=100 give a gap of 20, so size becomes 20. Equal gaps leave
					// size unchanged.
					if(x>=size && y>=size)
					{
						if (((land_w_2 - x) < size) || ((land_h_2 - y) < size))
						{
							if ((land_w_2 - x) < (land_h_2 - y))
							{
								size = land_w_2 - x;
							}
							else if ((land_w_2 - x) > (land_h_2 - y))
							{
								size = land_h_2 - y;
							}
						}
					}
					else
					{ // (x<size || y<size)
						// Near the top or left edge, size becomes the smaller of x and y.
						if (x > y)
						{
							size = y;
						}
						else if (x <= y)
						{
							size = x;
						}
					}
				}

				// With a centre x of 400 and a factor of 2.5, x=100 gives (400-100)*2.5=750, which
				// is negated to -750.
				int x_distance = (int) ((land_w_2 - x) * tranAndroidPiexlX);				
				int y_distance = (int) ((land_h_2 - y) * tranAndroidPiexlY);

				x_distance = -1 * x_distance;
				y_distance = -1 * y_distance;

				ix1 = x_distance - size;
				iy1 = y_distance - size;
				ix2 = x_distance + size;
				iy2 = y_distance + size;

				Log.d("Cameraqqw", "區域1 transCoor  touchX: " + x + " touchY: " + y + " distX: " + x_distance + " distY: " + y_distance);
				Log.d("Cameraqqw", "transCoor  區域1rectSize:" + size + "左:" + ix1 + "上:" + iy1 + "右:" + ix2 + "下:" + iy2);

			}
			else if (x > land_w_2 && (y >= 0 && y < land_h_2)) // 第二象限
			{
				// Checks the room to the right edge and to the top before shrinking size toward
				// the centre lines.
				if ((mPreviewLayoutWidth - x >= size) && (y >= size))
				{
					if (((x - land_w_2) < size) || ((land_h_2 - y) < size))
					{
						Log.d("Cameraqqw", "transCoor " + " 區域2 else");
						if ((x - land_w_2) < (land_h_2 - y))
						{
							size = x - land_w_2;
						}
						else if ((x - land_w_2) > (land_h_2 - y))
						{
							size = land_h_2 - y;
						}
					}
				}
				else
				{
					Log.d("Cameraqqw", "transCoor " + " 區域2");
					// Too close to both the right edge and the top: size takes the smaller gap,
					// and y=0 is replaced with the right-edge gap.
					if ((mPreviewLayoutWidth - x < size) && y < size)
					{                        
						if ((mPreviewLayoutWidth - x) < y)
						{
							size = mPreviewLayoutWidth - x;
						}
						else
						{							
							if(y==0)
							{
								y=mPreviewLayoutWidth-x;
								size=y;
							}
							else
							{
								size = y;
							}
						}
					}
					else if ((mPreviewLayoutWidth - x < y))
					{
						size = mPreviewLayoutWidth - x;
					}
					else if ((mPreviewLayoutWidth - x > y))
					{
						if(y==0)
						{
							y=10;
							size=y;
						}
						else
						{
							size = y;
						}
					}					
				}

				// Right of centre, so the x distance stays positive; only the y distance is
				// negated.
				int x_distance = (int) ((x - land_w_2) * tranAndroidPiexlX);
				int y_distance = (int) ((land_h_2 - y) * tranAndroidPiexlY);

				y_distance = -1 * y_distance;

				ix1 = x_distance - size;
				iy1 = y_distance - size;
				ix2 = x_distance + size;
				iy2 = y_distance + size;

				Log.d("Cameraqqw", "transCoor  區域2rectSize:" + size + "左:" + ix1 + "上:" + iy1 + "右:" + ix2 + "下:" + iy2);
			}
			else if ((x >= 0 && x < land_w_2) && y > land_h_2) // 第三象限
			{
				Log.d("Cameraqqw", "transCoor  ((touchX >= CameraMainActivity.mPicViewInterval 區域3");
				// Here size shrinks toward the centre only when the horizontal gap is the smaller
				// one.
				if ((x >= size) && ((mPreviewLayoutHeight - y) >= size))
				{
					if (((land_w_2 - x) < size) || ((y - land_h_2) < size))
					{
						Log.d("Cameraqqw", "transCoor " + " 區域3 else if");
						if ((land_w_2 - x) < (y - land_h_2))
						{
							size = land_w_2 - x;
						}
					}
				}
				else
				{
					Log.d("Cameraqqw", "transCoor " + " 區域3 if");
					// Too close to both the left edge and the bottom: size becomes the smaller
					// gap, and x=0 is replaced with 10.
					if ((x < size) && ((mPreviewLayoutHeight - y) < size))
					{
						Log.d("Cameraqqw", "transCoor " + " 區域3");
                        
						
						if (x < (mPreviewLayoutHeight - y))
						{                        							
							if(x==0)
							{
								x=10;
								size=x;				
							}									
							else
							{
								size = x;
								
							}																		
						}						
						else
						{
							size = (mPreviewLayoutHeight - y);
						}
					}
					else if ((mPreviewLayoutHeight - y) < size)
					{
						size = (mPreviewLayoutHeight - y);
					}
					else if (x < size)
					{						
						if(x==0)
						{
							x=10;
							size=x;				
						}									
						else
						{
							size = x;
							
						}	
					}
				}

				int x_distance = (int) ((land_w_2 - x) * tranAndroidPiexlX);
				int y_distance = (int) ((y - land_h_2) * tranAndroidPiexlY);

				x_distance = -1 * x_distance;

				ix1 = x_distance - size;
				iy1 = y_distance - size;
				ix2 = x_distance + size;
				iy2 = y_distance + size;

				Log.d("Cameraqqw", "transCoor  區域3distX:" + x_distance +"distY"+ y_distance);
				Log.d("Cameraqqw", "transCoor  區域3rectSize:" + size + "左:" + ix1 + "上:" + iy1 + "右:" + ix2 + "下:" + iy2); 

			}
			else if (x > land_w_2 && y > land_h_2) // 第四象限
			{
				Log.d("Cameraqqw", "transCoor " + " 區域4");
				// With room to both edges, size shrinks to the smaller gap to the centre lines,
				// using the vertical gap on a tie.
				if ((mPreviewLayoutWidth - x >= size) && (mPreviewLayoutHeight - y >= size))
				{
					if (((x - land_w_2) < size) || ((y - land_h_2) < size))
					{
						Log.d("Cameraqqw", "transCoor " + " 區域4 // 對焦區域超出螢幕 else if");
						if ((x - land_w_2) < (y - land_h_2))
						{
							size = x - land_w_2;
						}
						else
						{
							size = y - land_h_2;
						}
					}
				}
				else                                                            // 對哪個超出
				{
					Log.d("Cameraqqw", "transCoor " + " 區域4 // 對焦區域超出螢幕");
					// Too close to the right edge: size takes the right gap, or the bottom gap
					// when that is smaller.
					if ((mPreviewLayoutWidth - x) < size)//往右邊超出去
					{
						if (mPreviewLayoutHeight - y < size)//右下一起超出
						{
							if ((mPreviewLayoutWidth - x) < (mPreviewLayoutHeight - y))
							{
								size = mPreviewLayoutWidth - x;
							}
							else
							{
								size = mPreviewLayoutHeight - y;
							}
						}
						else //超出寬
						{
							size = mPreviewLayoutWidth - x;
						}
					}
					else //超出高 or 什麼都沒超出
					{
						// Only the bottom edge is too close, so size becomes the bottom gap; if
						// neither edge is close, size stays 50.
						if (mPreviewLayoutHeight - y < size) //超出高
						{
							if (mPreviewLayoutWidth - x < size)
							{
								if ((mPreviewLayoutWidth - x) < (mPreviewLayoutHeight - y))
								{
									size = mPreviewLayoutWidth - x;
								}
								else
								{
									size = mPreviewLayoutHeight - y;
								}
							}
							else
							{
								size = mPreviewLayoutHeight - y;
							}
						}
					}
				}

				int x_distance = (int) ((x - land_w_2) * tranAndroidPiexlX);
				int y_distance = (int) ((y - land_h_2) * tranAndroidPiexlY);

				ix1 = x_distance - size;
				iy1 = y_distance - size;
				ix2 = x_distance + size;
				iy2 = y_distance + size;

				Log.d("Cameraqqw", "transCoor  區域4rectSize:" + size + "左:" + ix1 + "上:" + iy1 + "右:" + ix2 + "下:" + iy2);

			}
		}

		// A fixed small rectangle is used when nothing was mapped, for example a touch exactly on
		// a centre line or outside the layout.
		if (ix1 == 0 && iy1 == 0 && ix2 == 0 && iy2 == 0)
		{
			ix1 = 203;
			iy1 = -80;
			ix2 = 205;
			iy2 = -78;
			Log.d("Cameraqq456", "transCoor " + " 什麼都沒有");
		}

		//防止超出邊界
		if (ix1 > 1000)
		{
			ix1 = 1000;
		}
		else if (ix1 < -1000)
		{
			ix1 = -1000;
		}
		if (iy1 > 1000)
		{
			iy1 = 1000;
		}
		else if (iy1 < -1000)
		{
			iy1 = -1000;
		}
		if (ix2 > 1000)
		{
			ix2 = 1000;
		}
		else if (ix2 < -1000)
		{
			ix2 = -1000;
		}
		if (iy2 > 1000)
		{
			iy2 = 1000;
		}
		else if (iy2 < -1000)
		{
			iy2 = -1000;
		}		
		
		mCheckTouchAres = 1;
		Log.d("Cameraqqw", "transCoor  left: " + ix1 + " top: " + iy1 + " right: " + ix2 + " bottom: " + iy2);

		// Stored in the field as well as returned, because onTouch passes the field to the area
		// setters.
		touch = new int[]
		{ ix1, iy1, ix2, iy2 };
		
		return touch;
	}

	protected void adjustSurfaceLayoutSize(Size previewSize,
			int availableWidth, int availableHeight)
	{
		Log.d("cameraqq", "CameraPreview  adjustSurfaceLayoutSize");
		
		FrameLayout.LayoutParams layoutParams;
		float tmpLayoutHeight, tmpLayoutWidth;
		float factH, factW, fact;

		// Scales the preview size uniformly by the smaller fit factor; 1280x720 in 1080x1920 gives
		// factH 2.667 and factW 0.84375, so the result is 1080x607.
		tmpLayoutWidth = previewSize.width;
		tmpLayoutHeight = previewSize.height;

		factH = availableHeight / tmpLayoutHeight;
		factW = availableWidth / tmpLayoutWidth;

		if (factH < factW)
		{
			fact = factH;
		}
		else
		{
			fact = factW;
		}

		// The cast requires this view to sit in a FrameLayout.
		layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();

		int layoutHeight = (int) (tmpLayoutHeight * fact);
		int layoutWidth = (int) (tmpLayoutWidth * fact);

		// Nothing updates when the size already matches, so the static arrays and
		// CameraMainActivity keep their earlier values.
		if ((layoutWidth != this.getWidth())
				|| (layoutHeight != this.getHeight()))
		{
			// Camera preview layout size
			layoutParams.height = layoutHeight;
			layoutParams.width = layoutWidth;
			
			m_static_Camera_Preview_Layout[0] = layoutWidth;
			m_static_Camera_Preview_Layout[1] = layoutHeight;
			
			mPreviewLayoutWidth = layoutParams.width;
			mPreviewLayoutHeight = layoutParams.height;
			
			CameraMainActivity.previewW = mPreviewLayoutWidth;
			CameraMainActivity.previewH = mPreviewLayoutHeight;
			
			Log.d("Cameraqq789789",
					"layoutParams.width:" + layoutParams.width
							+ "ayoutParams.height:" + layoutParams.height);

			if (mCenterPosX >= 0)
			{
				// Margins centre the view on (mCenterPosX, mCenterPosY).
				layoutParams.topMargin = mCenterPosY - (layoutHeight / 2);
				layoutParams.leftMargin = mCenterPosX - (layoutWidth / 2);
			}

			this.setLayoutParams(layoutParams);
			
			Log.d("ZenvetiaCameraLogf", "CameraPreview adjustSurfaceLayoutSize " +
					"mPreviewLayoutHeight: " + mPreviewLayoutHeight +
					" mPreviewLayoutWidth: " + mPreviewLayoutWidth);
			
			

		}
	}

	@SuppressWarnings("deprecation")
	public CameraPreview(Activity context, int width, int height, Camera camera)
	{
		// Stores only the camera; the supported sizes are fetched later by setCamera.
		super(context);

		mCamera = camera;

		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		this.setOnTouchListener(new MytouchListener());
	}

	public void setCamera(Camera camera)
	{
		mCamera = camera;

		// A null camera is stored without touching the size lists, which keep whatever they held
		// before.
		if (mCamera != null)
		{
			// Retrieve the info of the supported preview and picture sizes
			mSupportedPictureSizes = mCamera.getParameters()
					.getSupportedPictureSizes();
			mSupportedPreviewSizes = mCamera.getParameters()
					.getSupportedPreviewSizes();

			Camera.Parameters params = mCamera.getParameters();

			List<String> focusModes = params.getSupportedFocusModes();

			// Auto focus is set only if the camera lists it.
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(params);
			}
		}
	}

	protected void configureCameraParameters(Camera.Parameters parameters)
	{
		// Both sizes are applied in one setParameters call.
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		parameters.setPictureSize(mPictureSize.width, mPictureSize.height);

		mCamera.setParameters(parameters);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			if (mCamera != null)
			{
				mCamera.setPreviewDisplay(holder);
			}
		}
		catch (IOException exception)
		{
			// The camera is released and cleared, so surfaceChanged and surfaceDestroyed skip it
			// afterwards.
			mCamera.release();
			mCamera = null;
		}
	}

	public static Size getOptimalPreviewSize(Activity currentActivity,
			List<Size> sizes, int w, int h)
	{
		final double ASPECT_TOLERANCE = 0.05;
		// Target aspect from w/h; the display's shorter side is the target height, and its area is
		// an upper bound.
		double targetRatio = (double) w / h;

		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		ArrayList<Size> MaxSize = new ArrayList<Size>();

		// Try to find an size match aspect ratio and size
		Display display = currentActivity.getWindowManager()
				.getDefaultDisplay();
		int targetHeight = Math.min(display.getHeight(), display.getWidth());
		int totalRegion = display.getWidth() * display.getHeight();
		// Falls back to the raw height if the shorter side is not positive.
		if (targetHeight <= 0)
			targetHeight = display.getHeight();

		for (Size size : sizes)
		{
			Log.d("Cameraqq5555", "getOptimalPreviewSize size.width:" + size.width + "size.height:" + size.height);
			double ratio = (double) size.width / size.height;
			// Keeps sizes within 0.05 of the ratio and strictly smaller in area than the display;
			// with a 1080x1920 display and a 16:9 target, 1920x1080 is dropped by area and
			// 1280x720 is kept.
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (size.width * size.height < totalRegion)
			{
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
					// Each improvement is appended, so the last entry is the closest height found.
					MaxSize.add(optimalSize);
				}
			}
		}
		
		
		if (!MaxSize.isEmpty())
		{
			int MaxHeight = MaxSize.get(0).height;
			// Both branches assign the current entry, so the loop ends on the last entry, which is
			// the same size already chosen.
			for (int x = 0; x < MaxSize.size(); x++)
			{
				if(MaxSize.size() ==1)
				{
					optimalSize = MaxSize.get(0);
				}
				else
				{
					if(MaxHeight < MaxSize.get(x).height)
					{
						optimalSize = MaxSize.get(x);
					}
					else
					{
						optimalSize = MaxSize.get(x);
					}
				}
			}
		}

		// Cannot find the one match the aspect ratio. This should not happen.
		// Ignore the requirement.
		if (optimalSize == null)
		{
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes)
			{
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Returns an exact match if one exists; otherwise the nearest aspect ratio, with the first
	 * size winning ties. A 1280x720 preview picks 3840x2160 over 4000x3000. Needs setCamera first,
	 * and returns null only for an empty list.
	 */
	protected Size determinePictureSize(Size previewSize)
	{
		Size retSize = null;
		for (Size size : mSupportedPictureSizes)
		{
			if (size.equals(previewSize))
			{
				return size;
			}
		}

		double reqRatio = ((double) previewSize.width) / previewSize.height;
		double deltaRatioMin = Double.MAX_VALUE;
		for (Size size : mSupportedPictureSizes)
		{
			double curRatio = ((float) size.width) / size.height;
			double deltaRatio = Math.abs(reqRatio - curRatio);
			if (deltaRatio < deltaRatioMin)
			{
				deltaRatioMin = deltaRatio;
				retSize = size;
			}
		}

		return retSize;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.d("Cameraqq", "CameraPreview surfaceChanged");
		
		if (mCamera != null)
		{
			// mChooseFocus 0 selects continuous-picture focus and any other value selects macro,
			// applied before startPreview.
			Camera.Parameters parameters = mCamera.getParameters();
			
			 // Parameters must be applied before
			 // startPreview. A mode the camera does not list is not set, since setParameters
			 // rejects it.
			 List<String> focusModes = parameters.getSupportedFocusModes();
			 if(CameraMainActivity.mChooseFocus == 0)
			 {	
				 if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					 parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			 }
			 else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
			 {
				 parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);	
			 } 
			
			// Only logs the picture sizes, and it throws if setCamera has not filled the list.
			for(int x =0;x<mSupportedPictureSizes.size();x++)
			{
				Log.d("Cameraqq", "mSupportedPreviewSizes" + "  w: " + mSupportedPictureSizes.get(x).width +" h: "+ mSupportedPictureSizes.get(x).height);
			}
			
			mCamera.setParameters(parameters);
			mCamera.startPreview();
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Preview is stopped only when mIsBackFromOnStop is false and a camera is still set.
		if (mIsBackFromOnStop == false && mCamera != null)
		{
			mCamera.stopPreview();
			mIsBackFromOnStop = false;
		}
	}
}

/*
 * Records finger strokes and renders them onto an offscreen RGB_565 bitmap, with an optional name
 * and date line fitted into a region of the view. Each touch becomes a Point that is stored in
 * three lists: the stroke in progress, a queue of points not yet rendered, and the full history
 * since the last clear. Each stored point is also passed to the listener. A handler loop drains
 * the queue through SignatureLibrary every 30 ms, turns the SDHStroke shapes it returns into
 * closed Paths and paints them on the bitmap; onDraw only copies the bitmap to the screen. Colour,
 * width and visibility changes clear the bitmap to white, redraw the text and replay the history.
 * Nothing can be drawn until onSizeChanged has created mBitmapCanvas.
 */
package com.zenvetia.signaturesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenvetia.signking.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class SignaturesView extends View {


	/**
	 * Used for copying the bitmap, for the white clear, for short lines and for the second fill
	 * pass; drawString changes its style and colour.
	 */
	private Paint			paint				= new Paint(Paint.DITHER_FLAG);
	/**
	 * Draws a single dot when a short stroke's two ends coincide; its width is scaled by screen
	 * density.
	 */
	private Paint			mPointPaint		= new Paint(Paint.DITHER_FLAG);
	/**
	 * Points of the current stroke only; emptied on each ACTION_DOWN and wrapped into a Stroke on
	 * release.
	 */
	private ArrayList<Point> mPoints = new ArrayList<Point>();
	private ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
	/**
	 * Queue of points waiting to be rendered; drawStroke(null) removes one from the head per point
	 * it processes.
	 */
	private ArrayList<Point> mTempPoints = new ArrayList<Point>();
	/**
	 * Every point accepted since the last clear(); drawStroke replays this list whenever the
	 * bitmap is rebuilt.
	 */
	private ArrayList<Point> mDataPoints = new ArrayList<Point>();
	/**
	 * Whether this list is empty decides if setPenColor and setPenWidth replay the strokes.
	 */
	private ArrayList<Path> mPaths = new ArrayList<Path>();

	private TextPaint mTextPaint = null;
	/**
	 * Distance from the region's top to the text baseline, set by getBaseLine.
	 */
	private float mBaseline = 0;
	private Bitmap mBitmap;
	private Canvas mBitmapCanvas;
	/**
	 * Event time of the last ACTION_DOWN; later point times are stored relative to it, so each
	 * stroke starts at time 0.
	 */
	private long mBaseTime;
	/**
	 * Last accepted point; move deltas are measured from it and it only advances when a move
	 * passes the 2-pixel threshold.
	 */
	private Point mPrevPoint;
	private OnStrokeFinishListener mListener = null;
	private float mCurrentPenWidth = 16;
	private SignatureLibrary mSignatureLibrary;
	private int mCurrentColor = Color.BLACK;
	private String mUserName = "";
	private String mCurrentDate = "";
	private String mCurrentTime = "";
	private String mDrawText = "";
	private boolean mIsNameFirst = true;
	private boolean mIsShowName = false;
	private boolean mIsShowDate = false;
	/**
	 * True once mRegion has been computed with a non-zero view size; reset on every size change.
	 */
	private boolean mInitSuccess = false;
	/**
	 * Bounds of the last segment drawn, used by update() for partial invalidation.
	 */
	private RectF mDirtyRect = new RectF();
	/**
	 * Box whose right edge the text is aligned to and whose width limits the text size.
	 */
	private RectF mRegion = null;
	private RectF mTextBound = null;
	/**
	 * Region given by the caller, kept so mRegion can be recomputed once the view has a size.
	 */
	private Rect mTempRegion = null;
	private float	mLastTouchX		= 0;
	private float	mLastTouchY		= 0;
	private float mMaxWidth = 25;
    private Handler mDrawStrokeHandler = new Handler();
	private float mXScale = 1;
	private float mYScale = 1;
	private boolean mIsUP = false;
	private float mDensity = 1;
	private boolean mIsGetDensity = false;

    public SignaturesView(Context context, AttributeSet attrs) {
        super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
        mPointPaint.setStrokeJoin(Paint.Join.ROUND);
        mPointPaint.setStrokeCap(Paint.Cap.ROUND);
		mSignatureLibrary = new SignatureLibrary();
        // Starts the render loop, which reposts itself until gc() removes it.
        mDrawStrokeHandler.postDelayed(mDrawStrokeRunnable, 50);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mTextPaint = new TextPaint();
		mRegion = new RectF();
		mTextBound = new RectF();
    }

	/**
	 * Returns a shallow copy of the list, sharing the Path objects, or null rather than an empty
	 * list when no paths exist.
	 */
	public ArrayList<Path> cloneDrawPath() {
		if (mPaths != null && mPaths.size() > 0) {
			return (ArrayList<Path>) mPaths.clone();
		}
		return null;
	}

	/**
	 * Without a caller rect, uses the bottom-right box of one third of the width and one fifth of
	 * the height, moved up and left by half of corner_size; e.g. a 900x500 view with corner_size
	 * 40 gives (600,400,900,500) offset to (580,380,880,480).
	 */
	private void initEmptyRegion(Rect rect) {
		if (getWidth() == 0 || getHeight() == 0) {
			mInitSuccess = false;
			return;
		}
		mInitSuccess = true;
		float minWidth = getWidth() / 3.0f;
		float minHeight = getHeight() / 5.0f;
		float halfSize = getResources().getDimension(R.dimen.corner_size) / 2;
		if (rect == null) {
			mRegion.set(getWidth() - minWidth, getHeight() - minHeight, getWidth(), getHeight());
			mRegion.offset(-halfSize, -halfSize);
		} else {
			mRegion.set(rect);
		}
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	/**
	 * Only stores the text settings and rebuilds the region; nothing is redrawn until the next
	 * drawString call.
	 */
	public void setFontStyle(boolean isBold, boolean isItalic, boolean hasUnderline, String userName, String currentDate, String currentTime, boolean isNameFirst, Rect rect, boolean isShowDate, boolean isShowName) {
		mIsShowName = isShowName;
		mIsShowDate = isShowDate;
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.LEFT);

		if (isBold && isItalic) {
			mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		} else if (isBold) {
			mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		} else if (isItalic) {
			mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		} else {
			mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		mTextPaint.setUnderlineText(hasUnderline);
		mUserName = userName;
		mCurrentDate = currentDate;
		mCurrentTime = currentTime;
		mIsNameFirst = isNameFirst;
		mTempRegion = rect;
		initEmptyRegion(rect);
	}

	public void showDate(boolean isShowDate) {
		if (isShowDate != mIsShowDate) {
			mIsShowDate = isShowDate;
			drawString(true, true, true);
		}
	}

	public void showName(boolean isShowName) {
		if (isShowName != mIsShowName) {
			mIsShowName = isShowName;
			drawString(true, true, true);
		}
	}

	/**
	 * The order clear, then text, then strokes keeps the strokes above the text; it does nothing
	 * before onSizeChanged has made the canvas.
	 */
	private void drawString(boolean isNeedDrawStrokes, boolean isNeedClear, boolean isNeedInvalidate) {
		if (!mInitSuccess) initEmptyRegion(mTempRegion);	
		if (mBitmapCanvas == null) return;
		boolean needUpdate = false;
		getDrawString();
		if (isNeedClear) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			mBitmapCanvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			paint.setColor(mCurrentColor);
			needUpdate = true;
		}
		if (mDrawText.length() > 0) {
			findTextSize();
			getBaseLine();
			// Right-aligns the text to the region's right edge by subtracting the fitted text
			// width.
			mBitmapCanvas.drawText(mDrawText, mRegion.right - mTextBound.width(), mRegion.top + mBaseline, mTextPaint);
			needUpdate = true;
		}
		if (isNeedDrawStrokes) {
			drawStroke(mDataPoints);
			needUpdate = true;
		}
		if (needUpdate & isNeedInvalidate) invalidate();
	}

	public void reDraw() {
		setPenColor(mCurrentColor);
	}

	/**
	 * Builds the text from the flags; with both shown and name "A", date "D", time "T" and name
	 * first, the result is "A D T", while an empty name leaves "D T".
	 */
	private void getDrawString() {
		mDrawText = "";
		if (mIsShowDate && mIsShowName) {
			if (mUserName.length() > 0) {
				if (mIsNameFirst) {
					mDrawText = mUserName + " " + mCurrentDate + " " + mCurrentTime;
				} else {
					mDrawText = mCurrentDate + " " + mCurrentTime + " " + mUserName;
				}
			} else {
				mDrawText = mCurrentDate + " " + mCurrentTime;
			}
		} else {
			if (mIsShowName) {
				mDrawText = mUserName;
			} else if (mIsShowDate) {
				mDrawText = mCurrentDate + " " + mCurrentTime;
			}
		}
	}

	/**
	 * Tries sizes from 10 to 299 and keeps the last one whose line box fits the region width and
	 * the view height, stopping at the first failure; if 10 already fails, the size stays 10 and
	 * mTextBound keeps its earlier value.
	 */
	private float findTextSize() {
		float textSize = 10;
		getDrawString();
		Rect textBound = new Rect();
		for (int i = 10; i < 300; i++) {
			mTextPaint.setTextSize(i);
            getTextBounds(textBound);
			if ((textBound.width() < mRegion.width()) && (mRegion.left + textBound.width() < getWidth()) && (textBound.height() < getHeight()) && (mRegion.top + textBound.height() < getHeight())) {
				textSize = i;
				mTextPaint.setTextSize(textSize);
				mTextBound.set(textBound);
			} else
				break;
		}
		mTextPaint.setTextSize(textSize);
		return textSize;
	}

	/**
	 * Keeps the glyph width but replaces the height with the ascent-to-descent line height, so the
	 * fit does not depend on which letters appear.
	 */
	private void getTextBounds(Rect textBound) {
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		mTextPaint.getTextBounds(mDrawText, 0, mDrawText.length(), textBound);
		int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		textBound.set(textBound.left, 0, textBound.right, textHeight);
	}

	private void getBaseLine() {
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		// With top -30, ascent -25, descent 7 and bottom 9 this gives 39 - 7 - 5 = 27, i.e. the
		// ascent plus the gap between descent and bottom.
		mBaseline = Math.abs(fontMetrics.bottom - fontMetrics.top) - fontMetrics.descent - Math.abs(fontMetrics.top - fontMetrics.ascent);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}

		// RGB_565 has no alpha, so clearing paints white. The bitmap is rebuilt on every size
		// change and the drawing is cleared; the text region is rebuilt for the new size.
		mInitSuccess = false;
		mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		mBitmapCanvas = new Canvas(mBitmap);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
		if (mSignatureLibrary == null) {
			mSignatureLibrary = new SignatureLibrary();
		}
        // Passes the larger screen dimension in pixels, so the value is the same in either
        // orientation.
        if(widthPixels >= heightPixels) {
			mSignatureLibrary.initializePPSDH(widthPixels);
        }
        else {
			mSignatureLibrary.initializePPSDH(heightPixels);
        }
		// Wipes all point lists and paints the new bitmap white with the text.
		clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				canvas.drawBitmap(mBitmap, 0, 0, paint);
			}
		}
	}

	/**
	 * Coordinates are truncated to short. Returning true keeps the view receiving the rest of the
	 * gesture.
	 */
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {

		short x = 0;
		short y = 0;
		final float eventX = event.getX();
		final float eventY = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mIsUP = false;
				// Only the current-stroke list is reset; the history keeps earlier strokes so they
				// survive a replay.
				mPoints.clear();
				x = (short) eventX;
				y = (short) eventY;

				Point aPoint = new Point(x, y, event.getPressure(), event.getEventTime());
				aPoint.isDown = true;
				mBaseTime = aPoint.time;
				aPoint.time = 0;

				mPoints.add(aPoint);
				mTempPoints.add(aPoint);
				mDataPoints.add(aPoint);
				onStrokeFinish(aPoint);
				mPrevPoint = aPoint;
				break;
			case MotionEvent.ACTION_MOVE:
				x = (short) eventX;
				y = (short) eventY;

				aPoint = new Point(x, y, event.getPressure(), event.getEventTime());
				aPoint.time -= mBaseTime;
				mPoints.add(aPoint);
				// The byte deltas are only valid within plus or minus 127; the branch below splits
				// larger jumps so that each stored delta fits.
				aPoint.dx = (byte)(aPoint.x - mPrevPoint.x);
				aPoint.dy = (byte)(aPoint.y - mPrevPoint.y);
				float currentDx = Math.abs(aPoint.x - mPrevPoint.x);
				float currentDy = Math.abs(aPoint.y - mPrevPoint.y);
				// Moves under 2 pixels on both axes go only into mPoints and are not rendered or
				// sent; mPrevPoint stays put, so small moves add up until they cross the
				// threshold.
				if(currentDx >= 2 || currentDy >= 2){
					if(currentDx <= 127 && currentDy <= 127){
						mTempPoints.add(aPoint);
						mDataPoints.add(aPoint);
						onStrokeFinish(aPoint);
					}
					else{
						// Split a long jump into intermediate points whose deltas fit in a byte
						float dx = 0;
						float dy = 0;
						currentDx = aPoint.x - mPrevPoint.x;
						currentDy = aPoint.y - mPrevPoint.y;
						float tx = mPrevPoint.x;
						float ty = mPrevPoint.y;
						if(currentDx != 0){
							// Example: prev (0,0) to (300,100) gives slope 1/3; x is the longer
							// axis, so each step is (127, 42.33), adding points at (127,42.33) and
							// (254,84.67), and the real point follows with delta (46,15).
							float m = currentDy / currentDx;
							float count1 = currentDx / 127.0f;
							float count2 = currentDy / 127.0f;

							if(Math.abs(count1) >= Math.abs(count2)){
								dx = 127.0f;
								if(currentDx < 0){
									dx *= -1.0f;
								}
								dy = dx * m;
							}
							else{
								dy = 127.0f;
								if(currentDy < 0){
									dy *= -1.0f;
								}
								dx = dy / m;
							}

							while(Math.abs(currentDx) >= 127 || Math.abs(currentDy) >= 127){
								currentDx -= dx;
								currentDy -= dy;
								tx += dx;
								ty += dy;
								Point newPoint = new Point(tx, ty);
								newPoint.dx = (byte)dx;
								newPoint.dy = (byte)dy;
								mTempPoints.add(newPoint);
								mDataPoints.add(newPoint);
								onStrokeFinish(newPoint);

								if(Math.abs(currentDx) < 127 && Math.abs(currentDy) < 127){
									if(Math.abs(currentDx) > 0 || Math.abs(currentDy) > 0){
										aPoint.dx = (byte)((int)aPoint.x - tx);
										aPoint.dy = (byte)((int)aPoint.y - ty);
										mTempPoints.add(aPoint);
										mDataPoints.add(aPoint);
										onStrokeFinish(aPoint);
									}
								}
							}
						}
						else{
							dx = 0;
							dy = 127.0f;
							if(currentDy < 0){
								dy *= -1.0f;
							}

							while(Math.abs(currentDy) >= 127){
								currentDy -= dy;
								ty += dy;
								Point newPoint = new Point(tx, ty);
								newPoint.dy = (byte)dy;
								mTempPoints.add(newPoint);
								mDataPoints.add(newPoint);
								onStrokeFinish(newPoint);

								if(Math.abs(currentDy) < 127){
									if(Math.abs(currentDy) > 0){
										aPoint.dy = (byte)((int)aPoint.y - ty);
										mTempPoints.add(aPoint);
										mDataPoints.add(aPoint);
										onStrokeFinish(aPoint);
									}
								}
							}
						}
					}
					mPrevPoint = aPoint;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture ends the stroke the same way as a release.
				mIsUP = true;
				x = (short) eventX;
				y = (short) eventY;

				aPoint = new Point(x, y, event.getPressure(), event.getEventTime());
				aPoint.time -= mBaseTime;
				aPoint.isUp = true;
				mPoints.add(aPoint);
				mTempPoints.add(aPoint);
				mDataPoints.add(aPoint);
				Stroke stroke = new Stroke(mPoints);
				stroke.isUp = true;
				mStrokes.add(stroke);
				// The end point is sent to the listener with both deltas set to -1, after it has
				// already been stored.
				aPoint.dx = -1;
				aPoint.dy = -1;
				onStrokeFinish(aPoint);
                // With the date shown, the time is refreshed to HH:mm. The pending queue is
                // dropped and the bitmap is rebuilt: white, text, then a replay of the whole
                // history.
                if (mIsShowDate) {
					mTempPoints.clear();
					mCurrentTime = getCurrentTimeString("HH:mm");
					drawString(false, true, true);
					drawStroke(null);
					drawStroke(mDataPoints);
                }
				break;
			default:
				break;
		}
		return true;
	}

	public void setOnStrokeFinishListener(OnStrokeFinishListener listener) {
		mListener = listener;
	}

	/**
	 * Looks only at the current stroke's points, not at the history.
	 */
	public boolean hasPoint() {
		return (mPoints.size() > 0);
	}

	/**
	 * Clears the current points, paths and history, then repaints white with the text; the pending
	 * queue and mStrokes are left as they are.
	 */
	public void clear() {
		mPoints.clear();
		if (mPaths.size() > 0) {
			mPaths.clear();
		}
		if (mDataPoints.size() > 0) {
			mDataPoints.clear();
		}
		drawString(false, true, true);
	}

	/**
	 * Replays the history in the new colour only when paths exist; otherwise it repaints just the
	 * background and text.
	 */
	public void setPenColor(int color) {
		mCurrentColor = color;
		if(mPaths.size() > 0){
			drawString(true, true, true);
		}
		else {
			drawString(false, true, true);
		}
	}

	/**
	 * Sets colour and width without redrawing anything.
	 */
	public void initWidthAndColor(int width, int color) {
		mCurrentColor = color;
		paint.setColor(mCurrentColor);
		mCurrentPenWidth = width * 1;
		mSignatureLibrary.setStrokeWidth(width);
		paint.setStrokeWidth(mCurrentPenWidth);
	}

	/**
	 * Returns a copy clamped to the view; right and bottom drop to width-1 or height-1 only when
	 * they exceed the view size.
	 */
	public RectF getRegion() {
		if (!mInitSuccess)
			initEmptyRegion(mTempRegion);
		RectF rectF = new RectF(mRegion);
		float left = rectF.left;
		float top = rectF.top;
		float right = rectF.right;
		float bottom = rectF.bottom;
		if (left < 0) left = 0;
		if (top < 0) top = 0;
		if (right > getWidth()) right = getWidth() - 1;
		if (bottom > getHeight()) bottom =  getHeight() - 1;
		rectF.set(left, top, right, bottom);
		return rectF;
	}

	/**
	 * When paths exist, it rebuilds the bitmap at the new width without invalidating; the
	 * following full replay does invalidate and shows the change.
	 */
	public void setPenWidth(int width) {
		log("setPenWidth = " + width);
		mCurrentPenWidth = width * 1;
		paint.setStrokeWidth(mCurrentPenWidth);
		mSignatureLibrary.setStrokeWidth(width);
		if(mPaths.size() > 0){
			mPaths.clear();
			drawString(true,true,false);
			drawStroke(mDataPoints);
		}
	}

	private void update() {
        // Pads the dirty rect by 200 pixels on each side so the whole width of the stroke is
        // repainted.
        float add = 200;
		invalidate(
				(int) (mDirtyRect.left - add),
				(int) (mDirtyRect.top - add),
				(int) (mDirtyRect.right + add),
				(int) (mDirtyRect.bottom + add));
	}

	/**
	 * Renders whatever points are queued, then schedules itself again 30 ms later.
	 */
	private Runnable mDrawStrokeRunnable = new Runnable() {
		@Override
		public void run() {
			drawStroke(null);
			mDrawStrokeHandler.postDelayed(mDrawStrokeRunnable, 30);
		}
	};

    public interface OnStrokeFinishListener {
        void onSendPoint(Point point);
    }

	/**
	 * Forwards every stored point to the listener, including points interpolated for long jumps.
	 */
	private void onStrokeFinish(Point point) {
		if (mListener != null) mListener.onSendPoint(point);
	}

	/**
	 * Grows the dirty region so that it includes the given point.
	 */
	private void expandDirtyRect(float historicalX, float historicalY) {
		if (historicalX < mDirtyRect.left) {
			mDirtyRect.left = historicalX;
		} else if (historicalX > mDirtyRect.right) {
			mDirtyRect.right = historicalX;
		}
		if (historicalY < mDirtyRect.top) {
			mDirtyRect.top = historicalY;
		} else if (historicalY > mDirtyRect.bottom) {
			mDirtyRect.bottom = historicalY;
		}
	}

	/**
	 * Sets the dirty region to span the previous point and the given point.
	 */
	private void resetDirtyRect(float eventX, float eventY) {

		mDirtyRect.left = Math.min(mLastTouchX, eventX);
		mDirtyRect.right = Math.max(mLastTouchX, eventX);
		mDirtyRect.top = Math.min(mLastTouchY, eventY);
		mDirtyRect.bottom = Math.max(mLastTouchY, eventY);
		mLastTouchX = eventX;
		mLastTouchY = eventY;
	}

	private void log(String msg) {
	}

	/**
	 * Frees the bitmap and stops the render loop; onDraw then skips the recycled bitmap.
	 */
	public void gc() {

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
        mDrawStrokeHandler.removeCallbacks(mDrawStrokeRunnable);
	}

	/**
	 * Formats the current moment in the device's default time zone.
	 */
	public static String getCurrentTimeString(String dateFormat) {

		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		formatter.setTimeZone(TimeZone.getDefault());
		return formatter.format(calendar.getTime());
	}

	/**
	 * Averages xdpi and ydpi and divides by 160, so 320 dpi on both axes gives 2.0; the value is
	 * cached after the first call.
	 */
	private float getDensity() {
		if (!mIsGetDensity) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			mDensity = (displayMetrics.xdpi + displayMetrics.ydpi) / 320.0f;
			mIsGetDensity = true;
		}
		return mDensity;
	}

	/**
	 * With a non-empty list it replays that list from scratch and always invalidates the whole
	 * view. With null or an empty list it renders the pending queue and removes one head entry per
	 * point processed.
	 */
	private void drawStroke(ArrayList<Point> srcPoints) {
        boolean isNeedUpdate = false;
        boolean isUpdateAll = false;
		boolean isNeedRemove = true;
		ArrayList<Point> clonePoints;
		if (srcPoints != null && srcPoints.size() > 0) {
			isNeedRemove = false;
			clonePoints = (ArrayList<Point>) srcPoints.clone();
			isUpdateAll = true;
			// The replay rebuilds every path, so the old ones are dropped first.
			mPaths.clear();
		} else {
			if (mTempPoints.size() == 0)
				return;
			clonePoints = (ArrayList<Point>) mTempPoints.clone();
		}
		mSignatureLibrary.setStrokeWidth((int)mCurrentPenWidth);
		getDensity();
		// Only the dot paint is scaled by density; lines and outlines use the raw pen width.
		mPointPaint.setStrokeWidth(mDensity * mCurrentPenWidth);
		mPointPaint.setColor(mCurrentColor);
        Paint strokePaint = new Paint();
        strokePaint.setStrokeWidth((int)mCurrentPenWidth);
        strokePaint.setColor(mCurrentColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		for (Point point : clonePoints) {
			if (point.isDown) {
				// Feeds each point to the library as down, up or move; after each point,
				// getDrawStrokes returns the shapes that point completed.
				mSignatureLibrary.touchBegin(point.x, point.y);
			} else if (point.isUp) {
				isUpdateAll = true;
				mSignatureLibrary.touchEnd(point.x, point.y);
			} else {
				mSignatureLibrary.touchMove(point.x, point.y);
			}
            ArrayList<SDHStroke> aStrokes = new ArrayList<SDHStroke>();
			mSignatureLibrary.getDrawStrokes(aStrokes);
			if (aStrokes.size() > 0) {
                isNeedUpdate = true;
				if (aStrokes.size() > 0) {
					for (SDHStroke stroke : aStrokes) {
						Path aPath = new Path();
						ArrayList<SDHSegment> strokeSegment = stroke.segments;

						if(stroke.isShortLine){
							// A short line uses only the curve1 points of segments 0 and 3 as its
							// two ends.
							SDHPoint p0 = strokeSegment.get(0).curve1Point;
							SDHPoint p1 = strokeSegment.get(3).curve1Point;
							if (p0.x == p1.x && p0.y == p1.y){
								mBitmapCanvas.drawPoint(p0.x, p0.y, mPointPaint);
							}
							else{
								mBitmapCanvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint);
								resetDirtyRect(p0.x, p0.y);
								resetDirtyRect(p1.x, p1.y);
							}
							Log.d("SDHStroke", "isShortLine");
						}
						else{
							Log.d("SDHStroke", "!isShortLine");
							// Builds a ribbon outline: a cubic forward through the curve1 points
							// of segments 0 to 3, a line across to segment 3's curve2 point, and a
							// cubic back through the curve2 points to segment 0.
							SDHPoint p0 = strokeSegment.get(0).curve1Point;
							aPath.moveTo(p0.x, p0.y);
							resetDirtyRect(p0.x, p0.y);

							SDHPoint p2 = strokeSegment.get(3).curve1Point;
							SDHPoint p0c1 = strokeSegment.get(1).curve1Point;
							SDHPoint p1c1 = strokeSegment.get(2).curve1Point;
							aPath.cubicTo(p0c1.x, p0c1.y, p1c1.x, p1c1.y, p2.x, p2.y);
							resetDirtyRect(p0c1.x, p0c1.y);
							resetDirtyRect(p1c1.x, p1c1.y);
							resetDirtyRect(p2.x, p2.y);

							SDHPoint p1c2 = stroke.segments.get(3).curve2Point;
							aPath.lineTo(p1c2.x, p1c2.y);

							SDHPoint p2c2 = strokeSegment.get(0).curve2Point;
							SDHPoint p1c2mirror = strokeSegment.get(2).curve2Point;
							SDHPoint p0c2mirror = strokeSegment.get(1).curve2Point;
							aPath.cubicTo(p1c2mirror.x, p1c2mirror.y, p0c2mirror.x, p0c2mirror.y, p2c2.x, p2c2.y);
							resetDirtyRect(p1c2mirror.x, p1c2mirror.y);
							resetDirtyRect(p0c2mirror.x, p0c2mirror.y);
							resetDirtyRect(p2c2.x, p2c2.y);

						}
						aPath.close();

						mPaths.add(aPath);
						mBitmapCanvas.drawPath(aPath,strokePaint);
						// drawString leaves this paint in FILL style after clearing, so this call
						// fills the shape that strokePaint just outlined.
						mBitmapCanvas.drawPath(aPath, paint);
					}
					aStrokes.clear();
				}
			}
			if (isNeedRemove) {
				// The clone was taken before the loop, so the head of the queue is the point just
				// processed.
				mTempPoints.remove(0);
			}
		}

		clonePoints.clear();
		if (isNeedUpdate) {
            // A full invalidate follows a replay or a finished stroke; otherwise only the padded
            // dirty rect is repainted.
            if (isUpdateAll) {
                invalidate();
            } else {
                update();
            }
        }
	}
}

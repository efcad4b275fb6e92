/*
 * Draws a movable box holding a user name and/or a date-time string, with a border and an optional
 * set of signature paths painted over it. setFontStyle must run after the view has a size, because
 * it reads getWidth/getHeight to find the text size range and the default bottom-centred region. A
 * slider value from 0 to 100 maps linearly onto that range through changeTextSize, and getSBValue
 * maps a size back. mRegion is the shared state: every text or style change re-measures the string
 * and resizes it, isHit and resizeOrMove drag it, checkUpLocation pushes it back inside the view,
 * and onDraw paints border and text from it.
 */
package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvetia.signking.R;

import java.util.ArrayList;

/**
 * Movable box that shows the user name and date, drawn together with the
 * signature paths.
 */
public class ResizeView extends View
{
    private Paint mStrokePaint = null, mFillPaint = null, mPathPaint = null;
    /**
     * Stays null until setDrawPath gets a non-empty list; onDraw reaches it only through
     * mDrawPath, which is assigned in the same call.
     */
    private Paint mPathFillPaint;
    private TextPaint mTextPaint = null;
    /**
     * mRegion is the box in view coordinates and also the text origin (left edge, top plus
     * baseline); mFirstRegion holds the default bottom-centred box and is restored when both name
     * and date are hidden; mTempRectF is scratch space for hit tests and moves.
     */
    private RectF mRegion = null, mTempRectF = null, mFixedRegion = null,
            mFirstRegion = null;
    private Rect mTempTextBound = null;
    private float mHalfSize = 10;
    private PointF mPrevPoint = null;
    private float mTouchMinRegion = 10;
    /**
     * mIsCanDrawString turns true only in setFontStyle, and until then onDraw will not draw a
     * shown date.
     */
    private boolean mIsBold = false, mIsItalic = false, mIsUnderline = false,
            mIsNameFirst = true, mIsCanDrawString = false, mIsShowName = false,
            mIsShowDate = false, mIsFirstHideAll = false, mIsShowCorner = true;
    /**
     * mDate keeps the date alone so resetTime can rebuild mCurrentDate as date, space, time;
     * mDrawText is rebuilt by getDrawString before each measure or draw.
     */
    private String mUserName = "", mCurrentDate = "", mDate = "", mDrawText = "";
    /**
     * mAddTextSize is the text size step for one slider unit, (max - min) / 100.
     */
    private float mBaseline, mAddTextSize, mMaxHeight, mMinWidth, mMinHeight;
    private ArrayList<Path> mDrawPath = null;
    
    /**
     * Of these values only MoveRect makes resizeOrMove act; every other value falls to its default
     * branch.
     */
    private enum Direct
    {
        LeftTop, RightTop, LeftBottom, RightBottom, MoveRect, NotSet, None
    }
    
    private Direct mHitDirect = Direct.None;
    /**
     * Bounds for the slider mapping, set by findMaxAndMinSize.
     */
    private float mMaxTextSize = 10, mMinTextSize = 10;
    
    public ResizeView(Context context)
    {
        super(context);
        init();
    }
    
    public ResizeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public ResizeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init()
    {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mHalfSize = getResources().getDimension(R.dimen.corner_size) / 2;
        mRegion = new RectF();
        mTempRectF = new RectF();
        mFixedRegion = new RectF();
        mTempTextBound = new Rect();
        mFirstRegion = new RectF();
        
        // An empty region makes onDraw return early, so nothing shows until a region is set.
        mRegion.setEmpty();
        mStrokePaint = new Paint();
        mStrokePaint.setStrokeWidth(5);
        mStrokePaint.setColor(0xff3297b3);
        mStrokePaint.setStyle(Paint.Style.STROKE);

        mPrevPoint = new PointF();
        
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0xff3297b3);
        
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        
        mTouchMinRegion = getResources().getDimension(R.dimen.touch_min_region);
    }
    
    /**
     * A null or empty list returns at once and keeps any earlier paths and paints. The list is
     * kept by reference, so later changes to it appear on the next draw. Each path is drawn with a
     * fill paint and then a stroke paint, both with round joins and caps at the given width and
     * colour.
     */
    public void setDrawPath(ArrayList<Path> drawPath, int penWidth, int color)
    {
        if (drawPath == null || drawPath.size() <= 0) return;

        mPathPaint = new Paint();
        mPathPaint.setStrokeWidth(penWidth);
        mPathPaint.setColor(color);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        
        mDrawPath = drawPath;
        
        mPathFillPaint = new Paint();
        mPathFillPaint.setStrokeWidth(penWidth);
        mPathFillPaint.setColor(color);
        mPathFillPaint.setStyle(Paint.Style.FILL);
        mPathFillPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathFillPaint.setStrokeCap(Paint.Cap.ROUND);

        invalidate();
    }
    
    /**
     * Returns early while the view is unsized or the region is empty. The border is four stroked
     * lines, drawn only while the corner is shown and name or date is on. Text is drawn when the
     * name is on, or when the date is on after setFontStyle. Paths come last, so they cover the
     * text and border.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getWidth() == 0 || getHeight() == 0
                || mRegion.isEmpty()) return;
        // Draw borders
        if (mIsShowCorner && (mIsShowDate || mIsShowName))
        {
            canvas.drawLine(mRegion.left, mRegion.top, mRegion.right,
                    mRegion.top, mStrokePaint);
            canvas.drawLine(mRegion.right, mRegion.top, mRegion.right,
                    mRegion.bottom, mStrokePaint);
            canvas.drawLine(mRegion.right, mRegion.bottom, mRegion.left,
                    mRegion.bottom, mStrokePaint);
            canvas.drawLine(mRegion.left, mRegion.bottom, mRegion.left,
                    mRegion.top, mStrokePaint);
        }
        
        if ((mIsCanDrawString && mIsShowDate) || mIsShowName) drawString(canvas);

        if (mDrawPath != null)
        {
            for (Path path : mDrawPath)
            {
                canvas.drawPath(path, mPathFillPaint);
                canvas.drawPath(path, mPathPaint);
            }
        }

    }
    
    /**
     * Builds the string to show from the flags. For example, name "Ann", date "d t" and name first
     * gives "Ann d t", otherwise "d t Ann". With both on but an empty name, only the date is used.
     * With neither on the result is empty.
     */
    private void getDrawString()
    {
        mDrawText = "";
        if (mIsShowDate & mIsShowName)
        {
            if (mUserName.length() > 0)
            {
                if (mIsNameFirst)
                {
                    mDrawText = mUserName + " " + mCurrentDate;
                } else
                {
                    mDrawText = mCurrentDate + " " + mUserName;
                }
            } else
            {
                mDrawText = mCurrentDate;
            }
        } else if (mIsShowDate)
        {
            mDrawText = mCurrentDate;
        } else if (mIsShowName)
        {
            mDrawText = mUserName;
        }
    }
    
    private void drawString(Canvas canvas)
    {
        getDrawString();
        getBaseLine();

        canvas.drawText(mDrawText, mRegion.left, mRegion.top + mBaseline,
                mTextPaint);
    }
    
    /**
     * Fills textBound with width and height at the current paint size. The width is the glyph
     * bounds of the text with a dot appended; the height is descent minus ascent rounded up, and
     * top is forced to 0 so height() equals it. For example, ascent -30.2 and descent 7.9 give
     * ceil(38.1) = 39.
     */
    private void getTextBounds(Rect textBound)
    {
        // Measure with a trailing dot; height comes from the font metrics
        String newDrawText = mDrawText + ".";
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mTextPaint.getTextBounds(newDrawText, 0, newDrawText.length(),
                textBound);
        int height = (int) Math.ceil(fm.descent - fm.ascent);
        textBound.set(textBound.left, 0, textBound.right, height);
    }

    /**
     * Offset from the region top to the text baseline: (bottom - top) - descent - |top - ascent|.
     * With top -32, ascent -28, descent 8, bottom 9 this is 41 - 8 - 4 = 29.
     */
    private void getBaseLine()
    {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mBaseline = Math.abs(fm.bottom - fm.top) - fm.descent
                - Math.abs(fm.top - fm.ascent);
    }
    
    /**
     * Only while the corner is shown: a point inside the region records the touch start and arms a
     * move, and a point outside sets NotSet so later moves are ignored. With the corner hidden,
     * mHitDirect keeps its previous value and false is returned.
     */
    public boolean isHit(float x, float y)
    {
        if (mIsShowCorner)
        {
            mTempRectF.set(mRegion);
            
            if (mTempRectF.contains(x, y))
            {
                mPrevPoint.set(x, y);
                mHitDirect = Direct.MoveRect;
                return true;
            } else
            {
                mHitDirect = Direct.NotSet;
            }
        }

        return false;
    }

    /**
     * Moves by the change since the last point. For example, a previous point (100, 50) and a new
     * one (110, 45) shift the region by (10, -5). The last point is updated even when nothing
     * moved, so each delta is relative. Nothing clamps here; checkUpLocation does that.
     */
    public void resizeOrMove(float x, float y)
    {
        switch (mHitDirect)
        {
        case MoveRect:
        {
            float dx = x - mPrevPoint.x;
            float dy = y - mPrevPoint.y;
            mTempRectF.set(mRegion);
            mTempRectF.offset(dx, dy);
            
            if (!mRegion.equals(mTempRectF))
            {
                mRegion.set(mTempRectF);
                
                postInvalidate();
            }
            mPrevPoint.x = x;
            mPrevPoint.y = y;
        }
        
            break;
        
        default:
            break;
        }
    }
    
    /**
     * The typeface comes from both the bold and italic flags. The region is then re-measured with
     * its top-left corner kept, so it grows or shrinks to the right and down.
     */
    public void setBold(boolean bold)
    {
        if (mIsBold != bold)
        {
            mIsBold = bold;
            
            if (mIsItalic)
            {
                if (bold)
                {
                    mTextPaint.setTypeface(Typeface
                            .defaultFromStyle(Typeface.BOLD_ITALIC));
                } else
                {
                    mTextPaint.setTypeface(Typeface
                            .defaultFromStyle(Typeface.ITALIC));
                }
            } else
            {
                if (bold)
                {
                    mTextPaint.setTypeface(Typeface
                            .defaultFromStyle(Typeface.BOLD));
                } else
                {
                    mTextPaint.setTypeface(Typeface
                            .defaultFromStyle(Typeface.NORMAL));
                }
            }
            
            // Adjust region width
            getDrawString();
            getTextBounds(mTempTextBound);
            mRegion.set(mRegion.left, mRegion.top,
                    mRegion.left + mTempTextBound.width(),
                    mRegion.top + mTempTextBound.height());
            
            invalidate();
        }
    }
    
    /**
     * Mirrors setBold with the roles of the two flags swapped. The region is re-measured from its
     * top-left corner.
     */
    public void setItalic(boolean italic)
    {
        if (mIsItalic != italic)
        {
            mIsItalic = italic;
            
            if (mIsBold)
            {
                if (italic)
                {
                    mTextPaint.setTypeface(Typeface
                            .defaultFromStyle(Typeface.BOLD_ITALIC));
                } else
                {
                    mTextPaint.setTypeface(Typeface
                            .defaultFromStyle(Typeface.BOLD));
                }
            } else
            {
                if (italic)
                {
                    mTextPaint.setTypeface(Typeface
                            .defaultFromStyle(Typeface.ITALIC));
                } else
                {
                    mTextPaint.setTypeface(Typeface
                            .defaultFromStyle(Typeface.NORMAL));
                }
            }
            
            // Adjust region width
            getDrawString();
            getTextBounds(mTempTextBound);
            mRegion.set(mRegion.left, mRegion.top,
                    mRegion.left + mTempTextBound.width(),
                    mRegion.top + mTempTextBound.height());
            
            invalidate();
        }
    }
    
    /**
     * Underline is set on the paint, and the region is re-measured from its top-left corner like
     * the other style setters.
     */
    public void setHasUnderline(boolean underline)
    {
        if (mIsUnderline != underline)
        {
            mIsUnderline = underline;
            mTextPaint.setUnderlineText(mIsUnderline);
            
            // Adjust region width
            getDrawString();
            getTextBounds(mTempTextBound);
            mRegion.set(mRegion.left, mRegion.top,
                    mRegion.left + mTempTextBound.width(),
                    mRegion.top + mTempTextBound.height());
            
            invalidate();
        }
    }
    
    /** Hides the border and stops hit testing until show(). */
    public void hideCorner()
    {
        mIsShowCorner = false;
        invalidate();
    }
    
    /**
     * A null or empty name is ignored, so the name cannot be cleared here; an unchanged name
     * returns before any re-measure.
     */
    public void resetUserName(String userName)
    {
        if (userName != null && userName.length() > 0)
        {
            if (mUserName.equals(userName))
            {
                return;
            }
            
            mUserName = userName;
            
            // Adjust region width
            getDrawString();
            getTextBounds(mTempTextBound);
            mRegion.set(mRegion.left, mRegion.top,
                    mRegion.left + mTempTextBound.width(),
                    mRegion.top + mTempTextBound.height());
            
            invalidate();
        }
    }
    
    /**
     * Flips the corner flag rather than setting it, so two calls give back the earlier state.
     */
    public void show()
    {
        mIsShowCorner = (!mIsShowCorner);
        invalidate();
    }
    
    /**
     * Flags and strings are stored before findMaxAndMinSize because it measures mDrawText at each
     * trial size. The region is then placed at the minimum text size, or taken from savedLocation
     * when one is given.
     */
    public void setFontStyle(boolean isBold, boolean isItalic,
            boolean isUnderline, String userName, String currentDate, String currentTime,
            boolean isNameFirst, Rect savedLocation, boolean isShowDate,
            boolean isShowName)
    {
        mIsShowName = isShowName;
        mIsShowDate = isShowDate;
        
        mMaxHeight = getHeight() / 2F;
        mMinWidth = getWidth() / 4F;
        mMinHeight = getHeight() / 5F;

        mIsBold = isBold;
        mIsItalic = isItalic;
        mIsUnderline = isUnderline;
        if (mIsBold && mIsItalic)
            mTextPaint.setTypeface(Typeface
                    .defaultFromStyle(Typeface.BOLD_ITALIC));
        else if (mIsBold)
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        else if (mIsItalic)
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        else
            mTextPaint
                    .setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        mTextPaint.setUnderlineText(mIsUnderline);
        
        mUserName = userName;
        mDate = currentDate;
        // The displayed date joins date and time with one space; mDate keeps only the date for
        // resetTime.
        mCurrentDate = currentDate + " " + currentTime;
        mIsNameFirst = isNameFirst;
        mIsCanDrawString = true;
        
        findMaxAndMinSize();
        setInitRegion(savedLocation, mMinTextSize);
    }

    /** Puts the new time after the date and redraws. */
    public void resetTime(String currentTime)
    {
        mCurrentDate = mDate + " " + currentTime;
        invalidate();
    }
    
    /**
     * Tries sizes from 10 upward in steps of 1 and keeps the last one whose measured height is
     * below half the view height. For example, a 400 px view stops at the first size whose height
     * reaches 200. If the view has no height, the first test fails and mMaxTextSize keeps its old
     * value. The paint is left at the failing size until setInitRegion resets it.
     */
    private void findMaxAndMinSize()
    {
        getDrawString();
        Rect rect = new Rect();
        
        mMaxHeight = getHeight() / 2F;
        mMinHeight = getHeight() / 5F;

        int textSize = 10;
        int everyTextSize = 1;
        
        while (true)
        {
            mTextPaint.setTextSize(textSize);

            getTextBounds(rect);

            if ((rect.height() < mMaxHeight))
            {
                mMaxTextSize = textSize;
                textSize += everyTextSize;
            } else
            {
                break;
            }
        }
        
        mMinTextSize = getResources().getDimension(R.dimen.text_size);
        // For example, a minimum of 20 and a maximum of 120 give a step of 1.0 per slider unit.
        mAddTextSize = (mMaxTextSize - mMinTextSize) / 100;
    }
    
    /**
     * Returns the largest i from 0 to 100 with min + i * step at or below textSize, or 0 when
     * textSize is under the minimum. With min 20 and step 1, size 55.5 gives 35. A step of zero or
     * less makes every i pass once textSize reaches the minimum, giving 100.
     */
    public int getSBValue(float textSize)
    {
        int sbValue = 0;
        for (int i = 0; i <= 100;)
        {
            if (mMinTextSize + i * mAddTextSize <= textSize)
            {
                sbValue = i;
            } else
            {
                break;
            }

            i++;
        }
        
        return sbValue;
    }
    
    /**
     * The default box is measured at the minimum size, then centred horizontally and lifted 30 px
     * above the bottom. For example, view width 1000 and text width 200 give left 800, then an
     * offset of -(1000 - 200) / 2 = -400, so left is 400. That box is saved as mFirstRegion before
     * any saved location replaces mRegion.
     */
    private void setInitRegion(Rect savedLocation, float size)
    {
        Rect tempRect = new Rect();
        getDrawString();

        mTextPaint.setTextSize(mMinTextSize);
        getTextBounds(tempRect);
        mRegion.set(getWidth() - tempRect.width(),
                getHeight() - tempRect.height(), getWidth(), getHeight());
        mRegion.offset(-((getWidth() - mRegion.width()) / 2), -30);
        mFirstRegion.set(mRegion);
        
        if (savedLocation != null)
        {
            mTextPaint.setTextSize(size);
            getTextBounds(tempRect);
            mRegion.set(savedLocation);
        }
    }
    
    /**
     * Value v gives size min + v * step; with min 20 and step 1, v = 50 gives 70. The box is
     * re-measured from its top-left corner and is not clamped to the view.
     */
    public void changeTextSize(int value)
    {
        getDrawString();
        
        mTextPaint.setTextSize(mMinTextSize + value * mAddTextSize);
        getTextBounds(mTempTextBound);
        mRegion.set(mRegion.left, mRegion.top,
                mRegion.left + mTempTextBound.width(), mRegion.top
                        + mTempTextBound.height());

        invalidate();
    }
    
    /**
     * Moves the region without resizing it so it lies inside the view, keeping a margin of the
     * border stroke width. If it sticks out on the right and fits, the right edge is placed one
     * stroke width inside. For example, view width 500 and a box from 420 to 540 (width 120) give
     * left 500 - 120 - 5 = 375. A negative left is checked after the right edge, so it wins; for
     * height the bottom test runs last, so it wins over a negative top. The region moves only when
     * some edge was out.
     */
    public void checkUpLocation(boolean needInvalidate)
    {
        float left = mRegion.left, top = mRegion.top;
        boolean isOutOfBound = false;
        if (mRegion.right > getWidth())
        {
            if (mRegion.width() <= getWidth())
            {
                left = getWidth() - mRegion.width() - mStrokePaint.getStrokeWidth();
                if (left < 0)
                {
                    left = mStrokePaint.getStrokeWidth();
                }
            } else
            {
                left = mStrokePaint.getStrokeWidth();
            }
            isOutOfBound = true;
        }
        if (mRegion.left < 0)
        {
            left = mStrokePaint.getStrokeWidth();
            isOutOfBound = true;
        }
        
        if (mRegion.top < 0)
        {
            top = mStrokePaint.getStrokeWidth();
            isOutOfBound = true;
        }
        if (mRegion.bottom > getHeight())
        {
            if (mRegion.height() <= getHeight())
            {
                top = getHeight() - mRegion.height() - mStrokePaint.getStrokeWidth();
                if (top < 0)
                {
                    top = mStrokePaint.getStrokeWidth();
                }
            } else
            {
                top = mStrokePaint.getStrokeWidth();
            }
            isOutOfBound = true;
        }
        
        if (isOutOfBound)
        {
            mRegion.offsetTo(left, top);
            if(needInvalidate)
            {
                invalidate();
            }
        }
    }
    
    /**
     * Returns mRegion itself while name or date is shown, so changes a caller makes to it move the
     * box; otherwise returns a new empty rectangle.
     */
    public RectF getDateAndNameRegion()
    {
        if (mIsShowDate || mIsShowName)
        {
            return mRegion;
        } else
        {
            return new RectF(0, 0, 0, 0);
        }
    }
    
    public float getTextSize()
    {
        return mTextPaint.getTextSize();
    }
    
    /**
     * Only redraws; the region is not re-measured for the new order.
     */
    public void setIsNameFirst(boolean isNameFirst)
    {
        if (mIsNameFirst != isNameFirst)
        {
            mIsNameFirst = isNameFirst;
            invalidate();
        }
    }
    
    /**
     * Turning the date on while the name is hidden resets to the default bottom-centred box at the
     * minimum size. Otherwise the box is re-measured. When the name is also shown and comes first,
     * the left edge stays; when the date comes first, the box is shifted by its old width minus
     * its new width so the right edge stays and the box grows leftward. With both hidden, the size
     * and box return to their defaults; otherwise the box is clamped without an extra redraw,
     * since one follows.
     */
    public void showDate(boolean isShowDate)
    {
        if (isShowDate != mIsShowDate)
        {
            mIsShowDate = isShowDate;
            float rightOffset;
            
            if (mIsShowDate && !mIsShowName)
            {
                drawFirstString();
                return;
            }
            
            getDrawString();
            if (mIsShowDate)
            {
                if (mIsShowName)
                {
                    getTextBounds(mTempTextBound);
                    
                    rightOffset = mRegion.width();
                    
                    if (mIsNameFirst)
                    {
                        mRegion.set(mRegion.left, mRegion.top,
                                mRegion.left + mTempTextBound.width(),
                                mRegion.top + mTempTextBound.height());
                    } else
                    {
                        mRegion.set(mRegion.left, mRegion.top,
                                mRegion.left + mTempTextBound.width(),
                                mRegion.top + mTempTextBound.height());
                        // new right = left + new width + (old width - new width) = left + old
                        // width, so the right edge does not move.
                        mRegion.offset(rightOffset - mRegion.width(), 0);
                    }
                    
                } else
                {
                    getTextBounds(mTempTextBound);
                    mRegion.set(mRegion.left, mRegion.top,
                            mRegion.left + mTempTextBound.width(),
                            mRegion.top + mTempTextBound.height());
                }
            } else if (mIsShowName)
            {
                getTextBounds(mTempTextBound);
                
                if (mIsNameFirst)
                {
                    mRegion.set(mRegion.left, mRegion.top,
                            mRegion.left + mTempTextBound.width(),
                            mRegion.top + mTempTextBound.height());
                } else
                {
                    rightOffset = mRegion.width();
                    mRegion.set(mRegion.left, mRegion.top,
                            mRegion.left + mTempTextBound.width(),
                            mRegion.top + mTempTextBound.height());
                    mRegion.offset(rightOffset - mRegion.width(), 0);
                }
            }

            if (!mIsShowDate && !mIsShowName)
            {
                mTextPaint.setTextSize(mMinTextSize);
                mRegion.set(mFirstRegion);
            } else
            {
                checkUpLocation(false);
            }
            invalidate();
        }
    }
    
    /**
     * Mirrors showDate: showing the name alone resets to the default box. With the date also
     * shown, the box keeps its left edge when the date comes first. When the name comes first, the
     * right edge stays, so the box grows or shrinks on the left. The same rule applies when the
     * name is removed and the date stays.
     */
    public void showName(boolean isShowName)
    {
        if (isShowName != mIsShowName)
        {
            mIsShowName = isShowName;
            float rightOffset;
            
            if (!mIsShowDate && mIsShowName)
            {
                drawFirstString();
                return;
            }
            
            getDrawString();
            if (mIsShowName)
            {
                getTextBounds(mTempTextBound);
                if (mIsShowDate)
                {
                    rightOffset = mRegion.width();
                    
                    if (!mIsNameFirst)
                    {
                        mRegion.set(mRegion.left, mRegion.top,
                                mRegion.left + mTempTextBound.width(),
                                mRegion.top + mTempTextBound.height());
                    } else
                    {
                        mRegion.set(mRegion.left, mRegion.top,
                                mRegion.left + mTempTextBound.width(),
                                mRegion.top + mTempTextBound.height());
                        mRegion.offset(rightOffset - mRegion.width(), 0);
                    }
                    
                } else
                {
                    mRegion.set(mRegion.left, mRegion.top,
                            mRegion.left + mTempTextBound.width(),
                            mRegion.top + mTempTextBound.height());
                }
            } else if (mIsShowDate)
            {
                getTextBounds(mTempTextBound);
                
                if (!mIsNameFirst)
                {
                    mRegion.set(mRegion.left, mRegion.top,
                            mRegion.left + mTempTextBound.width(),
                            mRegion.top + mTempTextBound.height());
                } else
                {
                    rightOffset = mRegion.width();
                    mRegion.set(mRegion.left, mRegion.top,
                            mRegion.left + mTempTextBound.width(),
                            mRegion.top + mTempTextBound.height());
                    mRegion.offset(rightOffset - mRegion.width(), 0);
                }
            }

            if (!mIsShowDate && !mIsShowName)
            {
                mTextPaint.setTextSize(mMinTextSize);
                mRegion.set(mFirstRegion);
            } else
            {
                checkUpLocation(false);
            }
            
            invalidate();
        }
    }
    
    /**
     * Same placement as setInitRegion at the minimum size, but mFirstRegion is left unchanged.
     */
    private void drawFirstString()
    {
        Rect rect = new Rect();
        getDrawString();

        mTextPaint.setTextSize(mMinTextSize);
        getTextBounds(rect);
        mRegion.set(getWidth() - rect.width() , getHeight() - rect.height()
                , getWidth(), getHeight());
        mRegion.offset(-((getWidth() - mRegion.width()) / 2), -30);
        invalidate();
    }
    
}

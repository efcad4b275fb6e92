package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.zenvetia.signking.R;

/**
 * The clip frame of the editor: four draggable corners as x,y pairs in the order left-top,
 * right-top, right-bottom, left-bottom, kept inside the valid region (the image).
 */
public class CornerView extends View {
	public boolean mIsMoveCorner = false;
	private float[] mCorners = new float[8];
	private RectF mValidRegion = new RectF();
	private int mHitCorner = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CornerView(Context context) {
		super(context);
		mPaint.setColor(Color.rgb(0x22, 0x8B, 0x22));
		mPaint.setStrokeWidth(3);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	/** Puts the corners on the rectangle's corners; nothing is moved yet. */
	public void setCornerRect(RectF rect) {
		setCornerRect(new float[] { rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom });
		mIsMoveCorner = false;
	}

	public void setCornerRect(float[] corners) {
		System.arraycopy(corners, 0, mCorners, 0, 8);
		invalidate();
	}

	public void setValidRegion(RectF rect) {
		mValidRegion.set(rect);
	}

	public void getCornerRect(float[] corners) {
		System.arraycopy(mCorners, 0, corners, 0, 8);
	}

	/** Picks the nearest corner within the touch region; the next moveCorner calls move it. */
	public boolean isHitCorner(float x, float y) {
		float best = getResources().getDimension(R.dimen.touch_min_region);
		mHitCorner = -1;
		for (int i = 0; i < 4; i++) {
			float d = (float) Math.hypot(mCorners[2 * i] - x, mCorners[2 * i + 1] - y);
			if (d <= best) {
				best = d;
				mHitCorner = i;
			}
		}
		return mHitCorner >= 0;
	}

	public void moveCorner(float x, float y) {
		if (mHitCorner < 0)
			return;
		mCorners[2 * mHitCorner] = Math.max(mValidRegion.left, Math.min(mValidRegion.right, x));
		mCorners[2 * mHitCorner + 1] = Math.max(mValidRegion.top, Math.min(mValidRegion.bottom, y));
		mIsMoveCorner = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path path = new Path();
		path.moveTo(mCorners[0], mCorners[1]);
		for (int i = 1; i < 4; i++)
			path.lineTo(mCorners[2 * i], mCorners[2 * i + 1]);
		path.close();
		canvas.drawPath(path, mPaint);
		float radius = getResources().getDimension(R.dimen.corner_size) / 2;
		for (int i = 0; i < 4; i++)
			canvas.drawCircle(mCorners[2 * i], mCorners[2 * i + 1], radius, mPaint);
	}
}

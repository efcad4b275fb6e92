/*
 * Draws blue L-shaped corner brackets marking the four corners of the camera preview area, unless
 * the view was built with a bitmap. The bracket positions come from two dimension resources, an
 * inset from the edge and an arm end, and from CameraMainActivity.previewW and previewH. Those
 * static sizes must be set before the first draw. Each corner is two 5-pixel strokes, one vertical
 * and one horizontal, that meet at the inset point.
 */
package com.zenvetia.ppcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.zenvetia.signking.R;

public class DrawCaptureRect extends View {
	private int mleft = 0;
	private int mtop = 0;
	private int mwidth = 0;
	private int mheight = 0;
	private int mcolorfill = 0;
	/**
	 * A non-null bitmap here switches off all corner drawing in onDraw. Only the bitmap
	 * constructor can set it.
	 */
	Bitmap myBitmap = null;

	/**
	 * Stores the bounds and keeps a bitmap made from mbitmap. Passing null leaves myBitmap null,
	 * so the corners are still drawn.
	 */
	public DrawCaptureRect(Context context, Bitmap mbitmap, int left, int top, int width, int height) {
		super(context);

		if (mbitmap != null) {
			myBitmap = Bitmap.createBitmap(mbitmap);
		}
		mleft = left;
		mtop = top;
		mwidth = width;
		mheight = height;
	}

	/**
	 * Leaves myBitmap null, so this view always draws the corner brackets.
	 */
	public DrawCaptureRect(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A new Paint is built on every draw: anti-aliased blue, stroke style, 5 pixels wide.
		Paint mpaint = new Paint();
		mpaint.setAntiAlias(true);
		mpaint.setColor(Color.BLUE);
		mpaint.setStyle(Paint.Style.STROKE);
		mpaint.setStrokeWidth(5);

		if (myBitmap == null) {
			
			// Top-left vertical arm runs from (c, c) down to (c, L), with c the inset and L the
			// arm end. For example, c = 20 and L = 80 give a 60-pixel arm.
			canvas.drawLine(
					getResources().getDimension(
							R.dimen.camera_left_top_corner_coor),
							getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
									getResources().getDimension(
											R.dimen.camera_left_top_corner_coor),
											getResources().getDimension(
													R.dimen.camera_corner_line_length), mpaint);
			
			
			
			// Top-left horizontal arm runs from (c, c) to (L, c). It shares its start point with
			// the vertical arm, which closes the bracket.
			canvas.drawLine(
					getResources().getDimension(
							R.dimen.camera_left_top_corner_coor),
							getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
									getResources().getDimension(
											R.dimen.camera_corner_line_length),
											getResources().getDimension(
													R.dimen.camera_left_top_corner_coor), mpaint);
			
			// Bottom-left arms are mirrored vertically: y values are measured from previewH. This
			// one runs from (c, H - c) up to (c, H - L).
			canvas.drawLine(
					getResources().getDimension(
							R.dimen.camera_left_top_corner_coor),
							CameraMainActivity.previewH
							- getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
									getResources().getDimension(
											R.dimen.camera_left_top_corner_coor),
											CameraMainActivity.previewH
											- getResources().getDimension(
													R.dimen.camera_corner_line_length), mpaint);
			
			canvas.drawLine(
					getResources().getDimension(
							R.dimen.camera_left_top_corner_coor),
		    CameraMainActivity.previewH
			- getResources().getDimension(
					R.dimen.camera_left_top_corner_coor),
					getResources().getDimension(
							R.dimen.camera_corner_line_length),
					CameraMainActivity.previewH
							- getResources().getDimension(
									R.dimen.camera_left_top_corner_coor), mpaint);
			
			// Top-right arms are mirrored horizontally from previewW. With W = 1080, c = 20 and L
			// = 80, the vertical arm sits at x = 1060.
			canvas.drawLine(
					CameraMainActivity.previewW
							- getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
							getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
									CameraMainActivity.previewW
									- getResources().getDimension(
											R.dimen.camera_left_top_corner_coor),
											getResources().getDimension(
													R.dimen.camera_corner_line_length), mpaint);
			
			
			
			// Horizontal arm from x = W - c to x = W - L, for example 1060 to 1000. Its length of
			// L - c matches the left side.
			canvas.drawLine(
					CameraMainActivity.previewW
							- getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
							getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
									CameraMainActivity.previewW
									- getResources().getDimension(
											R.dimen.camera_corner_line_length),
											getResources().getDimension(
													R.dimen.camera_left_top_corner_coor), mpaint);
			
			

			// Bottom-right corner mirrors both axes. The vertical arm runs from (W - c, H - c) up
			// to (W - c, H - L).
			canvas.drawLine(
					CameraMainActivity.previewW
							- getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
									CameraMainActivity.previewH
									- getResources().getDimension(
											R.dimen.camera_left_top_corner_coor),
											CameraMainActivity.previewW
											- getResources().getDimension(
													R.dimen.camera_left_top_corner_coor),
													CameraMainActivity.previewH
													- getResources().getDimension(
															R.dimen.camera_corner_line_length), mpaint);
			
			
			canvas.drawLine(
					CameraMainActivity.previewW
							- getResources().getDimension(
									R.dimen.camera_left_top_corner_coor),
									CameraMainActivity.previewH
									- getResources().getDimension(
											R.dimen.camera_left_top_corner_coor),
											CameraMainActivity.previewW
											- getResources().getDimension(
													R.dimen.camera_corner_line_length),
													CameraMainActivity.previewH
													- getResources().getDimension(
															R.dimen.camera_left_top_corner_coor), mpaint);
		}

		super.onDraw(canvas);
	}
}

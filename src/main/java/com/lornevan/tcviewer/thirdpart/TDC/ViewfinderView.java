/*
 * Overlay drawn above the camera preview. It reads the framing rectangle from the CameraManager on
 * every draw and repaints it with a border that turns green once backResult is set. Both setters
 * post an invalidate, so a change shows on the next frame even when it is made off the UI thread.
 */
package com.lornevan.tcviewer.thirdpart.TDC;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.core.base.qrcode.camera.CameraManager;

/**
 * Drawn over the camera preview: dims everything but the framing rectangle and borders it.
 */
public final class ViewfinderView extends View {
	/**
	 * ARGB translucent black, drawn over everything outside the frame.
	 */
	public static final int MASK_COLOR = 0x60000000;
	public CameraManager cameraManager;
	//扫描到结果后边框变绿
	public boolean backResult;
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
		postInvalidate();
	}

	public void setBackResult(boolean backResult) {
		this.backResult = backResult;
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until a camera manager with a framing rectangle is set.
		Rect frame = cameraManager == null ? null : cameraManager.framingRect;
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four bands cover the areas above, left of, right of and below the frame, leaving it
		// clear. For example, with a frame from 100 to 300 across a 400-wide view, the side bands
		// span 0–100 and 300–400.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		// The stroke is centred on the frame's edge, so half of its 4 px falls inside the frame.
		paint.setStrokeWidth(4);
		paint.setColor(backResult ? Color.GREEN : Color.WHITE);
		canvas.drawRect(frame, paint);
	}
}

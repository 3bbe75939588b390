/*
 * A finger-drawing view. Each touch gesture builds a smoothed path. When the finger lifts, the
 * path is painted onto an off-screen bitmap. onDraw shows the bitmap with the in-progress path on
 * top. A resize or a clear replaces the bitmap with a blank one at the view's size, which erases
 * everything drawn so far.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AndroidMirrorPaintView extends View {
	
	private static final int STROKE_WIDTH = 6;
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private Paint bitmapPaint;
	/**
	 * Starts at 1 because Bitmap.createBitmap rejects a zero size, and the first bitmap is made in
	 * the constructor, before the view has been measured.
	 */
	private int viewWidth = 1;
	private int viewHeight = 1;
	private Path path;
	private Paint strokePaint;
	/**
	 * A move of less than 4 px on both axes is skipped, so small jitter adds no curve segments.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private float lastX;
	private float lastY;

	public AndroidMirrorPaintView(Context context) {
		super(context);
		initPaint(context);
	}
	
	public AndroidMirrorPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}
	
	public AndroidMirrorPaintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}
	
	private void initPaint(Context context) {
		strokePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(STROKE_WIDTH);
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
		// This 1x1 bitmap is only a placeholder until onSizeChanged gives the real size.
		bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);

		path = new Path();

		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}
	
	private void touchDown(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Discards the committed strokes and the in-progress path alike.
	 */
	public void clear() {
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
		bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		path.reset();
		invalidate();
	}

	public void touchMove(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The curve bends toward the last accepted point and ends halfway to the new one.
			// Example: last point (0,0), new point (10,0): the curve ends at (5,0), with (0,0) as
			// its control point.
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
	}

	public void touchUp() {
		// Extends the path to the last accepted point, then paints it onto the bitmap, so the
		// stroke stays visible after the path is reset.
		path.lineTo(lastX, lastY);
		bitmapCanvas.drawPath(path, strokePaint);
		path.reset();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		canvas.drawPath(path, strokePaint);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 获取视图的宽高
        this.viewWidth = w;
        this.viewHeight = h;
        // Any drawing is lost on resize, because clear builds a fresh blank bitmap.
        clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				invalidate();
				break;
		}
		// Returning true for ACTION_DOWN keeps the view receiving the rest of the gesture; other
		// actions are ignored.
		return true;
	}
	
	public void setColor(int color) {
		// The new color affects the in-progress path, which is redrawn with it, and later strokes;
		// strokes already on the bitmap keep their color.
		strokePaint.setColor(color);
	}
}

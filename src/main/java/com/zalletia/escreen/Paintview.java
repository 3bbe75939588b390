package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalletia.belnenex.tvremote.RemoteMainActivityPro;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing layer over the TV mirror (RemoteMainActivityPro). Strokes are drawn here and sent to
 * the box through the activity: every touch as it happens (dispatchTouch, PAINT_MSG), each finished
 * stroke's points (setPoints, POINTS) and each pen colour or size change (sendPenStyle, PEN_STYLE).
 */
public class Paintview extends View {

	/** PEN_STYLE kinds: the value is an ARGB colour or a stroke width in px. */
	public static final int STYLE_COLOR = 0;
	public static final int STYLE_SIZE = 1;

	/**
	 * Anti-aliasing and dithering smooth the strokes' edges.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Path path = new Path();
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	/**
	 * Flat x,y pairs of the current stroke: x0, y0, x1, y1 and so on. Null once handed to the
	 * activity.
	 */
	private List<Float> points;
	private int penColor = Color.RED;
	private int penSize = 6;

	public Paintview(Context context) {
		super(context);
		resetPaint();
	}

	public Paintview(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetPaint();
	}

	/** Pen with the chosen colour and size, eraser off, no stroke in progress. */
	public void resetPaint() {
		path.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// A null Xfermode also turns the eraser off.
		paint.setXfermode(null);
		paint.setColor(penColor);
		paint.setStrokeWidth(penSize);
	}

	public void setEraser(boolean eraser) {
		// CLEAR makes the pixels a stroke covers transparent in the bitmap.
		paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
	}

	/**
	 * Local only: nothing is sent to the box here.
	 */
	public void clearCanvas() {
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
		path.reset();
		invalidate();
	}

	public void setPenColor(int color) {
		// The live paint changes too, so the next stroke uses the new value at once, and the box
		// is told straight away.
		penColor = color;
		paint.setColor(color);
		RemoteMainActivityPro.sendPenStyle(STYLE_COLOR, color);
	}

	public void setPenSize(int size) {
		penSize = size;
		paint.setStrokeWidth(size);
		RemoteMainActivityPro.sendPenStyle(STYLE_SIZE, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new bitmap on every size change drops the earlier strokes. A zero size keeps the old
		// bitmap.
		if (w > 0 && h > 0) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Finished strokes come from the bitmap, with the stroke in progress drawn on top.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new stroke drops any point list that was never handed over.
				path.reset();
				path.moveTo(x, y);
				points = new ArrayList<Float>();
				points.add(x);
				points.add(y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				// Null when a move comes without a DOWN seen by this view.
				if (points != null) {
					points.add(x);
					points.add(y);
				}
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				// With no bitmap yet, before the first size change, the finished stroke is not
				// kept.
				if (bitmapCanvas != null) {
					bitmapCanvas.drawPath(path, paint);
				}
				path.reset();
				if (points != null) {
					points.add(x);
					points.add(y);
				}
				break;
		}
		// Every action is forwarded with the view's size, including ones not handled above.
		RemoteMainActivityPro host = RemoteMainActivityPro.getInstance();
		if (host != null) {
			host.dispatchTouch(event, getWidth(), getHeight());
			// Points are handed over once per stroke. With no activity they stay, and the next
			// DOWN replaces them.
			if (event.getAction() == MotionEvent.ACTION_UP && points != null) {
				host.setPoints(points);
				points = null;
			}
		}
		invalidate();
		// Returning true keeps the MOVE and UP events of the gesture coming here.
		return true;
	}

	/**
	 * One choice in the pen settings dialog (layout dialog_penset). Its tag is "color:#AARRGGBB"
	 * or "size:<px>"; a click marks it selected and sets the pen through the activity.
	 */
	public static class PenOption extends TextView implements View.OnClickListener {

		public PenOption(Context context, AttributeSet attrs) {
			super(context, attrs);
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			RemoteMainActivityPro host = RemoteMainActivityPro.getInstance();
			// A missing tag becomes "null", which matches neither prefix, so nothing happens.
			String tag = String.valueOf(getTag());
			if (host == null) {
				return;
			}
			if (tag.startsWith("color:")) {
				host.selectPenOption(getId(), true);
				// "color:#FFFF0000" gives "#FFFF0000", opaque red.
				host.setPenColor(Color.parseColor(tag.substring(6)));
			} else if (tag.startsWith("size:")) {
				host.selectPenOption(getId(), false);
				// "size:8" gives a stroke width of 8 px.
				host.setPenSize(Integer.parseInt(tag.substring(5)));
			}
		}
	}
}

/*
 * Extends Gallery so the selected page image can be pinch-zoomed, panned and paged by swipe. The
 * gallery registers itself as its own touch listener. onTouch measures the two-finger distance and
 * zooms the selected MyImageView. onScroll pans a zoomed image instead of scrolling the gallery
 * while the image's edges allow it, onFling turns a swipe into a single D-pad step, and
 * onTouchEvent snaps the image back into bounds when the finger lifts. Each change is posted to
 * the handler as a message code (0 scale, 1 translate, 2 scaling state, 3 long press), so the
 * ScaleOrTranslateListener is called after the touch callback returns, on the handler's thread.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.util.GestureUtil;

/**
 * 
 * 一个自定义的Gallery。 目的：为每个显示文档的页的图片实现缩放，滚动，拖拉功能
 * 
 */
@SuppressLint("HandlerLeak")
public class MyGallery extends Gallery implements View.OnTouchListener {
	/**
	 * Page image last taken from getSelectedView by a touch, scroll or finger-lift callback; the
	 * handler reads its scale and offsets when it reports scale and translate messages.
	 */
	private MyImageView mImageView;

	/**
	 * Set true on every two-finger move; the handler passes the value it has at handling time to
	 * onScalingChanged.
	 */
	public Boolean scaling = false;
	public Boolean scrolled = false;
	public boolean touched = false;
	public boolean usePosition = false;
	/**
	 * Finger distance at the first two-finger move after ACTION_DOWN; 0 means there is no baseline
	 * yet. It is not updated after that, so every later ratio is measured against that first
	 * distance.
	 */
	private float lastDistance; // 最后一次两指之间的距离
	/**
	 * Image scale captured on ACTION_DOWN; pinch ratios multiply this value rather than the
	 * current scale, so zoom does not compound from one move to the next.
	 */
	private float originalScale;
	/**
	 * These bounds apply only to the scale value reported to the listener; the image clamps its
	 * own zoom in MyImageView.zoomAround.
	 */
	private static final float MAX_SCALE = 8;
	private static final float MIN_SCALE = 0.8f;


	public ScaleOrTranslateListener getScaleOrTranslateListener() {
		return listener;
	}

	private ScaleOrTranslateListener listener;

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the view. Every
	 * case does nothing when no listener is set.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: // 缩放
				if (listener != null) {
					float[] offset = mImageView.getOffsetRatio();
					// Clamped copy of originalScale*scale sent from onTouch; for example 10 is
					// reported as 8 and 0.5 as 0.8.
					float value = (float) msg.obj;
					if (value > MAX_SCALE) {
						value = MAX_SCALE;
					} else if (value < MIN_SCALE) {
						value = MIN_SCALE;
					}
					listener.onScale(value, offset[0], offset[1]);
				}
				break;
			case 1: // 拖拉

				if (listener != null) {
					float[] offset = mImageView.getOffsetRatio();
					listener.onTranslate(mImageView.getScale(), offset[0], offset[1]);
				}

				break;
			case 2: // 缩放开始或结束
				if (listener != null) {
					listener.onScalingChanged(scaling);
				}
				break;

			case 3: // 长按事件
				if (listener != null) {
					listener.onLongPressed();
				}
				break;
			}
		};
	};


	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Registering as its own OnTouchListener lets onTouch see each event before Gallery's
		// onTouchEvent; because onTouch returns false, onTouchEvent still runs.
		this.setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
	}

	public MyGallery(Context context) {
		super(context);
		this.setOnTouchListener(this);
	}

	private boolean isMovingRight(MotionEvent e1, MotionEvent e2) {
		float x1 = e1.getX();
		float x2 = e2.getX();
		return x2 > x1; // move right if final is further right than initial
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Returning true consumes the fling without changing the selected page.
		if (GestureUtil.isFlingBlocked()) {
			return true;
		}

		// A swipe right steps to the previous page (DPAD_LEFT) and a swipe left to the next, so a
		// fling moves exactly one item instead of coasting.
		usePosition = true;
		if (isMovingRight(e1, e2)) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		} else {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// 发送长按消息
		handler.sendEmptyMessage(3);
		super.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is the previous x minus the current x, so it is positive when the finger moves
		// left.
		scrolled = true;
		View view = this.getSelectedView();// 获得正在显示的图片视图
		if (view instanceof MyImageView) {
			this.mImageView = (MyImageView) view;
			float[] values = new float[9];
			this.mImageView.getImageMatrix().getValues(values);
			// Image size uses only the user zoom from getScale times the bitmap size; for example
			// a 1000 px wide bitmap at scale 1.5 counts as 1500 px.
			float imageWidth = mImageView.getImageWidth() * mImageView.getScale();
			float imageHeight = mImageView.getImageHeight() * mImageView.getScale();
			if ((int) imageWidth > this.getWidth() || (int)imageHeight > this.getHeight())//缩放后图片大小超过屏幕
			{
				// values[2] is the image matrix's x translation, which is the left edge of the
				// drawn image; r is its right edge.
				float l = values[2];
				float r = l + imageWidth;

				Rect rect = new Rect();

				// getGlobalVisibleRect()方法的使用
				// 获取view的相对于屏幕左上角的坐标
				this.mImageView.getGlobalVisibleRect(rect);
				if (distanceX > 0) { // 手指向左移动
					// Returning false without calling super keeps the gallery from switching pages
					// while the zoomed image is being panned.
					if (rect.left <= 0 && r >= this.getWidth())
					// 图片左边未超出屏幕左边且右边未进入屏幕内时才拖动图片
					{
						this.mImageView.translateBy(-distanceX, -distanceY);
						handler.sendEmptyMessage(1);
						return false;
					}
				}
				else if (distanceX < 0){ // 手指向右移动
					if (rect.right >= this.getWidth() && l <= 0)
					{
						this.mImageView.translateBy(-distanceX, -distanceY);
						handler.sendEmptyMessage(1);

						return false;
					}
				} else {
					// A purely vertical drag on a zoomed image ends here, without panning and
					// without scrolling the gallery.
					return false;
				}
			}

		}
		// Reached when the image fits the gallery or has hit its edge in the drag direction, so
		// the drag scrolls the gallery instead.
		super.onScroll(e1, e2, distanceX, distanceY);
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 得到当前显示的视图
		View view = this.getSelectedView();
		// Filled in and sent only when a pinch produces a ratio other than 1.
		Message msg = new Message(); // 向UI Main线程发送消息
		if (view instanceof MyImageView) {
			this.mImageView = (MyImageView) view;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touched = true;
				lastDistance = 0;
				originalScale = this.mImageView.getScale();
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE&& event.getPointerCount() == 2){

			    float diffX = event.getX(0) - event.getX(1);
			    float diffY = event.getY(0) - event.getY(1);
			    // Distance between the two pointers; for example pointers at (100,0) and (100,80)
			    // give 80.
			    float value = (float) Math.sqrt(diffX * diffX + diffY * diffY);
			    scaling=true;
			    //发送缩放开始消息
			    handler.sendEmptyMessage(2);

			    if (lastDistance == 0) {
			    	lastDistance = value;
			    } else {
			    	// Ratio against the baseline: fingers first 100 px apart and now 150 px apart,
			    	// with originalScale 1, zoom to 1.5.
			    	float scale = value / lastDistance;

			    	DebugLog.logError("value== " + value + "  ,scale== "+ scale + " ,originalScale== " + originalScale + "value== " + value);
					// getX(1)+diffX equals getX(0), so the zoom pivots on the first pointer's
					// position.
					if (scale != 1) {
						// 以按下时的缩放比例为基准进行缩放
						this.mImageView.zoomAround(originalScale*scale, event.getX(1) + diffX,event.getY(1) + diffY);

						// 发送缩放消息
						msg.what = 0;
						msg.obj = originalScale * scale;
						handler.sendMessage(msg);
					}
				}
			}
		}
		// Always false, so Gallery's own onTouchEvent and gesture handling also receive the event.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//如果是手指离开屏幕
		if (event.getAction() == MotionEvent.ACTION_UP) {
            View view = this.getSelectedView();//获得正在显示的图片视图
			if(view instanceof MyImageView){
				this.mImageView = (MyImageView) view;
				// On finger lift, re-centers or edge-aligns the image inside the view after a pan
				// or a pinch.
				this.mImageView.constrainToBounds(true, true);
			}
       }
		return super.onTouchEvent(event);
	}

	public void setScaleOrTranslateListener(ScaleOrTranslateListener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks delivered through the handler; the offsets come from MyImageView.getOffsetRatio as
	 * fractions of the displayed image size.
	 */
	public interface ScaleOrTranslateListener {

		void onScale(float scale, float offsetX, float offsetY);

		void onTranslate(float scale, float offsetX, float offsetY);

		void onScalingChanged(Boolean scaling);

		//长按
		void onLongPressed();

	}

}

/*
 * Keeps one draggable floating button in a separate window and opens FloatController when it is
 * tapped. The instance is a lazily created singleton, so originX and originY survive between show
 * and removeFloatView and the button reappears where it was left. With right-bottom gravity, x and
 * y are offsets from the right and bottom edges, which is why the touch listener measures raw
 * coordinates from those edges.
 */
package com.belnenex.vst.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnenex.cvte.client.R;

public class FloatViewSmall {
	private Context context;
	private LayoutParams layoutParams;
	private ImageView floatView;
	private WindowManager windowManager;
	protected static FloatViewSmall instance;

	/**
	 * Current offsets from the right and bottom edges; initPosition treats 0,0 as unset.
	 */
	private int originX;
	private int originY;

	/**
	 * Reads the screen size once, when the listener is created at each show.
	 */
	class FloatTouchListener implements View.OnTouchListener {
		private float touchX;
		private float touchY;
		private float currentRawX;
		private float currentRawY;
		private float downRawX;
		private float downRawY;
		private long downTime;
		private long upTime;
		private int screenWidth = 0;
		private int screenHeight = 0;
		private int moveCount = 0;

		public FloatTouchListener() {
			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Converts the finger position into distances from the right and bottom edges to match
			// the window's gravity.
			currentRawX = Math.abs(screenWidth - event.getRawX());
			currentRawY = Math.abs(screenHeight - event.getRawY());
			Intent intent = null;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downTime = System.currentTimeMillis();
				moveCount = 0;
				touchX = event.getX();
				touchY = event.getY();
				downRawX = currentRawX;
				downRawY = currentRawY;
				break;
			case MotionEvent.ACTION_UP:
				upTime = System.currentTimeMillis();
				touchX = touchY = 0;

				// The button snaps to whichever edge is nearer. x equals screenWidth less the
				// button's width at the far edge and 0 at the near one.
				if (originX > screenWidth / 2)
					originX = layoutParams.x = screenWidth - v.getWidth();
				else
					originX = layoutParams.x = 0;

				// Snap example: on a 1080 px screen with a 40 px button, originX 700 becomes 1040
				// (flush left) and 300 becomes 0 (flush right).
				windowManager.updateViewLayout(v, layoutParams);

				// A tap means moving less than 15 px either way in under 200 ms. It opens the
				// controller and removes the button.
				if (Math.abs(currentRawX - downRawX) < 15
						&& Math.abs(currentRawY - downRawY) < 15
						&& upTime - downTime < 200) {
					intent = new Intent(context, FloatController.class);
					context.startActivity(intent);
					removeFloatView();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				++moveCount;
				originX = layoutParams.x = (int) (currentRawX - touchX);
				originY = layoutParams.y = (int) (currentRawY - touchY);
				// The first two move events of a gesture only record the position; the window
				// follows the finger from the third event on.
				if (moveCount > 2)
					windowManager.updateViewLayout(v, layoutParams);

			}
			return true;
		}
	}

	/**
	 * A fixed 40 by 40 pixel image; show sizes its window with WRAP_CONTENT.
	 */
	private View createFloatView() {
		ImageView img = new ImageView(context);
		img.setImageResource(R.drawable.float_button_selector);
		int wPixel = 40;
		int hPixel = 40;
		img.setLayoutParams(new LinearLayout.LayoutParams(wPixel, hPixel));

		return img;
	}

	/**
	 * On first show both offsets are zero, so the button starts at the right edge, halfway up the
	 * screen. A button later left at exactly 0,0 gets the same reset.
	 */
	private void initPosition() {
		if (originX == 0 && originY == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			originX = 0;
			originY = screenHeight / 2;
		}
	}

	public static synchronized FloatViewSmall getInstance() {
		if (instance == null) {
			instance = new FloatViewSmall();
		}
		return instance;
	}

	/**
	 * Clearing the field makes any later call a no-op.
	 */
	public void removeFloatView() {
		if (floatView != null) {
			windowManager.removeViewImmediate(floatView);
			floatView = null;
		}
	}

	/**
	 * Builds a new view and new window params on every call. removeFloatView only removes the view
	 * from the latest show, so callers pair the two, as AppDetailActivity does in onResume and
	 * onPause.
	 */
	public void show(Context context) {
		this.context = context;
		windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		floatView = (ImageView) createFloatView();

		floatView.setOnTouchListener(new FloatTouchListener());
		initPosition();

		layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.x = originX;
		layoutParams.y = originY;

		// Touches outside the button pass to the windows behind it, and the button never takes key
		// focus.
		layoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.alpha = 1.0f;
		windowManager.addView(floatView, layoutParams);
	}
}

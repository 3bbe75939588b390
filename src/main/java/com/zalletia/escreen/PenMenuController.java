/*
 * Drives a floating pen overlay made of two windows added through WindowManager: a small draggable
 * menu window holding the pen button, and a drawing window holding the paint view. The constructor
 * inflates both layouts, routes every button to this object's click and touch handlers, and calls
 * showPenButton, which adds both windows the first time and afterwards only updates their layout.
 * Tapping the pen alternates between a collapsed button, with the drawing hidden and cleared, and
 * an expanded menu, with the drawing full-screen and a color palette. Dragging the pen moves the
 * menu window, and releasing it snaps the window to the left or right edge.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalletia.escreen.util.DensityUtil;
import com.belnenex.cvte.client.R;

public class PenMenuController implements View.OnClickListener, View.OnTouchListener {
    private AndroidMirrorPaintView paintView;
    private View penButton, changeColorButton, saveButton;
    private Context context;

    private View penLayout, menuLayout;
    private WindowManager.LayoutParams paintParams, menuParams;
    private WindowManager windowManager;
    /**
     * True while only the collapsed pen button is shown. showPenButton sets it, showPenMenu clears
     * it, and togglePen reads it to pick the next state.
     */
    private boolean menuShown;
    private int paintColor;
    private int screenWidth;
    private int screenHeight;
    private float touchX;
    /**
     * Raw Y of the last touch on the pen, starting at 80 px. showPenButton uses it to place the
     * collapsed button vertically.
     */
    private float touchY;
    private int menuHeight;
    private int penSize;

    /**
     * Counts MOVE events since the last DOWN, so that a drag only starts after a few moves.
     */
    private int moveCount = 0;
    private float downX;
    private float downY;
    private long downTime;
    /**
     * Chooses between addView and updateViewLayout, because adding a view that is already attached
     * makes WindowManager throw.
     */
    private boolean viewsAdded;
    /**
     * Set by the save button or by setSaved, and read through isSaved. This class does nothing
     * else with it.
     */
    private boolean saved;

    public PenMenuController(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        penLayout = LayoutInflater.from(context).inflate(R.layout.pen_for_android_mirror, null);
        menuLayout = LayoutInflater.from(context).inflate(R.layout.pen_menu_for_android_mirror, null);
        penButton = menuLayout.findViewById(R.id.pen);

        // Screen size is read only once, here. All later edge snapping and drag math uses these
        // two values.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Converts dp to pixels: the pen button is a 50 dp square, and the expanded menu is 105 dp
        // tall.
        penSize = DensityUtil.dip2px(context, 50f);
        menuHeight = DensityUtil.dip2px(context, 105f);
        touchY = 80;

        penButton.setOnClickListener(this);
        penButton.setOnTouchListener(this);

        changeColorButton = menuLayout.findViewById(R.id.change_color);
        changeColorButton.setOnClickListener(this);

        saveButton = menuLayout.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        // The save button starts hidden.
        saveButton.setVisibility(View.GONE);

        int[] buttonIds = new int[]{R.id.red, R.id.white, R.id.black, R.id.yello, R.id.blue};
        for (int id : buttonIds) {
            menuLayout.findViewById(id).setOnClickListener(this);
        }
        paintView = (AndroidMirrorPaintView) penLayout.findViewById(R.id.paint_view);
        paintParams = new WindowManager.LayoutParams();
        menuParams = new WindowManager.LayoutParams();
        // viewsAdded is still false at this point, so this call adds both windows to the screen.
        showPenButton();
    }

    private void showColorOptions() {
        menuLayout.findViewById(R.id.red).setVisibility(View.VISIBLE);
        menuLayout.findViewById(R.id.white).setVisibility(View.VISIBLE);
        menuLayout.findViewById(R.id.black).setVisibility(View.VISIBLE);
        menuLayout.findViewById(R.id.yello).setVisibility(View.VISIBLE);
        menuLayout.findViewById(R.id.blue).setVisibility(View.VISIBLE);
    }

    private void hideColorOptions() {
        menuLayout.findViewById(R.id.red).setVisibility(View.GONE);
        menuLayout.findViewById(R.id.white).setVisibility(View.GONE);
        menuLayout.findViewById(R.id.black).setVisibility(View.GONE);
        menuLayout.findViewById(R.id.yello).setVisibility(View.GONE);
        menuLayout.findViewById(R.id.blue).setVisibility(View.GONE);
    }

    private void showPenMenu() {
        menuShown = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            paintParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            menuParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            paintParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            menuParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // NOT_FOCUSABLE leaves key input with the window behind. NOT_TOUCH_MODAL passes touches
        // outside the overlay through to windows below.
        paintParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        paintParams.format = PixelFormat.RGBA_8888;
        menuParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        menuParams.format = PixelFormat.RGBA_8888;

        // The drawing window fills the screen so that strokes can land anywhere. The menu window
        // wraps its width but gets the fixed menuHeight.
        paintParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        paintParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        menuParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        menuParams.height = menuHeight;
        // With RIGHT gravity, x is an offset from the right edge. For a 1080 px screen, x = 700 is
        // more than 540, so x becomes 1080 and the window moves to the left side; x = 300 becomes
        // 0, which puts it flush right.
        if (menuParams.x > screenWidth / 2) {
            menuParams.x = screenWidth;
        } else {
            menuParams.x = 0;
        }
        paintParams.gravity = Gravity.LEFT | Gravity.TOP;
        paintView.setVisibility(View.VISIBLE);
        if (!viewsAdded) {
            // Gravity is set only when the windows are first added; later calls reuse it.
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
            windowManager.addView(penLayout, paintParams);
            windowManager.addView(menuLayout, menuParams);
        } else {
            windowManager.updateViewLayout(penLayout, paintParams);
            windowManager.updateViewLayout(menuLayout, menuParams);
        }
        viewsAdded = true;
    }

    private void togglePen() {
        // If the menu is expanded, collapse it and clear the drawing; otherwise expand it with the
        // palette open.
        if (!menuShown) {
            paintView.clear();
            showPenButton();
            penButton.setBackgroundResource(R.drawable.open);
            changeColorButton.setVisibility(View.GONE);
            hideColorOptions();
        } else {
            showColorOptions();
            // Every expansion resets the stroke color to red, whatever was picked before.
            paintColor = Color.RED;
            paintView.setColor(paintColor);
            showPenMenu();
            penButton.setBackgroundResource(R.drawable.close);
        }
    }

    public void showPenButton() {
        menuShown = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            paintParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            menuParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            paintParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            menuParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        paintParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        paintParams.format = PixelFormat.RGBA_8888;
        menuParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        menuParams.format = PixelFormat.RGBA_8888;

        // In the collapsed state the drawing window shrinks to its content, and its paint view is
        // hidden.
        paintParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        paintParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        menuParams.height = menuParams.width = penSize;
        // The button only jumps to the last touch Y when the two differ by more than 1.5 pens.
        // With penSize = 150 px, the threshold is 150 * 3 / 2 = 225 in integer math, so a gap of
        // 200 keeps the current y.
        if (Math.abs(touchY - menuParams.y) > penSize * 3 / 2) {
            menuParams.y = (int) touchY;
        }
        if (menuParams.x > screenWidth / 2) {
            menuParams.x = screenWidth;
        } else {
            menuParams.x = 0;
        }
        paintView.setVisibility(View.GONE);
        if(!viewsAdded) {
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
            windowManager.addView(penLayout, paintParams);
            windowManager.addView(menuLayout, menuParams);
        }else {
            windowManager.updateViewLayout(penLayout, paintParams);
            windowManager.updateViewLayout(menuLayout, menuParams);
        }
        viewsAdded = true;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Both windows are removed synchronously, menu first.
     */
    public void removeViews(){
        windowManager.removeViewImmediate(menuLayout);
        windowManager.removeViewImmediate(penLayout);
    }

    public boolean isSaved() {
        return saved;
    }

    @Override
    public void onClick(View v) {
        // colorPicked is true only for the five color buttons. After a pick the palette collapses
        // and the change-color button comes back.
        boolean colorPicked = true;
        switch (v.getId()) {
            case R.id.save:
                saved = true;
                colorPicked = false;
                break;
            case R.id.pen:
                colorPicked = false;
                togglePen();
                break;
            case R.id.change_color:
                showColorOptions();
                v.setVisibility(View.GONE);
                colorPicked = false;
                break;
            case R.id.red:
                paintColor = Color.RED;
                break;
            case R.id.white:
                paintColor = Color.WHITE;
                break;
            case R.id.black:
                paintColor = Color.BLACK;
                break;
            case R.id.yello:
                paintColor = 0xFFFFF100;
                break;
            case R.id.blue:
                paintColor = 0xFF00C2FF;
                break;
            default:
                colorPicked = false;
                break;
        }
        if (colorPicked) {
            paintView.setColor(paintColor);
            penButton.setBackgroundResource(R.drawable.close);
            hideColorOptions();
            changeColorButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.pen) {
            // touchX is the distance from the right edge, the same measure that RIGHT gravity uses
            // for menuParams.x.
            touchX = Math.abs(event.getRawX() - screenWidth);
            touchY = Math.abs(event.getRawY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moveCount = 0;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveCount++;
                    // The first two MOVE events are ignored, so small jitter during a tap doesn't
                    // move the window.
                    if (moveCount > 2) {
                        menuParams.x = (int) Math.abs(event.getRawX() - screenWidth);
                        menuParams.y = (int) Math.abs(event.getRawY());
                        // While collapsed, the window is kept square at penSize as it moves.
                        if (menuShown) {
                            menuParams.height = menuParams.width = penSize;
                        }
                        windowManager.updateViewLayout(menuLayout, menuParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release within 15 px of the press point in both axes and under 250 ms
                    // counts as a tap. performClick is needed because this listener consumes every
                    // pen event, so the view's own click detection never fires.
                    if (Math.abs(event.getRawX() - downX) < 15 && Math.abs((event.getRawY() - downY)) < 15) {
                        if (System.currentTimeMillis() - downTime < 250) {
                            v.performClick();
                        }
                    } else {
                        // Snap the menu to the nearest screen edge after dragging
                        if (menuParams.x > screenWidth / 2) {
                            menuParams.x = screenWidth;
                        } else {
                            menuParams.x = 0;
                        }
                        // After snapping x, y follows the finger's final raw Y.
                        menuParams.y = (int) event.getRawY();
                        windowManager.updateViewLayout(menuLayout, menuParams);
                    }
                    break;
            }
            // Consumes all pen touches. Other views return false and keep their default handling.
            return true;
        }
        return false;
    }
}

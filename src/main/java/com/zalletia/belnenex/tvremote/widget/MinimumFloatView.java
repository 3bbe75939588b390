/*
 * Keeps one process-wide floating icon: getInstance lazily creates a single shared object, and
 * attach must run with a context before the other methods. attach gets the WindowManager, builds a
 * left-arrow ImageView and adds it to the window with the stored layoutParams. hide and show
 * switch the icon's visibility, and show also reapplies layoutParams. remove takes the icon out of
 * the window and clears it, so later hide, show and remove calls do nothing. click, the
 * click-listener setter and getMVisibility use floatImage without a null check, so they rely on
 * attach having run and remove not having been called.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnenex.cvte.client.R;

/** 
 * 悬浮窗口，显示一个可点击的图标
 */  
public class MinimumFloatView {   
    private int iconX;  
    private int iconY;
    private ImageView floatImage;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;  
    /**
     * Assigned only inside the synchronized getInstance, so two threads cannot each create an
     * instance.
     */
    protected static MinimumFloatView instance = null;  
    private Context context;
  
    private View createIconView() {  
        ImageView icon = new ImageView(context);  
        icon.setImageResource(R.drawable.icon_arrow_left);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(20, 20);
        icon.setLayoutParams(iconLp);
        return icon;  
    }  
  
    /** 
     * 初始化图标的位置 
     */  
    private void initIconPosition() {  
        // Zero for both coordinates means no position yet, so the default is worked out once;
        // after remove and a new attach the earlier position is kept.
        if (iconX == 0 && iconY == 0) {  
            DisplayMetrics matrics = new DisplayMetrics();  
            windowManager.getDefaultDisplay().getMetrics(matrics);  
            int screenHeight = matrics.heightPixels;  
            iconX = 0;  
            // Example: a display 1920 pixels high gives iconY 960.
            iconY = screenHeight / 2;  
        }  
    }  
  
    /** 
     * 拿到管理类的实例 
     */  
    public static synchronized MinimumFloatView getInstance() {  
        if (instance == null) {  
            instance = new MinimumFloatView();  
        }  
  
        return instance;  
    }  
  
    /** 
     * 销毁悬浮窗口 
     */  
    public void remove() {  
        if (floatImage != null) {  
        	// removeViewImmediate detaches the view before returning; nulling floatImage makes a
        	// repeated remove, hide or show a no-op.
        	windowManager.removeViewImmediate(floatImage);  
        	floatImage = null;
        }  
    }  
  
    /** 
     *初始化类 
     * 
     * @param context 初始化的上下文环境 
     */  
    public void attach(Context context) {  
        this.context = context;  
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
        layoutParams = new WindowManager.LayoutParams();  
        floatImage = (ImageView) this.createIconView();  
        this.initIconPosition();  
  
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;//设置气泡显示在屏幕右下方
        layoutParams.format = PixelFormat.RGBA_8888;  
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;  
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  
        layoutParams.x = iconX;  
        // With BOTTOM|RIGHT gravity, x and y are offsets from the right and bottom edges, so with
        // iconY 960 the icon sits flush right and 894 pixels above the bottom.
        layoutParams.y = iconY - 66;
        // The icon window never takes focus, and touches outside it pass to the windows behind, so
        // the app underneath stays usable.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        		                                             WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.alpha = 1.0f;  
        
        windowManager.addView(floatImage, layoutParams);  
    }  
    
    public void hide(){
		if (floatImage != null)
			floatImage.setVisibility(View.INVISIBLE);
	}
	
	public void show(){
		if (floatImage != null){
			floatImage.setVisibility(View.VISIBLE);
			// Reapplies layoutParams so that changes made through getFloatWindowParams take effect
			// when the icon is shown again.
			windowManager.updateViewLayout(floatImage, layoutParams);  
		}
	}
	
	public void click(){
		floatImage.performClick();
	}
    
    public void setMyImageviewClickListener(View.OnClickListener clickListener){
    	floatImage.setOnClickListener(clickListener);
    }
    
    public ImageView getMImage(){
    	return floatImage;
    }
    
    public boolean getMVisibility(){
    	return floatImage.getVisibility()==View.VISIBLE?true:false;
    }
    
    public WindowManager.LayoutParams getFloatWindowParams(){
    	return layoutParams;
    }
    
    public int getIconX(){
    	return iconX;
    }
    
    public int getIconY(){
    	return iconY;
    }
}

/*
 * Horizontal scroll view that asks for more content when scrolled to its right end.
 * onScrollChanged checks whether the visible area has reached the scroll range and calls
 * checkLoadMore. That method invokes the registered ScrollOnLoadMore only when a listener is set,
 * no load is running and loading is enabled. The loading flag is raised before the callback and
 * stays set until finishLoading is called, so the owner must call it once new content is in place
 * or no further requests are made. Loading is enabled from construction.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class MyHorizontalScrollView extends HorizontalScrollView{
	
	 /**
     * 滚动到末尾时加载更多的回调
     */
    public static interface ScrollOnLoadMore {
        void onLoadMore();
    }

    /**
     * 内容区的根布局容器
     */
    protected LinearLayout contentLayout;

    /**
     * 当前是否正在加载分页数据
     */
    protected boolean loading;
    
    /**
     * 是否使能加载更多
     */
    protected boolean loadMoreEnabled;

    /**
     * 滚动事件的监听回调
     */
    protected ScrollOnLoadMore loadMoreListener;

    
    /**
     * 构造方法
     * 
     * @param context
     *            上下文引用
     */
    public MyHorizontalScrollView(Context context) {
        this(context, null);
    }

    /**
     * 构造方法
     * 
     * @param context
     *            上下文引用
     * @param attrs
     *            属性配置列表
     */
    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造方法
     * 
     * @param context
     *            上下文引用
     * @param attrs
     *            属性配置列表
     * @param defStyle
     *            样式
     */
    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enableLoadMore();
    }
    
    /**
	 * 使能加载更多
	 */
	public void enableLoadMore() {
		loadMoreEnabled = true;
	}
	
    /**
     * 检测是否需要加载更多
     */
    public void checkLoadMore() {
        if (loadMoreListener != null && !loading && loadMoreEnabled) {
            // Raised before the callback so that scroll events arriving during the load, or a call
            // back into checkLoadMore from onLoadMore, do not request again.
            loading = true;
            loadMoreListener.onLoadMore();
        }
    }
    
    /**
	 * 禁止使能加载更多
	 */
	public void disableLoadMore() {
		loadMoreEnabled = false;
	}
	
    public void finishLoading() {
        loading = false;
    }
    
    /**
	 * 获取当前列表的加载监听行为
	 * 
	 * @return 获取加载更多监听回调，如果为空，则返回null
	 */
	public ScrollOnLoadMore getLoadMore() {
		return loadMoreListener;
	}
	
	@Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // Example: with a scroll range of 1000, a width of 400 and scrollX 600, 600 + 400 >= 1000,
        // so the right end counts as reached and a load is requested.
        if (getScrollX() + this.getWidth() >= this.computeHorizontalScrollRange() && !loading) {
            checkLoadMore();
        }
        super.onScrollChanged(x, y, oldx, oldy);
    }
	
	/**
	 * 设置加载更多监听行为
	 */
	public void setLoadMore(ScrollOnLoadMore loadmore) {
		loadMoreListener = loadmore;
	}


}

/*
 * Shows a bitmap through an ImageView matrix that combines a fixed base matrix with a user matrix
 * holding zoom and pan. Loading a bitmap or resizing the view computes the fit-to-view scale and
 * zooms to it about the center. zoomAround and translateBy change the user matrix and reapply the
 * combined matrix. constrainToBounds then centers the image on any axis where it is smaller than
 * the view, or closes gaps at the edges. getScale, getOffsetRatio and the size getters let
 * MyGallery read the current state.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	private Bitmap bitmap;
	/**
	 * Never changed in this class, so the drawn matrix is this base followed by userMatrix.
	 */
	private Matrix baseMatrix = new Matrix();
    private Matrix userMatrix = new Matrix();

    /**
     * Reused buffers: getImageViewMatrix rebuilds drawMatrix on every call, so a caller must not
     * keep the returned matrix across calls.
     */
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * Scale at which the whole bitmap fits the view; for example a 1080x1920 view and a 2160x1080
     * bitmap give min(0.5, 1.78) = 0.5.
     */
    private float fitScale;

	private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;
    int leftBound = -1;
    int topBound = -1;

	
	float maxScale=8;
	float minScale=0.8f;

	public MyImageView(Context context) {
        super(context);
        initScaleType();
    }
	
	private float readScale(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

	/** Retrieves float value from the given matrix and updates the minimum scale. */
    private float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(matrixValues);
        // Side effect: every scale read resets minScale to half of the fit-to-width scale; for
        // example a 1080 px view and a 2160 px bitmap give 0.25.
        minScale = viewWidth / 2.0f / imageWidth;
        return matrixValues[valueIndex];
    }

    private void updateFitScale() {
    	//fitScale总是图像适应view宽高的缩放比例
    	fitScale = Math.min((float)viewWidth / imageWidth, (float)viewHeight / imageHeight);
    }

    /** Scale the image by the given factor around the view center. */
    private void scaleToCenter(float scale) {
        // Pivot is the view center in view coordinates.
        zoomAround(scale, getWidth() / 2.0f, getHeight() / 2.0f);
    }

    private void initScaleType() {
        // MATRIX scale type is needed for setImageMatrix to control drawing.
        setScaleType(ScaleType.MATRIX);
    }

	private Matrix getImageViewMatrix() {
        drawMatrix.set(baseMatrix);
        // Base is applied first, then the user zoom and pan.
        drawMatrix.postConcat(userMatrix);
        return drawMatrix;
    }
	
	public void translateBy(float deltaX, float deltaY) {
        userMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

	/**
	 * scale is an absolute target for the user matrix, not a step. It is clamped to
	 * minScale..maxScale, then divided by the current scale to get the factor to post; for example
	 * a current scale of 2 and a target of 3 post a factor of 1.5 about (x,y).
	 */
	void zoomAround(float scale, float x, float y) {
		//顶峰
        if (scale > maxScale) {
        	scale = maxScale;
        }
        //放到最小
        else if (scale < minScale) {
            scale = minScale;
        }
        final float factor = scale / getScale();
        userMatrix.postScale(factor, factor, x, y);
        setImageMatrix(getImageViewMatrix());

        // Realigns after every zoom, so zooming out does not leave the image off center or showing
        // gaps.
        constrainToBounds(true, true);
    }
    
    public void rotateBitmap(int degrees) {
    	Matrix matrix = new Matrix();
    	matrix.postRotate(degrees);
    	// The rotated copy is made before setImageBitmap because setImageBitmap recycles the
    	// current bitmap, which is the source here. Requires a loaded bitmap.
    	Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    	setImageBitmap(bm);
    }
   
    /**
     * Translate the image so that it is centered when smaller than the view,
     * or aligned with the view edges when larger.
     */
    void constrainToBounds(boolean translatePage, boolean zoomPage) {
    	// Without a bitmap there are no bounds to align.
    	if (bitmap == null) return;
    	Matrix m = getImageViewMatrix();
    	float translateX = 0, translateY = 0;
    	// Maps the bitmap rectangle through the full matrix to find where it is drawn in view
    	// coordinates.
    	RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    	m.mapRect(bounds);
    	float height = bounds.height();
    	float width = bounds.width();
    	if (zoomPage) {
    		int viewHeight = getHeight();
    		//图像高度小于view高度时，将图像在y轴居中
    		if (height < viewHeight) {
    			// Smaller than the view, so center it; for example with view height 1000, an image
    			// 600 high with its top at 50 moves by 150 so the top lands at 200.
    			translateY = (viewHeight - height)/2 - bounds.top;
    		}
    		//否则使图像上下边贴住view边缘
    		else if (bounds.top > 0) {
    			// Larger than the view: close any gap at the top first, otherwise at the bottom.
    			translateY = -bounds.top;
    		}
    		else if (bounds.bottom < viewHeight) {
    			translateY = getHeight() - bounds.bottom;
    		}
    	}

    	// translatePage governs the x axis and zoomPage the y axis.
    	if (translatePage) {
    		int viewWidth = getWidth();
    		if (width < viewWidth) {
    			translateX = (viewWidth - width)/2 - bounds.left;
    		}
    		else if (bounds.left > 0) {
    			translateX = -bounds.left;
    		}
    		else if (bounds.right < viewWidth) {
    			translateX = viewWidth - bounds.right;
    		}
    	}

    	translateBy(translateX, translateY);
    	setImageMatrix(getImageViewMatrix());   
    }
    
    
    public int getImageHeight() {
		return imageHeight;
	}

    public int getImageWidth() {
		return imageWidth;
	}

    /**
     * Get the current zoom. This is the zoom relative to the initial scale, not
     * the original resource.
     */
    float getScale() {
        // Reads only the user matrix's x scale, so 1 means the bitmap's own pixel size, not the
        // fit scale.
        return readScale(userMatrix);
    }

   
    /**
     * 返回图像左上角相对于缩放后图像宽高的偏移比例
     */
    public float[] getOffsetRatio()
    {
    	// Gives how far the view's top-left corner lies inside the drawn image, as a fraction of
    	// its size; a left edge at -300 with width 1200 gives 0.25. Requires a loaded bitmap.
    	float[] offset = new float[2];
    	Matrix m = getImageViewMatrix();
    	RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    	m.mapRect(bounds);
    	offset[0] = -bounds.left/bounds.width();
    	offset[1] = -bounds.top/bounds.height();
    	return offset;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //按下back键时开始跟踪
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Tracking lets onKeyUp tell a completed back press from a canceled one.
            event.startTracking();  // Tell the framework to start tracking this event.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {

            //如果当前显示的图像是放大的
            if (getScale() > 1f) {
                scaleToCenter(1);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateFitScale();
        // View size feeds fitScale, so the image is refit and centered whenever the view is
        // resized.
        zoomAround(fitScale, w / 2.0f, h / 2.0f);
    }
    
    @Override
    public void setImageBitmap(Bitmap bitmap) {
    	// The previous bitmap is recycled before it is replaced, so callers must not reuse a
    	// bitmap they passed in earlier.
    	if (this.bitmap != null && this.bitmap.isRecycled() == false) {
    		this.bitmap.recycle();
    	}
    	super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        if (bitmap != null) {
            // Sizes are taken only for a non-null bitmap; a null bitmap keeps the old dimensions.
            imageHeight = bitmap.getHeight();
            imageWidth = bitmap.getWidth();
            updateFitScale();
            zoomAround(fitScale, viewWidth / 2.0f, viewHeight / 2.0f);
            constrainToBounds(true, true);
        }
    }
}

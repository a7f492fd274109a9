/*
 * An image view whose picture is panned with one finger and pinch-zoomed with two by editing its
 * own Matrix under MATRIX scale type. Each gesture starts from a snapshot in savedMatrix, and
 * lifting fingers runs checkScale and checkPosition, which limit zoom and pull the image back so
 * it covers or is centred in the view. Dragging a finger to the view's edge starts a platform
 * drag-and-drop carrying this view; when it ends over another view of this class, the two swap
 * bitmaps and index values and each refits through initMatrix.
 */
package view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DragZoomImageView extends ImageView {	
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	Matrix matrix = new Matrix(); // 图像的矩阵
	Matrix savedMatrix = new Matrix();// 图象保存矩阵，将之前的图象保存
	int mode = NONE; // 0表示没有对图片做操作，1表示拖动，2表示缩放
	PointF prev = new PointF();// 前状态,point结构点，xy变量
	PointF mid = new PointF();// 中点
	float dist = 1f;// 两指按下时的初始距离

	public DragZoomImageView(Context context) {		
		super(context);
		setupView();
	}

	public DragZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView();
	}

	public void setupView() {
		this.setScaleType(ScaleType.MATRIX);
		this.setOnTouchListener(new ManipulationListener());
		this.setOnDragListener(new DragListener());
	}
	
	/**
	 * Adopts the caller's Matrix object as the working matrix, so later gestures change that same
	 * instance.
	 */
	public void setImageBitmap(Bitmap bm,Matrix matrix,int index){
		this.matrix=matrix;
		
		super.setImageBitmap(bm);
		this.setImageMatrix(matrix);
		this.index = index;
		
	}
	
	/**
	 * Runs only the check for the current gesture; with mode NONE it just reinstalls the matrix.
	 */
	public void checkScaleAndPosition(){
		if (mode == ZOOM ) {
			checkScale();
		} else if (mode == DRAG) {
			checkPosition();
		}
		this.setImageMatrix(matrix);
	}
	
	private void checkScale(){
		if (this.getDrawable() == null) {
			return; // no image to check yet
		}
		RectF dstRect = new RectF();
		RectF srcRect = new RectF(this.getDrawable().getBounds());
	    matrix.mapRect(dstRect, srcRect);	
		float scale = dstRect.width()/srcRect.width();
		float maxScale = 2.0f;
		float expectationScale;
		// The current scale is mapped width over drawable width, and expectationScale is the
		// larger view-to-drawable ratio, the least scale at which the image covers the view; e.g.
		// a 500x250 drawable in a 1000x1000 view needs 4.
		if(this.getMeasuredWidth() / srcRect.width() > this.getMeasuredHeight() / srcRect.height())
		{
			expectationScale = this.getMeasuredWidth() / srcRect.width();
		}
		else{
			expectationScale = this.getMeasuredHeight() / srcRect.height();
		}
		// A scale of 2.5 is cut by 0.8 to 2.0 about the last pinch midpoint; too small a scale
		// replaces the whole matrix, dropping its translation, which checkPosition then sets.
		if(scale > maxScale){
			float tscale = maxScale/scale;
			matrix.postScale(tscale, tscale, mid.x, mid.y);
		}
		else if(scale < expectationScale){
			matrix.setScale(expectationScale, expectationScale);
		}
		checkPosition();
		
	}
	
	private void checkPosition(){
		if (this.getDrawable() == null) {
			return; // no image to check yet
		}
		RectF dstRect = new RectF();
		RectF srcRect = new RectF(this.getDrawable().getBounds());
	    boolean successFlag = matrix.mapRect(dstRect, srcRect);
	    Log.i("matrix:", "result:"+successFlag);
	    
	    float dx=0,dy=0;
	    // Per axis, an image larger than the view has any gap at its edges closed, and a smaller
	    // one is centred; e.g. view width 1000, image width 600 at left 100 gives dx = 200 + 0.5 -
	    // 100 = 100.5.
	    if(dstRect.width()>getWidth()){
	    	if(dstRect.left>0){
	    		dx = -dstRect.left;
	    	}
	    	else if(dstRect.left+dstRect.width()<getWidth()){
	    		dx = getWidth()-(dstRect.left+dstRect.width());
	    	}
	    }
	    else{
	    	dx = (getWidth()-dstRect.width()) * .5f+0.5f-dstRect.left;
	    }
	    
	    if(dstRect.height()>getHeight()){
	    	if(dstRect.top>0){
	    		dy = -dstRect.top;
	    	}
	    	else if(dstRect.top+dstRect.height()<getHeight()){
	    		dy = getHeight()-(dstRect.top+dstRect.height());
	    	}
	    }
	    else{
	    	dy = (getHeight()-dstRect.height()) * .5f+0.5f-dstRect.top;
	    }
	    
	    matrix.postTranslate(dx, dy);
	   
	}
	
	
	private float spacing(MotionEvent event) {// 两点的距离
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {// 两指的中点
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	class ManipulationListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:// 主点按下
				savedMatrix.set(matrix);
				prev.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:// 副点按下
				// The distance is recorded each time, but zoom begins only when the fingers are
				// more than 10 pixels apart, so a pinch never starts from a tiny divisor.
				dist = spacing(event);				
				if (spacing(event) > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
				checkPosition();
				break;
			case MotionEvent.ACTION_POINTER_UP:// 副点松开
				// After a pinch, scale is clamped and mode becomes NONE, so the finger still down
				// moves nothing until a fresh press; a plain drag ending at ACTION_UP only
				// corrects position.
				checkScale();
				mode = NONE;
				
				break;
			case MotionEvent.ACTION_MOVE:
				setScaleType(ImageView.ScaleType.MATRIX); // 当使用图片拖动和缩放时必须声明这个
				setImageMatrix(matrix);// 显示新的变换矩阵后的图片
				if (mode == DRAG) {// 拖动事件
					// Touch coordinates are view-relative, and reaching an edge counts as leaving;
					// the drag carries this view as local state so the target's listener can find
					// the source.
					if(detectEnterOtherView(event))
					{
						
						DragShadowBuilder dsb = new DragShadowBuilder(DragZoomImageView.this);
						 ClipData clipData = ClipData.newPlainText("", "");
						 startDrag(clipData, dsb, DragZoomImageView.this, 0);
					}
					else{
						// Translating the snapshot by the total finger offset keeps moves from
						// compounding across events.
						matrix.set(savedMatrix);// 在没有进行移动之前的位置基础上进行移动
						matrix.postTranslate(event.getX() - prev.x, event.getY() - prev.y);
					}
				} else if (mode == ZOOM) {// 缩放事件
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);// 在已经改变的尺度基础上进行改变
						// Scale is relative to the pinch-start distance, e.g. 150 px now over 100
						// px then gives 1.5 about the midpoint.
						float tScale = (newDist / dist);
						matrix.postScale(tScale, tScale, mid.x, mid.y);// 縮放
					}
				}
				
				break;
			}
			setImageMatrix(matrix);
			return true;// indicate event was handled
		}
		/**
		 * return whether the touch point lies outside of the current view,this check does not include scale and transfer
		 * @param event
		 * @return true if outside
		 */
		private boolean detectEnterOtherView(MotionEvent event){
			if(event.getX() <=0 ||event.getX() >= getWidth() ||event.getY() <=0 ||event.getY() >= getHeight()){
				return true;
			}
			else return false;
		}		
		
	}
	int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	class DragListener implements OnDragListener{
		boolean containsDragable = false;
		@Override
		public boolean onDrag(View v, DragEvent dragEvent) {
			// Every view with this listener gets the drag events; the source ignores its own by
			// returning false, which on the start event also opts it out of later ones.
			View dragView = (View)dragEvent.getLocalState();
			if(dragView == v){//如果是拖动的自己，则没有意义，返回未处理
				return false;
			}
			else{			
				// containsDragable says whether the drag is now over this view: set on enter,
				// cleared on exit, read when the drag ends.
				switch(dragEvent.getAction()){
				//刚拖动就进入该view，
	            case DragEvent.ACTION_DRAG_ENTERED:
	                containsDragable = true;
	                break;
	            //拖动结束
	            case DragEvent.ACTION_DRAG_ENDED:
	                if(containsDragable) {
	                	// Both views must be of this class and hold bitmap drawables for these
	                	// casts to work; each side takes the other's bitmap and index, then
	                	// initMatrix refits it.
	                	DragZoomImageView srcImageView = (DragZoomImageView)dragView;
	                	DragZoomImageView destImageView = (DragZoomImageView)v;
	                	Bitmap srcImg = ((BitmapDrawable)srcImageView.getDrawable()).getBitmap(); 
	                	int srcIndex = srcImageView.getIndex();
	                	Bitmap destImg = ((BitmapDrawable)destImageView.getDrawable()).getBitmap();
	                	int destIndex = destImageView.getIndex();
	                	srcImageView.setImageBitmap(destImg);
	                	srcImageView.initMatrix(destImg);
	                	srcImageView.setIndex(destIndex);
	                	
	                	destImageView.setImageBitmap(srcImg);
	                	destImageView.initMatrix(srcImg);
	                	destImageView.setIndex(srcIndex);
                		containsDragable = false;
	                    return false;
	                }	    
	                else{
	                	// A view the drag did not end over instead has the source re-check its
	                	// scale and position.
	                	DragZoomImageView srcImageView = (DragZoomImageView)dragView;
	                	srcImageView.checkScaleAndPosition();
	                	return true;
	                }
	            //拖出当前view
	            case DragEvent.ACTION_DRAG_EXITED:
	                containsDragable = false;
	                break;
				}
				return true;
			}
		}
		
	}
	/**
	 * Fits the bitmap centred with setRectToRect, then enlarges by the larger-to-smaller ratio of
	 * the two size ratios so it covers the view; e.g. a 2000x1000 bitmap in a 1000x1000 view fits
	 * at 0.5 to 1000x500, then f = 2 gives 2000x1000 about the centre.
	 */
	private void initMatrix(Bitmap bm){
        int viewHeight = getMeasuredHeight();
        int viewWidth = getMeasuredWidth();
        
        Matrix m = new Matrix();
        RectF drawableRect = new RectF(0, 0, bm.getWidth(),bm.getHeight());
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        float wscale = (float)bm.getWidth()/viewWidth;
        float hscale = (float)bm.getHeight()/viewHeight;
        float f;
        if(wscale>hscale){
        	f=wscale/hscale;
        }
        else{
        	f=hscale/wscale;
        }
        m.postScale(f,f,viewWidth/2,viewHeight/2);
        matrix = m;
        setImageMatrix(m);
        invalidate();
	}
}

/*
 * Turns raw touch events on an AnimationImageView into image-matrix pans and pinch zooms, and
 * passes taps to an OnZoomImageClickCallBack. onTouch saves a matrix and an anchor point when a
 * finger goes down. Each move rebuilds the current matrix from that saved copy. On release the
 * result is kept, reverted, or snapped back to a centred fit-to-view scale. A lazily built
 * GestureDetector sees each event after the matrix work, and its double-tap handler sets a shared
 * flag that makes the next onTouch pass skip applying the matrix once.
 */
package view;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MulitPointTouchListener implements View.OnTouchListener {
	/**
	 * Built on the first touch because constructing it needs the view's Context.
	 */
	private GestureDetector mGestureDetector = null;
	/** current view's callback */
	public OnZoomImageClickCallBack zoomImageClickCallBack = null;
	/** current ImageView */
	AnimationImageView currentView = null;
	/** current image matrix */
	Matrix currentMatrix = new Matrix();
	/**
	 * Snapshot taken when a drag or pinch starts; moves recompute from it so offsets and scales do
	 * not pile up across events.
	 */
	Matrix savedMatrix = new Matrix();
	/** current take mode */
	int currentMode = GestureMode.NONE.ordinal();
	/** begin draging point */
	PointF startPoint = new PointF();
	/** zoom mid point */
	PointF midPoint = new PointF();
	/**
	 * Finger spacing when the second finger lands; the pinch ratio is the current spacing divided
	 * by this.
	 */
	float oldDist = 1f;
	/** double click flag */
	boolean doubleClick = false;

	public MulitPointTouchListener(OnZoomImageClickCallBack onZoomImageClickCallBack) {
		this.zoomImageClickCallBack = onZoomImageClickCallBack;
	}
	
	public MulitPointTouchListener() {
		
	}

	public void setZoomImageClickCallBack(
			OnZoomImageClickCallBack zoomImageClickCallBack) {
		this.zoomImageClickCallBack = zoomImageClickCallBack;
	}


	public boolean onTouch(View v, MotionEvent event) {

		if (null == mGestureDetector) {
			mGestureDetector = new GestureDetector(v.getContext(),
					new LearnGestureListener());
			mGestureDetector.setIsLongpressEnabled(true);
		}
		// Upper zoom limit as a multiple of the fit scale, checked when a pinch is released.
		float _Max_Factor = 8;
		// The cast means this listener only works when attached to AnimationImageView instances.
		this.currentView = (AnimationImageView) v;


		if (this.currentView != null) {
			// Without a drawable there is no image size to scale against, so the event is consumed
			// and ignored.
			if (this.currentView.getDrawable() == null) {
				return true;
			}
			
			// MATRIX scale type is required for setImageMatrix to take effect.
			this.currentView.setScaleType(ImageView.ScaleType.MATRIX);
			float _ViewWidth = this.currentView.getWidth();
			float _ViewHeight = this.currentView.getHeight();
			// current image
			float _ImageWidth = this.currentView.getDrawable().getBounds().width();
			float _ImageHeight = this.currentView.getDrawable().getBounds().height();

			// scale factors that fit the image into the view
			float _MinScaleXFactor = _ViewWidth / _ImageWidth;
			float _MinScaleYFactor = _ViewHeight / _ImageHeight;
			// Fit scale is the smaller ratio, e.g. a 1000x500 image in a 500x500 view gives 0.5
			// and 1.0, so 0.5.
			float _MinScaleFactor = _MinScaleXFactor < _MinScaleYFactor ? _MinScaleXFactor
					: _MinScaleYFactor;
			// Asks the grandparent not to intercept so it cannot take over the gesture; a drag at
			// the image edge lifts this again further down.
			this.currentView.getParent().getParent().requestDisallowInterceptTouchEvent(true);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 单点触摸按下动作
			case MotionEvent.ACTION_DOWN:
				// Starts from the view's live matrix so a new gesture continues from what is
				// currently shown.
				currentMatrix.set(this.currentView.getImageMatrix());
				savedMatrix.set(currentMatrix);
				startPoint.set(event.getX(), event.getY()); 
				currentMode = GestureMode.DRAG.ordinal();// view drag
				break;
			// multi-point touch begin
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = this.spacing(event); 
				// A spacing of 10 or less is treated as noise and does not enter zoom mode.
				if (oldDist > 10f) {
					savedMatrix.set(currentMatrix); 
					midPoint(midPoint, event); 
					currentMode = GestureMode.ZOOM.ordinal();// view zoom
				}
				break; 
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (!this.doubleClick) {
					if (currentMode == GestureMode.DRAG.ordinal()) // view drag
					{
						// On release the final translation is rebuilt from the saved matrix and
						// the start point.
						float dx = event.getX() - startPoint.x; // X translation
						float dy = event.getY() - startPoint.y; // Y translation
						currentMatrix.set(savedMatrix);
						currentMatrix.postTranslate(dx, dy);

						float[] values = new float[9];
						currentMatrix.getValues(values);
						// values[0] is the X scale and values[2]/values[5] the X/Y translation,
						// giving the displayed edges; height reuses values[0] as the scale.
						float _CurrentWidth = _ImageWidth * values[0];
						float _CurrentHeight = _ImageHeight * values[0];
						float _X = values[2];
						float _Y = values[5];
						float _XW = _X + _CurrentWidth;
						float _YH = _Y + _CurrentHeight;
						// A drag that opens a gap on one side while the opposite edge stays inside
						// the view is undone by restoring the saved matrix.
						if ((_X < 0 && _XW < _ViewWidth)
								|| (_X > 0 && _XW > _ViewWidth)
								|| (_Y < 0 && _YH < _ViewHeight)
								|| (_Y > 0 && _YH > _ViewHeight)) {
							currentMatrix.set(savedMatrix);
						}
					
					} else if (currentMode == GestureMode.ZOOM.ordinal()) {
						currentMatrix.set(savedMatrix);
						
						float newDist = this.spacing(event);
						float _Scale = newDist / oldDist;
						currentMatrix.postScale(_Scale, _Scale, midPoint.x,
								midPoint.y);
						float[] values = new float[9];
						currentMatrix.getValues(values);
						
						float _CurrentWidth = _ImageWidth * values[0];
						float _CurrentHeight = _ImageHeight * values[0];
						float _X = values[2];
						float _Y = values[5];
						float _XW = _X + _CurrentWidth;
						float _YH = _Y + _CurrentHeight;
 						// Same gap test plus a check against the fit scale; if either fails, the
 						// matrix is replaced with the fitted, centred one.
 						if ((_X < 0 && _XW < _ViewWidth)
								|| (_X > 0 && _XW > _ViewWidth)
								|| (_Y < 0 && _YH < _ViewHeight)
								|| (_Y > 0 && _YH > _ViewHeight)
								|| values[0] < _MinScaleFactor) {
							float _SettedX = 0;
							float _SettedY = 0;
							
							// A width-limited fit is centred vertically, e.g. view 500x500, image
							// 1000x500: factor 0.5, scaled height 250, so the Y offset is
							// (500-250)/2 = 125.
							if (_MinScaleXFactor < _MinScaleYFactor) {
								_SettedY = (_ViewHeight - _MinScaleXFactor
										* _ImageHeight) / 2;
							} else {
								_SettedX = (_ViewWidth - _MinScaleYFactor
										* _ImageWidth) / 2;
							}
							
							// values[4] is the Y scale, set equal to X so the image keeps its
							// aspect ratio.
							values[0] = values[4] = _MinScaleFactor;
							values[2] = _SettedX;
							values[5] = _SettedY;
							currentMatrix.setValues(values);
						}
						// Zooming past 8 times the fit scale reverts to the pre-pinch matrix.
						if (values[0] > _MinScaleFactor * _Max_Factor) {
							currentMatrix.set(savedMatrix);
						}
					}
				}
				// With the mode at NONE, later moves do nothing until a new down or pinch start.
				currentMode = GestureMode.NONE.ordinal();

				break;
			// Cancel restores the matrix saved at gesture start, discarding the in-progress move.
			case MotionEvent.ACTION_CANCEL:
				// set to origin matrix
				currentMatrix.set(this.savedMatrix);
				break;
			case MotionEvent.ACTION_MOVE:
				if (currentMode == GestureMode.DRAG.ordinal()) // view drag
				{
					this.currentMatrix.set(savedMatrix);
					float dx = event.getX() - startPoint.x; // X translation
					float dy = event.getY() - startPoint.y; // Y translation
					currentMatrix.postTranslate(dx, dy);
					
					float[] values = new float[9];
					currentMatrix.getValues(values);
					float _CurrentWidth = _ImageWidth * values[0];
					float _CurrentHeight = _ImageHeight * values[0];
					float _X = values[2];
					float _XW = _X + _CurrentWidth;
					float _Y = values[5];
					float _YH = _Y + _CurrentHeight;
					
					if((_X > 0) || _XW < _ViewWidth){ // image edge reached: let the parent take the move events again
						this.currentView.getParent().getParent().requestDisallowInterceptTouchEvent(false);
					}

				} else if (currentMode == GestureMode.ZOOM.ordinal()) {
					float newDist = spacing(event);
					// Moves with the fingers 10 px apart or less are skipped, avoiding extreme
					// shrink ratios.
					if (newDist > 10f) {
						currentMatrix.set(savedMatrix);
						float _Scale = newDist / oldDist;
						currentMatrix.postScale(_Scale, _Scale, midPoint.x,
								midPoint.y);
					}
				}
				break;
			}
			//double click handler
			if (this.doubleClick) {
				// A double tap flagged on an earlier event suppresses this single matrix update,
				// and the flag is then cleared.
				this.doubleClick = false;
			} else {
				this.currentView.setImageMatrix(currentMatrix);
			}

			// The detector runs after the matrix work, so a double tap it reports affects the
			// following event, not this one.
			this.mGestureDetector.onTouchEvent(event);
		}

		return true;
	}

	/**
	 * calculate spacing
	 * 
	 * @param event
	 * @return
	 */
	private float spacing(MotionEvent event) {
		// Needs at least two pointers; e.g. points (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
 
	/**
	 * calculate the mid point
	 * 
	 * @param point
	 * @param event
	 */
	private void midPoint(PointF point, MotionEvent event) {
		// Average of the first two pointers; the pinch scales about this point.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * define gesture mode to drag or zoom in、out
	 * 
	 * 
	 */
	enum GestureMode {
		NONE,  
		DRAG, 
		ZOOM, 
	};

	// gesture listener
	class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			// The position goes to the callback before the flag that pauses the next matrix update
			// is set.
			PointF _ClickPosition = new PointF(ev.getX(0), ev.getY(0));
			if (MulitPointTouchListener.this.zoomImageClickCallBack != null) {
				MulitPointTouchListener.this.zoomImageClickCallBack
						.OnDoubleClickResponse(_ClickPosition);
			}
			MulitPointTouchListener.this.doubleClick = true;
			return true;
		}

		@Override
		public void onLongPress(MotionEvent ev) {
			PointF _ClickPosition = new PointF(ev.getX(0), ev.getY(0));
			if (MulitPointTouchListener.this.zoomImageClickCallBack != null) {
			}

		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev) {
			// GestureDetector calls this only once it has ruled out a double tap.
			PointF _ClickPosition = new PointF(ev.getX(0), ev.getY(0));
			if (MulitPointTouchListener.this.zoomImageClickCallBack != null) {
				MulitPointTouchListener.this.zoomImageClickCallBack
						.OnSingleTapConfirmed(_ClickPosition);
			}
			return true;
		}

	}
}

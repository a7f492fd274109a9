/*
 * Extends AnimationImageView yet redeclares each of its fields and overrides each of its methods
 * with matching bodies, so all animation state read and written here lives in this class's own
 * fields. A call to EnableAnimation starts a linear blend of scale and translation that onDraw
 * advances frame by frame, painting the drawable with only those two components until the end
 * time, when the target matrix is installed.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Same animation behaviour as AnimationImageView, paired with MulitPointTouchListener.
 */
public class AnimationImageViewEx extends AnimationImageView    {

	MulitPointTouchListener mulitPointTouchListener = null;
	private boolean enableAnimation = false;
	private Matrix oldMatrix;
	private Matrix currentMatrix;
	private Matrix newMatrix;
	private float float_epsilon = 0.001f;
	
	private long   animationStartTime ;
	private long   animationEndTime ;
	private int    animationTime;
	
	public AnimationImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The superclass constructor has already installed a listener; setting this one replaces
		// it, since a view holds a single touch listener, so setClickCallBack below reaches the
		// active one.
		mulitPointTouchListener = new MulitPointTouchListener();
		setOnTouchListener(mulitPointTouchListener);
	}
	
	public void setClickCallBack(OnZoomImageClickCallBack zoomImageClickCallBack){
		if(mulitPointTouchListener != null){
			mulitPointTouchListener.setZoomImageClickCallBack(zoomImageClickCallBack);
		}
	}
	
	/**
	 * The clock is reset from the animation time base, so each call restarts the transition from
	 * oldmatrix even while one is still running.
	 */
	public void EnableAnimation(Matrix oldmatrix, Matrix newmatrix,int animationtime){
		oldMatrix =oldmatrix;
		newMatrix=newmatrix;
		enableAnimation = true;
		animationStartTime = AnimationUtils.currentAnimationTimeMillis();
		animationEndTime = animationStartTime+animationtime;
		animationTime = animationtime;
		invalidate();		
	}
	
	/**
	 * Leaves the matrix at its last blended values and requests no redraw.
	 */
	public void DisableAnimation(){
		enableAnimation = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {	
		Drawable drawable = this.getDrawable();
		if(drawable != null){
			Rect bounds = drawable.getBounds();
			int w = bounds.right - bounds.left;
			int h = bounds.bottom - bounds.top;
	
			// Zero-width or zero-height bounds skip drawing entirely.
			if (w == 0 || h == 0) 
			{
			}
			else 
			{
				currentMatrix = getImageMatrix();
				float[] values = new float[]{1.0f,0,0,
						                     0,1.0f,0,
						                     0,0,1};					
				currentMatrix.getValues(values);
				if(enableAnimation){
					float[] oldvalues = new float[]{1.0f,0,0,
						                            0,1.0f,0,
						                            0,0,1};	

					oldMatrix.getValues(oldvalues);
					float[] newvalues = new float[]{1.0f,0,0,
						                            0,1.0f,0,
						                            0,0,1};	
					
					newMatrix.getValues(newvalues);
					long time = AnimationUtils.currentAnimationTimeMillis();
					// The ratio runs from 0 at the start toward 1; e.g. a translation x going from
					// 0 to 100 over 200 ms reads 25 after 50 ms.
					if(time < animationEndTime){
						int deltaTime = (int)( time - animationStartTime );
						float scaleratio = (float)deltaTime/animationTime; 
						values[Matrix.MSCALE_X] = oldvalues[Matrix.MSCALE_X]+(newvalues[Matrix.MSCALE_X]-oldvalues[Matrix.MSCALE_X])*scaleratio;
						
						values[Matrix.MTRANS_X] = oldvalues[Matrix.MTRANS_X]+(newvalues[Matrix.MTRANS_X]-oldvalues[Matrix.MTRANS_X])*scaleratio;					
						
						values[Matrix.MSCALE_Y] = oldvalues[Matrix.MSCALE_Y]+(newvalues[Matrix.MSCALE_Y]-oldvalues[Matrix.MSCALE_Y])*scaleratio;
						
						values[Matrix.MTRANS_Y] = oldvalues[Matrix.MTRANS_Y]+(newvalues[Matrix.MTRANS_Y]-oldvalues[Matrix.MTRANS_Y])*scaleratio;	
						currentMatrix.setValues(values);
						invalidate();
					}
					else{
						// Once the end time is reached, newMatrix itself becomes the image matrix
						// and the flag clears, so no further frame is scheduled.
						currentMatrix = newMatrix;
						enableAnimation = false;
					}
						
					setImageMatrix(currentMatrix);
					currentMatrix.getValues(values);	
					
				}
				// Saving and restoring the canvas confines the translate and scale to this
				// drawable.
				int saveCount = canvas.save();
				canvas.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
				canvas.scale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
				drawable.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		}
	}

}

/*
 * An image view that installs its own touch listener and can animate its image matrix:
 * EnableAnimation records a start matrix, an end matrix and a duration, and each onDraw blends
 * scale and translation linearly between them, invalidating to schedule the next frame until the
 * duration has passed. onDraw paints the drawable itself using only the matrix's translation and
 * scale, so any rotation or skew in the matrix is not drawn.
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

public class AnimationImageView extends ImageView    {

	MulitPointTouchListener mulitPointTouchListener = null;
	private boolean enableAnimation = false;
	private Matrix oldMatrix;
	private Matrix currentMatrix;
	private Matrix newMatrix;
	private float float_epsilon = 0.001f;
	
	private long   animationStartTime ;
	private long   animationEndTime ;
	private int    animationTime;
	
	public AnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mulitPointTouchListener = new MulitPointTouchListener();
		setOnTouchListener(mulitPointTouchListener);
	}
	
	public void setClickCallBack(OnZoomImageClickCallBack zoomImageClickCallBack){
		if(mulitPointTouchListener != null){
			mulitPointTouchListener.setZoomImageClickCallBack(zoomImageClickCallBack);
		}
	}
	
	/**
	 * Both matrices are read on every frame until the end time, so changes made to them
	 * mid-animation show in later frames; a duration of 0 makes the first draw jump straight to
	 * newmatrix without dividing by it.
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
	 * Stops the blend where it is, without a redraw; the image matrix keeps the values of the last
	 * frame.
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
	
			// A drawable with empty bounds draws nothing.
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
					// Example: old scale 1, new scale 2, duration 300 ms; 150 ms after the start
					// the ratio is 0.5 and the drawn scale is 1.5.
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
						// On the final frame the new matrix is installed as-is and no invalidate
						// is requested, which ends the frame loop.
						currentMatrix = newMatrix;
						enableAnimation = false;
					}
						
					setImageMatrix(currentMatrix);
					// Reread so the canvas below uses the matrix just installed, the snapped final
					// one included.
					currentMatrix.getValues(values);	
					
				}
				int saveCount = canvas.save();
				canvas.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
				canvas.scale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
				drawable.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		}
	}

}

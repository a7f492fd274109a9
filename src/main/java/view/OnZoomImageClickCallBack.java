/*
 * Callbacks for double-tap, long-press and confirmed single-tap positions on a zoomable image.
 */
package view;

import android.graphics.PointF;

public interface OnZoomImageClickCallBack {

	public void OnDoubleClickResponse(PointF clickPosition);

	public void OnLongClickResponse(PointF clickPosition);
	
	public void OnSingleTapConfirmed(PointF clickPosition);
}

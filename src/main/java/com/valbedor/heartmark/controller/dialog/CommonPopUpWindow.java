package com.valbedor.heartmark.controller.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.example.heartmark.R;
import com.valbedor.heartmark.business.DataHandler;

/**
 * The app's popups: one built from a layout and shown over an activity as soon as it is built, and
 * the delete menu of a long press.
 */
public class CommonPopUpWindow {

	/** The code the long-press menu answers when delete is chosen. */
	public static final int CODE_DELETE = 3;

	private View popView;
	private PopupWindow popupWindow;

	public CommonPopUpWindow(Activity activity, int layoutId) {
		popView = View.inflate(activity, layoutId, null);
		// Passing true makes the popup focusable, so it takes key events and the back key
		// dismisses it.
		popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Shown from the constructor, centred over the activity's decor view. Clicks are
		// registered afterwards, on a popup that is already visible.
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public View getPopView() {
		return popView;
	}

	public void registerClick(int viewId, View.OnClickListener listener) {
		// viewId must exist in the popup's layout. findViewById returns null otherwise and this
		// throws.
		popView.findViewById(viewId).setOnClickListener(listener);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * Shows a delete menu under the pressed row; choosing delete answers CODE_DELETE.
	 */
	public static void setLongclickDeletePopView(Activity activity, View anchor,
			final DataHandler<Object> dataHandler) {
		View view = View.inflate(activity, R.layout.popwindow_longclick_delete, null);
		final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the handler runs, so the menu is already gone when the handler
				// reacts.
				popupWindow.dismiss();
				// Answers code CODE_DELETE with reason "delete" and no data.
				dataHandler.onData(CODE_DELETE, "delete", null);
			}
		});
		popupWindow.showAsDropDown(anchor);
	}
}

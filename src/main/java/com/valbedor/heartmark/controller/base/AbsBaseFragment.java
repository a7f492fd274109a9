package com.valbedor.heartmark.controller.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.valbedor.heartmark.business.uiflow.UIComDesc;
import com.valbedor.heartmark.business.uiflow.UIFlowManager;

/**
 * Base of the app's screens: goes to other screens by action name through UIFlowManager and takes
 * the bundle that a screen hands back when it closes.
 */
public abstract class AbsBaseFragment extends Fragment {

	/**
	 * Values of backReturnCode. The code is OK after setBackArguments and NONE after
	 * resetBackReturnCode.
	 */
	public static final int BACK_RETURN_NONE = 0;
	public static final int BACK_RETURN_OK = 1;

	private Bundle backArguments;
	private String backFrom;
	private int backReturnCode = BACK_RETURN_NONE;

	/**
	 * Goes to the target of the named action: an activity target is started for a result, a
	 * fragment target replaces this one or opens in CommonActivity, as the flow config says.
	 */
	public void performGoAction(String goActionName, Bundle param) {
		UIFlowManager flowManager = UIFlowManager.getInstance();
		FragmentActivity activity = getActivity();
		// getTargetUI is asked only when the action exists. An unknown action falls through to
		// performGoFragmentAction.
		UIComDesc target = flowManager.getGoAction(this, goActionName) == null ? null
				: flowManager.getTargetUI(this, goActionName);
		if (target != null && target.getType() == UIComDesc.UIComType_Activity) {
			flowManager.performGoActivityAction(activity, this, goActionName, param, 0, null);
		} else {
			flowManager.performGoFragmentAction(activity, this, goActionName, param, 0);
		}
	}

	/**
	 * Closes this screen and hands param to the screen returned to; when this screen is the root of
	 * its activity, param becomes the activity's result.
	 */
	public void performBack(Bundle param) {
		FragmentActivity activity = getActivity();
		// A null param leaves the activity result untouched. The result is set before
		// popBackStack, so it is already in place if popping closes the activity.
		if (param != null && activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
			activity.setResult(Activity.RESULT_OK, new Intent().putExtras(param));
		}
		UIFlowManager.getInstance().popBackStack(activity, this, param);
	}

	/**
	 * The activity hands key events to the fragment first; true means the fragment handled it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Called on the screen returned to. The code stays OK until resetBackReturnCode, so a screen
	 * that does not reset it sees the same arguments again on its next check.
	 */
	public void setBackArguments(Bundle param, String fromFragmentName) {
		backArguments = param;
		backFrom = fromFragmentName;
		backReturnCode = BACK_RETURN_OK;
	}

	public Bundle getBackArguments() {
		return backArguments;
	}

	public int getBackReturnCode() {
		return backReturnCode;
	}

	public void resetBackReturnCode() {
		backReturnCode = BACK_RETURN_NONE;
	}
}

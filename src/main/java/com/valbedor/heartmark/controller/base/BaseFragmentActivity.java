package com.valbedor.heartmark.controller.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.example.heartmark.R;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.CommonActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the app's activities: a logger, and the activity in front kept in AppContext so that
 * managers can show popups on it.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * getClass() names the logger after the concrete activity, not this base class.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this instanceof CommonActivity) {
			AppContext.getAppContext().setCommonActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set in onResume, not onCreate, so the field follows whichever activity comes to the
		// front, including on return.
		AppContext.getAppContext().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppContext appContext = AppContext.getAppContext();
		// Cleared only when it is still this activity. Another activity may already have resumed
		// and registered itself, and it must stay.
		if (appContext.getCurrentActivity() == this) {
			appContext.setCurrentActivity(null);
		}
		if (appContext.getCommonActivity() == this) {
			appContext.setCommonActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * The fragment shown in the common holder, or null when there is none.
	 */
	public AbsBaseFragment getCurrentFragment() {
		// The cast throws if the holder contains a fragment that does not extend AbsBaseFragment.
		return (AbsBaseFragment) getSupportFragmentManager().findFragmentById(R.id.layout_common_holder);
	}
}

/*
 * Hosts one fragment chosen at launch time. onCreate reads a fragment class name and an argument
 * bundle from the launching intent's extras, creates that fragment by reflection and puts it in
 * the holder layout with a right-in/right-out transition. Key presses go to the current fragment
 * first, and the activity handles only the ones it leaves unhandled.
 */
package com.valbedor.heartmark.business;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.example.heartmark.R;
import com.valbedor.heartmark.business.uiflow.UITransition;
import com.valbedor.heartmark.controller.base.AbsBaseFragment;
import com.valbedor.heartmark.controller.base.BaseFragmentActivity;

public class CommonActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_common);

			Intent intent = getIntent();
			Bundle bundleParam = intent.getExtras();

			String fragmentClsName = bundleParam
					.getString("__param_target_fragment");
			Bundle bundle = bundleParam.getBundle("__param_bundle_param");
			// The named class must extend AbsBaseFragment and have a public no-argument
			// constructor. Missing extras, an unknown class or a failed cast all throw, and the
			// catch below only logs, so the screen stays without a fragment.
			AbsBaseFragment targetFragment = (AbsBaseFragment) Class
					.forName(fragmentClsName).newInstance();
			targetFragment.setArguments(bundle);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			UITransition.setFragTransRightInRightOut(transaction);
			transaction.replace(R.id.layout_common_holder, targetFragment).commit();

		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AbsBaseFragment fragment = getCurrentFragment();
		boolean isHandled = false;
		if (fragment != null) {
			isHandled = fragment.onKeyDown(keyCode, event);
		}
		if (!isHandled) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// When no fragment back stack entries remain, back finishes the activity and
				// applies the right-out exit transition. Otherwise the superclass pops or handles
				// it.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					finish();
					isHandled = true;
					UITransition.setActivityFinishRightOut(this);
				} else {
					isHandled = super.onKeyDown(keyCode, event);
				}
			} else {
				isHandled = super.onKeyDown(keyCode, event);
			}
		}
		return isHandled;
	}
}

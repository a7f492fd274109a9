/*
 * Holds the slide animations: a starting screen enters from the right and pushes the old one left,
 * and finishing reverses that.
 */
package com.valbedor.heartmark.business.uiflow;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.example.heartmark.R;

public class UITransition {
	static public void setActivityStartRightIn(FragmentActivity activity){
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	static public void setActivityFinishRightOut(FragmentActivity activity){
		activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}
	
	/**
	 * The order is enter, exit, pop enter, pop exit, so popping the back stack plays the reverse
	 * slide.
	 */
	static public void setFragTransRightInRightOut(FragmentTransaction transaction){
		transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
				R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}
}

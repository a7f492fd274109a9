/*
 * Tests CommonActivity as a fragment host and UIFlowManager's navigation, using Robolectric
 * activities. An Intent with a fragment class name and a parameter Bundle under two fixed extra
 * keys makes CommonActivity show that fragment, with the Bundle as its arguments. The
 * UIFlowManager singleton maps action names either to a plain activity or to a CommonActivity
 * screen. Its pop methods move within a CommonActivity's back stack or finish the activity.
 * Helpers start the activity, press back and push the embellish screen, idling the main looper
 * after each step so posted fragment transactions have run before anything is asserted.
 */
package com.valbedor.heartmark.business.uiflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.heartmark.R;
import com.valbedor.heartmark.ServiceRule;
import com.valbedor.heartmark.activity.XdoctorActivity;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.CommonActivity;
import com.valbedor.heartmark.business.LoginManager;
import com.valbedor.heartmark.business.PatientManager;
import com.valbedor.heartmark.controller.album.EmbellishFragment;
import com.valbedor.heartmark.controller.album.PhotoPreviewFragment;
import com.valbedor.heartmark.controller.base.AbsBaseFragment;
import com.valbedor.heartmark.controller.chat.ChattingActivity;
import com.valbedor.heartmark.controller.doctor.DoctorListFragment;
import com.valbedor.heartmark.controller.notice.NoticeListFragment;

import common.db.alummage.ImageItem;

import java.util.ArrayList;
import java.util.Arrays;

import model.ChatSession;
import model.Doctor;
import model.LoginInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CommonActivity as a fragment host, navigation by action name, going back. */
@RunWith(RobolectricTestRunner.class)
public class UIFlowManagerTest {

	@Rule
	public ServiceRule service = new ServiceRule();

	/**
	 * setup() runs create, start and resume, so the named fragment is attached and readable
	 * through getCurrentFragment when this returns.
	 */
	private static CommonActivity startCommon(Class<?> fragment, Bundle param) {
		Intent intent = new Intent(AppContext.getAppContext(), CommonActivity.class);
		intent.putExtra("__param_target_fragment", fragment.getName());
		intent.putExtra("__param_bundle_param", param);
		return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
	}

	/**
	 * The result is only what onKeyDown reported, but the up event is still sent so the activity
	 * sees a full press; idling afterwards lets a posted pop or finish take effect before the
	 * caller checks.
	 */
	private static boolean back(CommonActivity activity) {
		boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** The preview with one selected image. */
	private static CommonActivity startPreview() {
		// The path need not exist, because the tests using this helper only navigate and never
		// wait for the image to load.
		ImageItem item = new ImageItem();
		item.imagePath = "/nonexistent.png";
		item.isSelected = true;
		Bundle param = new Bundle();
		// The same item is in both lists and the limit is 3, so one slot is taken and the next
		// button has a selection to pass on.
		param.putSerializable("all_images", new ArrayList<ImageItem>(Arrays.asList(item)));
		param.putSerializable("Selected_Image_List", new ArrayList<ImageItem>(Arrays.asList(item)));
		param.putInt("max_allow_select_Number", 3);
		return startCommon(PhotoPreviewFragment.class, param);
	}

	/** The preview's next button: the embellish screen on the back stack. */
	private static void next(CommonActivity activity) {
		// item_bottom is the next button; a single back-stack entry shows the embellish screen was
		// pushed on top of the preview, not put in its place.
		activity.findViewById(R.id.item_bottom).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(activity.getCurrentFragment() instanceof EmbellishFragment);
	}

	@Test
	public void commonActivityShowsTheNamedFragmentAndBackFinishesIt() {
		Bundle param = new Bundle();
		param.putString("from", "test");
		// The "from" value is checked below to arrive unchanged in the fragment's arguments.
		CommonActivity activity = startCommon(NoticeListFragment.class, param);
		AbsBaseFragment fragment = activity.getCurrentFragment();
		assertTrue(fragment instanceof NoticeListFragment);
		assertEquals("test", fragment.getArguments().getString("from"));
		// With an empty back stack, back is consumed by finishing the activity, so onKeyDown
		// returns true and isFinishing becomes set.
		assertTrue(back(activity));
		assertTrue(activity.isFinishing());

		// a class that is no screen leaves the holder empty
		assertNull(startCommon(String.class, param).getCurrentFragment());
	}

	@Test
	public void actionsOpenActivitiesAndCommonScreensFromTheConfig() throws Exception {
		// The saved login and the stored doctor with status 1 are the data the doctor list shows
		// later. The empty ListInfo reply is queued first, so any request made while
		// XdoctorActivity starts gets an empty list.
		LoginInfo login = new LoginInfo();
		login.setUserid("501");
		LoginManager.save(login);
		Doctor doctor = new Doctor();
		doctor.setDoctorId("9");
		doctor.setDoctorName("王医生");
		doctor.setStatus(1);
		PatientManager.getInstance().saveDoctor2DB(doctor);
		service.enqueue("{\"Result\":{\"Status\":\"200\",\"ListInfo\":[]}}");
		XdoctorActivity activity = Robolectric.buildActivity(XdoctorActivity.class).setup().get();
		UIFlowManager flow = UIFlowManager.getInstance();

		ChatSession session = new ChatSession();
		session.setPeerName("李四");
		session.setLastMsgContent("你好");
		Bundle bundle = new Bundle();
		bundle.putSerializable("chat_session", session);
		// gotoChatting resolves to a plain activity: the Bundle travels as the Intent's extras,
		// and the chat screen fills its peer-name and last-message views from the session.
		flow.performGoActivityAction(activity, "gotoChatting", bundle);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		ChattingActivity chatting = Robolectric.buildActivity(ChattingActivity.class, chat).setup().get();
		assertEquals("李四", ((TextView) chatting.findViewById(R.id.txt_peer_name)).getText().toString());
		assertEquals("你好", ((TextView) chatting.findViewById(R.id.txt_last_msg)).getText().toString());

		// gotoDoctorList resolves to a fragment instead. The Intent targets CommonActivity with
		// the fragment name under the same extra startCommon uses, and null params are accepted.
		flow.performGoActivityAction(activity, "gotoDoctorList", null);
		Intent common = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommonActivity.class.getName(), common.getComponent().getClassName());
		assertEquals(DoctorListFragment.class.getName(), common.getStringExtra("__param_target_fragment"));
		CommonActivity list = Robolectric.buildActivity(CommonActivity.class, common).setup().get();
		ListView doctors = (ListView) list.findViewById(R.id.list);
		// There is one row, from the doctor saved above, and the adapter item is that doctor's
		// name string.
		assertEquals(1, doctors.getAdapter().getCount());
		assertEquals("王医生", doctors.getAdapter().getItem(0));

		// an action the config does not name starts nothing
		flow.performGoActivityAction(activity, "gotoNowhere", null);
		// getNextStartedActivity consumes each Intent it returns, so null here means the unknown
		// action started nothing beyond the two already taken.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void popBackStackPopToRootAndMainRoot() {
		CommonActivity activity = startPreview();
		AbsBaseFragment preview = activity.getCurrentFragment();
		UIFlowManager flow = UIFlowManager.getInstance();
		next(activity);
		// Back arguments are set on the preview before the pop; the check after it shows the
		// return code stays BACK_RETURN_NONE.
		preview.setBackArguments(new Bundle(), "earlier");
		flow.popBackStack(activity, activity.getCurrentFragment());
		// popBackStack only posts the transaction, so the looper must run before the current
		// fragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(preview, activity.getCurrentFragment());
		assertEquals(AbsBaseFragment.BACK_RETURN_NONE, preview.getBackReturnCode());

		next(activity);
		// From one level deep, popToRoot returns the same preview instance and keeps the activity
		// open; popToMainRoot below finishes it instead.
		flow.popToRoot(activity, activity.getCurrentFragment());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(preview, activity.getCurrentFragment());
		assertFalse(activity.isFinishing());

		flow.popToMainRoot(activity, preview);
		assertTrue(activity.isFinishing());
		// outside CommonActivity there is no main root to go to
		ChattingActivity other = Robolectric.buildActivity(ChattingActivity.class).setup().get();
		flow.popToMainRoot(other, preview);
		assertFalse(other.isFinishing());
		// nor a back stack: back there does nothing
		flow.popBackStack(other, preview);
		assertFalse(other.isFinishing());
	}
}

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

/** Jobs 2, 3 and 4: CommonActivity as a fragment host, navigation by action name, going back. */
@RunWith(RobolectricTestRunner.class)
public class UIFlowManagerTest {

	@Rule
	public ServiceRule service = new ServiceRule();

	private static CommonActivity startCommon(Class<?> fragment, Bundle param) {
		Intent intent = new Intent(AppContext.getAppContext(), CommonActivity.class);
		intent.putExtra("__param_target_fragment", fragment.getName());
		intent.putExtra("__param_bundle_param", param);
		return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
	}

	private static boolean back(CommonActivity activity) {
		boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** The preview with one selected image, then its next button: the embellish screen on the back stack. */
	private static CommonActivity previewThenEmbellish() {
		ImageItem item = new ImageItem();
		item.imagePath = "/nonexistent.png";
		item.isSelected = true;
		Bundle param = new Bundle();
		param.putSerializable("all_images", new ArrayList<ImageItem>(Arrays.asList(item)));
		param.putSerializable("Selected_Image_List", new ArrayList<ImageItem>(Arrays.asList(item)));
		param.putInt("max_allow_select_Number", 3);
		CommonActivity activity = startCommon(PhotoPreviewFragment.class, param);
		activity.findViewById(R.id.item_bottom).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void commonActivityShowsTheNamedFragmentAndBackFinishesIt() {
		Bundle param = new Bundle();
		param.putString("from", "test");
		CommonActivity activity = startCommon(NoticeListFragment.class, param);
		AbsBaseFragment fragment = activity.getCurrentFragment();
		assertTrue(fragment instanceof NoticeListFragment);
		assertEquals("test", fragment.getArguments().getString("from"));
		assertTrue(back(activity));
		assertTrue(activity.isFinishing());

		// a class that is no screen leaves the holder empty
		assertNull(startCommon(String.class, param).getCurrentFragment());
	}

	@Test
	public void actionsOpenActivitiesAndCommonScreensFromTheConfig() throws Exception {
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
		flow.performGoActivityAction(activity, "gotoChatting", bundle);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		ChattingActivity chatting = Robolectric.buildActivity(ChattingActivity.class, chat).setup().get();
		assertEquals("李四", ((TextView) chatting.findViewById(R.id.txt_peer_name)).getText().toString());
		assertEquals("你好", ((TextView) chatting.findViewById(R.id.txt_last_msg)).getText().toString());

		flow.performGoActivityAction(activity, "gotoDoctorList", null);
		Intent common = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommonActivity.class.getName(), common.getComponent().getClassName());
		assertEquals(DoctorListFragment.class.getName(), common.getStringExtra("__param_target_fragment"));
		CommonActivity list = Robolectric.buildActivity(CommonActivity.class, common).setup().get();
		ListView doctors = (ListView) list.findViewById(R.id.list);
		assertEquals(1, doctors.getAdapter().getCount());
		assertEquals("王医生", doctors.getAdapter().getItem(0));

		// an action the config does not name starts nothing
		flow.performGoActivityAction(activity, "gotoNowhere", null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void fragmentActionGoesOnTheBackStackAndBackHandsTheBundleOn() {
		CommonActivity activity = previewThenEmbellish();
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		AbsBaseFragment embellish = activity.getCurrentFragment();
		assertTrue(embellish instanceof EmbellishFragment);
		assertEquals(1, ((ArrayList<?>) embellish.getArguments().getSerializable("Selected_Image_List")).size());

		Bundle result = new Bundle();
		result.putString("done", "yes");
		UIFlowManager.getInstance().popBackStack(activity, embellish, result);
		shadowOf(Looper.getMainLooper()).idle();
		AbsBaseFragment preview = activity.getCurrentFragment();
		assertTrue(preview instanceof PhotoPreviewFragment);
		assertEquals("yes", preview.getBackArguments().getString("done"));
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		// with an empty stack, going back closes CommonActivity
		UIFlowManager.getInstance().popBackStack(activity, preview);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void popToRootAndMainRoot() {
		CommonActivity activity = previewThenEmbellish();
		AbsBaseFragment preview = (AbsBaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_common_holder);
		UIFlowManager.getInstance().popToRoot(activity, activity.getCurrentFragment());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getCurrentFragment() instanceof PhotoPreviewFragment);
		assertFalse(activity.isFinishing());
		assertSame(AbsBaseFragment.BACK_RETURN_NONE, activity.getCurrentFragment().getBackReturnCode());

		UIFlowManager.getInstance().popToMainRoot(activity, preview);
		assertTrue(activity.isFinishing());
		// outside CommonActivity there is no main root to go to
		XdoctorActivity other = Robolectric.buildActivity(XdoctorActivity.class).setup().get();
		UIFlowManager.getInstance().popToMainRoot(other, preview);
		assertFalse(other.isFinishing());
	}
}

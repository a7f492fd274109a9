/*
 * Drives the home activity under Robolectric against a mock service that answers the newest-notice
 * request sent on start. Before each test, a login for user 1001 is saved and a home-tips handler
 * is registered that records each message's what code. Tests seed chat sessions in the local
 * store, start the activity, and push messages through the app's chat-session and notice handlers.
 * They then check the session list, the notice header and badge, the activities started, and the
 * requests the service received.
 */
package com.valbedor.heartmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.heartmark.R;
import com.valbedor.heartmark.ServiceRule;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.CommonActivity;
import com.valbedor.heartmark.business.LoginManager;
import com.valbedor.heartmark.business.chatcore.ChatDAO;
import com.valbedor.heartmark.business.chatcore.ChatManager;
import com.valbedor.heartmark.controller.chat.ChattingActivity;
import com.valbedor.heartmark.controller.doctor.DoctorListFragment;
import com.valbedor.heartmark.controller.notice.NoticeListFragment;
import com.valbedor.heartmark.db.DbQueryRunner;

import common.db.Constants;

import java.util.ArrayList;
import java.util.List;

import model.ChatSession;
import model.LoginInfo;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XdoctorActivityTest {
	/**
	 * An empty notice list with status 200: the header keeps no notice and the badge stays hidden.
	 */
	private static final String NO_NOTICE = "{\"Result\":{\"Status\":\"200\",\"ListInfo\":[]}}";

	@Rule
	public ServiceRule service = new ServiceRule();

	/** what the home-tips handler got: 0 = unread, 1 = none */
	private final List<Integer> tips = new ArrayList<Integer>();

	@Before
	public void login() {
		LoginInfo info = new LoginInfo();
		info.setUserid("1001");
		info.setUserId(1001);
		info.setLogintoken("token");
		LoginManager.save(info);
		// Bound to the main looper, so codes are recorded only when a test idles that looper, and
		// they are kept in arrival order.
		AppContext.getAppContext().setNewTipsHomeHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				tips.add(msg.what);
			}
		});
	}

	private static ChatSession session(long peerId, String name, String time, int unread) {
		// Loads the stored session between user 1001 and the given peer, fills in name, last
		// message, time and unread count, and writes it back so the activity finds it when it
		// loads sessions.
		ChatSession s = ChatDAO.getInstance().getChatSession(1001, peerId);
		s.setPeerName(name);
		s.setLastMsgContent("hi " + name);
		s.setLastMsgTime(time);
		s.setNewMsgCount(unread);
		ChatDAO.getInstance().updateChatSession(s);
		return s;
	}

	private ActivityController<XdoctorActivity> start(String noticeAnswer) {
		service.enqueue(noticeAnswer);
		// Runs create through resume, then idles so queued main-thread work runs; the notice
		// answer itself may still be on its way.
		ActivityController<XdoctorActivity> c = Robolectric.buildActivity(XdoctorActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static void send(Handler h, int what, Bundle data) {
		Message msg = h.obtainMessage(what);
		msg.setData(data);
		h.sendMessage(msg);
		// Idling after the send means the handler has already run when send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bundle withSession(ChatSession s) {
		Bundle b = new Bundle();
		b.putSerializable("chat_session", s);
		return b;
	}

	@Test
	public void opensWithTitleHeaderAndSessionList() {
		XdoctorActivity a = start(NO_NOTICE).get();
		assertEquals("主治医生", ((TextView) a.findViewById(R.id.docinfo_textview_title)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.lstView_chat_session);
		// The one header is the assistant row, so with no stored sessions the count of 1 is that
		// header alone.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("医生小助手", ((TextView) list.findViewById(R.id.txt_content)).getText().toString());
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, list.findViewById(R.id.headview_tips).getVisibility());
	}

	@Test
	public void sessionsOnResumeTapOpensChatLongPressDeletes() throws Exception {
		// This session is stored before start and loaded at creation; the second is stored after
		// start and appears only because pause and resume reload the list.
		session(7, "王医生", "2026-12-01 08:00:00", 0);
		ActivityController<XdoctorActivity> c = start(NO_NOTICE);
		session(8, "李医生", "2026-12-02 09:00:00", 0);
		c.pause().resume();
		XdoctorActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.lstView_chat_session);
		// One header plus two sessions; position 1 is the later-timed session, as the tap below
		// confirms.
		assertEquals(3, list.getCount());

		// Tapping position 1 starts the chat screen with that session in the chat_session extra.
		list.performItemClick(null, 1, 0);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("李医生", ((ChatSession) chat.getSerializableExtra("chat_session")).getPeerName());

		// the long press is set only by the reload of message 606
		assertNull(list.getOnItemLongClickListener());
		// Message 606 on the notice handler reloads the sessions and installs the long-press
		// listener.
		send(AppContext.getAppContext().getNewNoticeHandler(), 606, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt takes an index among the rows on screen, so the first visible position is
		// subtracted to reach list position 1.
		View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		// The long press opens a popup with a delete button; pressing it removes the session at
		// position 1 from both the list and the store, leaving only the earlier session (peer 7).
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		shadowOf(AppContext.getAppContext()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_delete).performClick();
		assertEquals(2, list.getCount());
		assertEquals("王医生", ((ChatSession) list.getItemAtPosition(1)).getPeerName());
		List<ChatSession> stored = ChatManager.getInstance().getChatSessions();
		assertEquals(1, stored.size());
		assertEquals(7, stored.get(0).getPeerId());
	}

	@Test
	public void headerShowsNewestNoticeAndOpensNoticeList() throws Exception {
		ActivityController<XdoctorActivity> c = start("{\"Result\":{\"Status\":\"200\",\"ListInfo\":[{\"NoticeID\":1,\"DoctorID\":7,"
				+ "\"DoctorName\":\"王医生\",\"Content\":\"明天上午门诊\",\"RecordCreateTime\":\"2026-12-01 08:30:00\"}]}}");
		XdoctorActivity a = c.get();
		// The first request taken is the notice request sent on start; its line must name the v3
		// path, and its ht form field must carry the saved user id.
		RecordedRequest request = service.takeRequest();
		assertTrue(request.getRequestLine().contains("/v3/doctor/getMyDoctorNewNoticeList "));
		assertEquals("1001", ServiceRule.v3Body(request).getString("UserID"));
		final TextView content = (TextView) a.findViewById(R.id.content);
		// Waits until the asynchronous answer fills the header; the extra idle then runs any
		// main-thread work still queued behind it.
		ServiceRule.idleUntil(() -> content.getText().length() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The header shows the doctor name and the content joined by a colon, and the time exactly
		// as the service sent it; a single notice gives the badge text 1.
		assertEquals("王医生:明天上午门诊", content.getText().toString());
		assertEquals("2026-12-01 08:30:00", ((TextView) a.findViewById(R.id.time)).getText().toString());
		TextView badge = (TextView) a.findViewById(R.id.headview_tips);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		a.findViewById(R.id.headtitle).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(NoticeListFragment.class.getName(), next.getStringExtra("__param_target_fragment"));

		// the notice list, once shown, clears the badge (653); coming back does not bring it again
		c.pause();
		// Built from the intent the header tap started, so the target-fragment extra decides what
		// CommonActivity shows, while the home activity stays paused.
		ActivityController<CommonActivity> notices = Robolectric.buildActivity(CommonActivity.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
		notices.pause().stop().destroy();
		c.resume();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void doctorsRowOpensDoctorListAndBackCloses() {
		XdoctorActivity a = start(NO_NOTICE).get();
		// The row starts CommonActivity with the doctor list's class name in the
		// __param_target_fragment extra, and the back view finishes the home activity.
		a.findViewById(R.id.textview_privatedoctor).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(DoctorListFragment.class.getName(), next.getStringExtra("__param_target_fragment"));
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void handlersUpdateSessionsNoticesAndUnreadTotal() throws Exception {
		XdoctorActivity a = start(NO_NOTICE).get();
		ListView list = (ListView) a.findViewById(R.id.lstView_chat_session);
		TextView badge = (TextView) a.findViewById(R.id.headview_tips);
		Handler chat = AppContext.getAppContext().getChatSessionHandler();
		Handler notice = AppContext.getAppContext().getNewNoticeHandler();
		// Drops the tips recorded during start, so the checks below see only the codes from these
		// messages.
		tips.clear();

		ChatSession unread = new ChatSession();
		unread.setSessionId(50);
		unread.setNewMsgCount(2);
		// Message 104 adds a session that has unread messages, giving one header plus one row, and
		// sends tip code 0.
		send(chat, 104, withSession(unread));
		assertEquals(2, list.getCount());
		ChatSession read = new ChatSession();
		read.setSessionId(50);
		// Message 105 with the same session id replaces that row instead of adding one, so the
		// list holds the new object itself; with no unread count left, tip code 1 follows.
		send(chat, 105, withSession(read));
		assertEquals(2, list.getCount());
		assertTrue(list.getItemAtPosition(1) == read);
		assertEquals("[0, 1]", tips.toString());

		Bundle count = new Bundle();
		count.putInt(Constants.Counts.NEW_NOTICE_COUNT, 3);
		// Message 651 sets the badge to the NEW_NOTICE_COUNT value in the bundle and 653 hides it;
		// they send tip codes 0 and then 1, after the two from the chat messages.
		send(notice, 651, count);
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		send(notice, 653, new Bundle());
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals("[0, 1, 0, 1]", tips.toString());

		// 606 reloads the stored sessions, each row with its patient's product icon from the image service
		session(7, "王医生", "2026-12-01 08:00:00", 0);
		session(8, "李医生", "2026-12-02 09:00:00", 0);
		// A patient whose OriginalId 7 matches the first session's peer id, so that row gets the
		// product icon id on reload.
		DbQueryRunner.getInstance().update("INSERT INTO Patient (HostUserId, PatientId, OriginalId, JoinProductIconId)"
				+ " values (?, ?, ?, ?)", new Object[] { 1001, "p7", 7, "icon7" });
		send(notice, 606, new Bundle());
		assertEquals(3, list.getCount());
		// Position 2 holds the earlier session, peer 7, and only that session gets icon7.
		assertEquals("icon7", ((ChatSession) list.getItemAtPosition(2)).getProductIconId()); // newest first
		// The row without an icon id hides its icon view, and the row with one shows it.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.img_product_icon).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.img_product_icon).getVisibility());
		// The queue holds the notice request from start first, then the icon fetch, whose path
		// ends in the icon id.
		service.takeRequest(); // the newest notices, on start
		assertTrue(service.takeRequest().getRequestLine().contains("/health_service/v1/image/icon7 "));
	}
}

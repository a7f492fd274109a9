package com.valbedor.heartmark.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.heartmark.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.DataHandler;
import com.valbedor.heartmark.business.PatientManager;
import com.valbedor.heartmark.business.chatcore.ChatDAO;
import com.valbedor.heartmark.business.chatcore.ChatManager;
import com.valbedor.heartmark.business.uiflow.UIFlowManager;
import com.valbedor.heartmark.business.uiflow.UITransition;
import com.valbedor.heartmark.controller.adapter.ChatSessionAdapter;
import com.valbedor.heartmark.controller.base.BaseFragmentActivity;
import com.valbedor.heartmark.controller.dialog.CommonPopUpWindow;

import common.db.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import model.ChatSession;
import model.Notice;

public class XdoctorActivity extends BaseFragmentActivity implements View.OnClickListener {
	private TextView textViewPrivate;
	private TextView time,content;
	private View headView;
	private ImageLoader imageLoader;
	private ChatSessionAdapter chatSessionAdapter;
	private ListView listView;
	private TextView headview_tips;
	private List<ChatSession> chatSessionList = new ArrayList<ChatSession>();



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activites_xdoctor);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		getNoticeList();
		ImageView imageViewBack = (ImageView) this.findViewById(R.id.back);
		imageViewBack.setOnClickListener(this);
		TextView docinfo_textview_title = (TextView) this.findViewById(R.id.docinfo_textview_title);
		docinfo_textview_title.setText("主治医生");
		listView = (ListView) this.findViewById(R.id.lstView_chat_session);
		textViewPrivate = (TextView) this.findViewById(R.id.textview_privatedoctor);
		textViewPrivate.setOnClickListener(this);

		headView = View.inflate(this, R.layout.view_header, null);
		headview_tips = (TextView) headView.findViewById(R.id.headview_tips);//消息提示的个数
		time = (TextView) headView.findViewById(R.id.time) ;
		content = (TextView) headView.findViewById(R.id.content);
		listView.addHeaderView(headView);
		LinearLayout headTitleLayout = (LinearLayout) headView.findViewById(R.id.headtitle);
		headTitleLayout.setOnClickListener(this);
		
		chatSessionAdapter = new ChatSessionAdapter(this, chatSessionList,
				ImageLoader.getInstance());
		listView.setAdapter(chatSessionAdapter);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the header view
				if (position == 0)
					return;
				Bundle bundle = new Bundle();
				bundle.putSerializable("chat_session",
						(Serializable) chatSessionList.get(position - 1));
				UIFlowManager.getInstance().performGoActivityAction(
						XdoctorActivity.this, "gotoChatting", bundle);

			}
		});
		setMessageHandle();
		setNewNoticeCountHandle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("[chatting] setChatSession");
		List<ChatSession> chatSessions = ChatManager.getInstance()
				.getChatSessions();
		if (chatSessions != null) {
			chatSessionList.clear();
			chatSessionList.addAll(chatSessions);
			chatSessionAdapter.notifyDataSetChanged();
		}
		
		List<Notice> mNoticeList = AppContext.getAppContext().getNoticeList();
		if (mNoticeList != null && mNoticeList.size() > 0) {
			headview_tips.setText(String.valueOf(mNoticeList.size()));//如果存在消息页面提醒的个数
			headview_tips.setVisibility(View.VISIBLE);
		} else {
			headview_tips.setVisibility(View.GONE);//如果不存在消息页面提醒的个数
		}
		int size = mNoticeList != null ? mNoticeList.size(): 0;
		handleNewMessageCount(size);
		

	}

	@Override
	protected void onDestroy() {
		// the handlers set in onCreate would keep this screen after it is gone
		AppContext.getInstance().setChatSessionHandler(null);
		AppContext.getInstance().setNewNoticeHandler(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_privatedoctor://医生好友
			UIFlowManager.getInstance().performGoActivityAction(this, "gotoDoctorList", null);
			break;
		case R.id.back: //返回键
			this.finish();
			UITransition.setActivityFinishRightOut(this);
			break;
		case R.id.headtitle://医生小助手
			UIFlowManager.getInstance().performGoActivityAction(this, "gotoNoticeListFragment", null);
			break;
			
		default:
			break;
		}
	}
	
	DataHandler<Notice> datahandle = new DataHandler<Notice>() {//最新查看消息
		@SuppressWarnings("static-access")
		public void onData(int code, String msg, Notice obj) {
			if (obj != null) {
				headview_tips.setVisibility(View.VISIBLE);
				content.setText(obj.getDoctorName()+":"+obj.getContent());
				time.setText(obj.getRecordCreateTime());

			} else if (obj == null || obj.getRecordCreateTime().isEmpty())
				time.setText("");
		}
	};
	public void getNoticeList(){
		PatientManager.getInstance().getNoticeNewList(datahandle);
	}
	



	private void setMessageHandle() {
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				if (msg == null) {
					logger.error("handleMessage: msg is null");
					return;
				}

				Bundle data = msg.getData();
				if (data == null) {
					logger.error("handleMessage: data is null");
					return;
				}

				ChatSession session = (ChatSession) data.getSerializable("chat_session");
				if (session == null) {
					logger.error("handleMessage: session is null for msg "
							+ msg.what);
					return;
				}
				switch (msg.what) {
				case 104:{
					logger.debug("Session List:CHAT_MESSAGE_RECEIVED");
					boolean isNew =true;
					for (int i = 0; i < chatSessionList.size(); i++) {
						if (chatSessionList.get(i).getSessionId() == session
								.getSessionId()) {
							chatSessionList.set(i, session);
							isNew =false;
							break;
						}
					}
					if(isNew){
						 chatSessionList.add(session);
					}
					handleNewMessageCount(unseenNoticeCount());
					chatSessionAdapter.notifyDataSetChanged();
					break;
				}
				case 105:
					logger.debug("Chatting Room:CHAT_MESSAGE_CHANGED");
					for (int i = 0; i < chatSessionList.size(); i++) {
						if (chatSessionList.get(i).getSessionId() == session
								.getSessionId()) {
							chatSessionList.set(i, session);
							break;
						}
					}
					handleNewMessageCount(unseenNoticeCount());
					if (null == chatSessionAdapter) {
					} else {
						chatSessionAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}
		};
		AppContext.getInstance().setChatSessionHandler(h);
	}

	/**
	 * 得到新的消息
	 */
	private void setNewNoticeCountHandle() {
		Handler h = new Handler() {
			@SuppressWarnings("static-access")
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();

				switch (msg.what) {
				case 651://新通知个数

					int newNoticeCount = data.getInt(Constants.Counts.NEW_NOTICE_COUNT);
					if (newNoticeCount > 0) {
						headview_tips.setText(String.valueOf(newNoticeCount));
						headview_tips.setVisibility(View.VISIBLE);
					}
					handleNewMessageCount(newNoticeCount);
					break;
				case 606://得到通知栏消息
					setChatSession();
					break;
				case 653://通知已查看
					TextView content = (TextView) headView.findViewById(R.id.txt_content);
				
					headview_tips.setVisibility(View.GONE);
					content.setTextColor(XdoctorActivity.this.getResources()
                            .getColor(com.welsanex.library.R.color.bg_title));
					content.setTextColor(XdoctorActivity.this.getResources()
                            .getColor(com.welsanex.library.R.color.txt_patient));
					handleNewMessageCount(0);
				
				
					break;
				default:
					break;
				}
			}
		};
		AppContext.getInstance().setNewNoticeHandler(h);
	}
   
	/**
	 * 设置个人的聊天
	 */
	void setChatSession() {
		List<ChatSession> chatSessions = ChatManager.getInstance()
				.getChatSessionsWithProductIcon();
		if (chatSessions != null) {
			chatSessionList.clear();
			chatSessionList.addAll(chatSessions);
			setChatSessionAdapter();
		}

	}

	void setChatSessionAdapter() {
		if (chatSessionAdapter == null) {
			chatSessionAdapter = new ChatSessionAdapter(this, chatSessionList,
					imageLoader);
			listView.setAdapter(chatSessionAdapter);
		} else {
			chatSessionAdapter.notifyDataSetChanged();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the header view
				if (position == 0)
					return;
				Bundle bundle = new Bundle();
				bundle.putSerializable("chat_session",
						(Serializable) chatSessionList.get(position - 1));
				UIFlowManager.getInstance().performGoActivityAction(
						XdoctorActivity.this, "gotoChatting", bundle);

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position > 0) {
					popupDelMenu(view, position - 1);
				}
				return true;
			}
		});
	}

	void popupDelMenu(View iView, final int position) {
		CommonPopUpWindow.setLongclickDeletePopView(this, iView,
				new DataHandler<Object>() {
					@Override
					public void onData(int errorCode, String errorMsg, Object data) {
						if (errorCode == CommonPopUpWindow.CODE_DELETE) {
							long sessionId = chatSessionList
									.get(position).getSessionId();
							ChatDAO.getInstance().clearChatHistoryBySession(sessionId);
							chatSessionList.remove(position);
							chatSessionAdapter.notifyDataSetChanged();
						}
					}

				});
	}

	/** The notices not yet seen count in the unread total too, as in onResume. */
	private int unseenNoticeCount() {
		List<Notice> notices = AppContext.getAppContext().getNoticeList();
		return notices != null ? notices.size() : 0;
	}

	private void handleNewMessageCount(int newNoticeCount) {
		// update the new message count
		int totalSize = newNoticeCount;
		for (int i = 0; i <  chatSessionList.size(); i++) {
			if (chatSessionList.get(i).getLastMsgContent()
					.equals(Constants.Counts.NEW_PATIENT_FLAG)) {
				totalSize += 1;
			} else {
				totalSize += chatSessionList.get(i).getNewMsgCount();
			}
		}
		if(AppContext.getAppContext().getNewTipsHomeHandler() != null) {
			if(totalSize>0){
				AppContext.getAppContext()
				.getNewTipsHomeHandler()
				.sendEmptyMessage(0);
			}else{
				AppContext.getAppContext()
				.getNewTipsHomeHandler()
				.sendEmptyMessage(1);
			}
		}
	}
}

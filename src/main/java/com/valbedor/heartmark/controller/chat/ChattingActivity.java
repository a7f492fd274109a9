/*
 * Shows the peer name and last message of the ChatSession passed as the serializable chat_session
 * extra.
 */
package com.valbedor.heartmark.controller.chat;

import android.os.Bundle;
import android.widget.TextView;

import com.example.heartmark.R;
import com.valbedor.heartmark.controller.base.BaseFragmentActivity;

import model.ChatSession;

/**
 * The chat screen, opened with the chat_session it shows: who, and the last message.
 */
public class ChattingActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting);
		ChatSession session = (ChatSession) getIntent().getSerializableExtra("chat_session");
		// If the activity is started without the extra, both text views keep their layout
		// defaults.
		if (session != null) {
			((TextView) findViewById(R.id.txt_peer_name)).setText(session.getPeerName());
			((TextView) findViewById(R.id.txt_last_msg)).setText(session.getLastMsgContent());
		}
	}
}

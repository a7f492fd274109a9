/*
 * Binds each ChatSession in the caller's list to a new or recycled item_chat_session row. The
 * adapter reads that list directly rather than a copy, so changes made to it appear after
 * notifyDataSetChanged. Peer pictures and product icons are loaded through the ImageLoader passed
 * in. Their URLs are the image_service address from AppContext followed by the stored id.
 * Placeholder drawables show while an image loads, when loading fails, or when there is no id.
 */
package com.valbedor.heartmark.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.heartmark.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valbedor.heartmark.application.AppContext;

import java.util.List;

import model.ChatSession;

/**
 * Rows of the chat-session list: who, the last message, its time, the unread count, the picture and the
 * product icon of a patient who joined a service.
 */
public class ChatSessionAdapter extends BaseAdapter {

	private Context context;
	private List<ChatSession> chatSessionList;
	private ImageLoader imageLoader;
	/**
	 * The default doctor drawable is used while the peer picture loads, when loading fails, and
	 * when the URI is null.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.dector_default).showImageOnFail(R.drawable.dector_default)
			.showImageOnLoading(R.drawable.dector_default).build();
	/**
	 * Same behaviour for the product icon, using its own default drawable.
	 */
	private DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.product_icon_default).showImageOnFail(R.drawable.product_icon_default)
			.showImageOnLoading(R.drawable.product_icon_default).build();

	public ChatSessionAdapter(Context context, List<ChatSession> chatSessionList, ImageLoader imageLoader) {
		this.context = context;
		this.chatSessionList = chatSessionList;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return chatSessionList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatSessionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the database SessionId, so a list click's id argument identifies the
		// session.
		return chatSessionList.get(position).getSessionId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep the values of their previous session, so every view below is set on
		// every call, including visibility in both branches.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_chat_session, null);
		}
		ChatSession session = chatSessionList.get(position);
		((TextView) convertView.findViewById(R.id.txt_name)).setText(session.getPeerName());
		((TextView) convertView.findViewById(R.id.txt_msg)).setText(session.getLastMsgContent());
		((TextView) convertView.findViewById(R.id.txt_time)).setText(session.getLastMsgTime());
		TextView count = (TextView) convertView.findViewById(R.id.txt_count);
		count.setText(String.valueOf(session.getNewMsgCount()));
		// The badge is hidden at zero: a count of 0 makes it GONE, while a count of 3 shows "3".
		count.setVisibility(session.getNewMsgCount() > 0 ? View.VISIBLE : View.GONE);
		ImageView picture = (ImageView) convertView.findViewById(R.id.img_picture);
		String picId = session.getPeerProfilePicId();
		// A null or empty picId passes a null URI, so showImageForEmptyUri shows the default
		// drawable instead of requesting the bare address.
		imageLoader.displayImage(picId == null || picId.length() == 0 ? null
				: AppContext.getAppContext().getServiceAddress("image_service") + picId, picture, options);
		ImageView productIcon = (ImageView) convertView.findViewById(R.id.img_product_icon);
		String iconId = session.getProductIconId();
		// Only ChatSessionRowHandler(true) sets an icon id, so sessions from the plain query have
		// this view hidden.
		if (iconId == null || iconId.length() == 0) {
			productIcon.setVisibility(View.GONE);
		} else {
			// Made visible again because a recycled row may have hidden it.
			productIcon.setVisibility(View.VISIBLE);
			imageLoader.displayImage(AppContext.getAppContext().getServiceAddress("image_service") + iconId,
					productIcon, iconOptions);
		}
		return convertView;
	}
}

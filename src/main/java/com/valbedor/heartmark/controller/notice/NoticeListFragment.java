/*
 * Builds one text row per notice of the patient in AppContext. It then clears AppContext's notice
 * cache and messages the registered new-notice handler, so building this view is what marks the
 * notices as seen.
 */
package com.valbedor.heartmark.controller.notice;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.heartmark.R;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.PatientManager;
import com.valbedor.heartmark.controller.base.AbsBaseFragment;

import java.util.ArrayList;
import java.util.List;

import model.Notice;
import model.Patient;

/**
 * The logged-in patient's notices as stored in the database, newest first; showing them marks them seen.
 */
public class NoticeListFragment extends AbsBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		((TextView) view.findViewById(R.id.txt_list_title)).setText(R.string.notice_list);
		// Stays empty when there is no patient or the manager returns null, which gives an empty
		// list.
		List<String> rows = new ArrayList<String>();
		Patient patient = AppContext.getAppContext().getPatient();
		List<Notice> notices = patient == null ? null
				: PatientManager.getInstance().getNoticeListItem(patient.getPatientId());
		if (notices != null) {
			for (Notice notice : notices) {
				// Each row is the doctor name, a colon and the content, then the creation time on
				// a second line, for example "A:Rest today" above its time.
				rows.add(notice.getDoctorName() + ":" + notice.getContent() + "\n" + notice.getRecordCreateTime());
			}
		}
		((ListView) view.findViewById(R.id.list)).setAdapter(
				new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
		// the notices are seen: the doctor screen's badge goes (653) and does not come back from the cache
		AppContext.getAppContext().setNoticeList(null);
		// A screen fills this slot only while it is registered, so the message is skipped when it
		// is null.
		Handler newNoticeHandler = AppContext.getAppContext().getNewNoticeHandler();
		if (newNoticeHandler != null) {
			newNoticeHandler.sendEmptyMessage(653);
		}
		return view;
	}
}

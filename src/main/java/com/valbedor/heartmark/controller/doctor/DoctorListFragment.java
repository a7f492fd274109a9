/*
 * Lists the nicknames of the doctors that PatientManager reads from the database for the patient
 * held in AppContext, shown in a plain list under the doctor_list title.
 */
package com.valbedor.heartmark.controller.doctor;

import android.os.Bundle;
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

import model.Doctor;
import model.Patient;

/**
 * The logged-in patient's doctors as stored in the database.
 */
public class DoctorListFragment extends AbsBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		((TextView) view.findViewById(R.id.txt_list_title)).setText(R.string.doctor_list);
		// Stays empty, so the list shows no rows instead of crashing, when no patient is set or
		// the read returns null.
		List<String> names = new ArrayList<String>();
		Patient patient = AppContext.getAppContext().getPatient();
		List<Doctor> doctors = patient == null ? null
				: PatientManager.getInstance().getDoctorListfromDB(Long.valueOf(patient.getPatientId()));
		if (doctors != null) {
			for (Doctor doctor : doctors) {
				// One row per doctor, in the order the manager returns them.
				names.add(doctor.getUserInfo().getNickName());
			}
		}
		((ListView) view.findViewById(R.id.list)).setAdapter(
				new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		return view;
	}
}

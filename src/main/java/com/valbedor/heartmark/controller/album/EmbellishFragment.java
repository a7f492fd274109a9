/*
 * Reads the ImageItem list passed under Selected_Image_List and decodes each imagePath into a
 * DragZoomImageView in layout_images. The back button and the hardware back key both return that
 * same list through performBack. When this fragment is the root of its activity, the list
 * therefore also becomes the activity's result.
 */
package com.valbedor.heartmark.controller.album;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.example.heartmark.R;
import com.valbedor.heartmark.controller.base.AbsBaseFragment;

import common.db.alummage.ImageItem;

import java.util.ArrayList;

import view.DragZoomImageView;

/**
 * Shows the selected images, each one draggable and zoomable; back hands the selection back.
 */
public class EmbellishFragment extends AbsBaseFragment {

	private ArrayList<ImageItem> selectedImageList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		selectedImageList = (ArrayList<ImageItem>) getArguments().getSerializable("Selected_Image_List");
		View view = inflater.inflate(R.layout.fragment_embellish, container, false);
		LinearLayout images = (LinearLayout) view.findViewById(R.id.layout_images);
		// Each image gets an equal share of the height because its height is 0 with weight 1;
		// three images take a third each.
		for (int i = 0; i < selectedImageList.size(); i++) {
			DragZoomImageView imageView = new DragZoomImageView(getActivity());
			// BitmapFactory.decodeFile returns null when the file cannot be decoded; the loop
			// index is passed as the third argument.
			imageView.setImageBitmap(BitmapFactory.decodeFile(selectedImageList.get(i).imagePath), new Matrix(), i);
			images.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
		view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only ACTION_DOWN triggers back, so one press does not act twice; returning true tells
		// the activity the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			back();
			return true;
		}
		return false;
	}

	private void back() {
		Bundle param = new Bundle();
		// Hands back the same list object that arrived in the arguments.
		param.putSerializable("Selected_Image_List", selectedImageList);
		performBack(param);
	}
}

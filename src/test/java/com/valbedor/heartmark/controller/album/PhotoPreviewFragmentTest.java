/*
 * Tests PhotoPreviewFragment inside CommonActivity, using real PNG files in a temporary folder and
 * native graphics so the images decode. start writes the files and opens the preview at a given
 * page with a selection limit. shown idles the main looper and sleeps in turn until the visible
 * page holds its bitmap. click and badge act on the UI and read it back after idling. The first
 * test covers selection up to the limit, the limit toast, the embellish screen and the selection
 * handed back. The second covers the empty-selection toast and the zoom reset when the page
 * changes.
 */
package com.valbedor.heartmark.controller.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static view.ImageViewsTest.touch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.heartmark.R;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.CommonActivity;

import common.db.alummage.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import view.AnimationImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPreviewFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both lists start empty for each test: images gets the three items that start writes, and
	 * selected is passed as the initial selection.
	 */
	private final ArrayList<ImageItem> images = new ArrayList<ImageItem>();
	private final ArrayList<ImageItem> selected = new ArrayList<ImageItem>();
	private CommonActivity activity;
	private ViewPager pager;

	/** Three PNGs of their own sizes, and the preview on page `position` in CommonActivity. */
	private void start(int position, int max) throws Exception {
		// Every width differs (40, 30, 50), so bitmapWidth identifies a page; for example, 30
		// means page 1.
		int[][] sizes = { { 40, 20 }, { 30, 60 }, { 50, 50 } };
		for (int[] size : sizes) {
			File file = folder.newFile(size[0] + "x" + size[1] + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 100 has no effect on the file.
				Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			ImageItem item = new ImageItem();
			item.imagePath = file.getAbsolutePath();
			images.add(item);
		}
		Bundle param = new Bundle();
		param.putSerializable("all_images", images);
		param.putSerializable("Selected_Image_List", selected);
		param.putInt("currentPosition", position);
		param.putInt("max_allow_select_Number", max);
		Intent intent = new Intent(AppContext.getAppContext(), CommonActivity.class)
				.putExtra("__param_target_fragment", PhotoPreviewFragment.class.getName())
				.putExtra("__param_bundle_param", param);
		activity = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		pager = (ViewPager) activity.findViewById(R.id.viewpager_photo);
	}

	/** The image view of the page shown, once its image has loaded. */
	private AnimationImageView shown() throws Exception {
		// The limit is ten seconds. A page counts as shown when its left edge equals the pager's
		// scroll offset, which picks the current page among the neighbours the pager keeps laid
		// out, and when its drawable is a BitmapDrawable.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				AnimationImageView view = (AnimationImageView) page.findViewById(R.id.imgview_preview);
				if (page.getLeft() == pager.getScrollX() && view.getDrawable() instanceof BitmapDrawable) {
					return view;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no page shown");
	}

	private static int bitmapWidth(AnimationImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String badge() {
		TextView size = (TextView) activity.findViewById(R.id.tv_size);
		// Returns an empty string while the count is hidden, so "nothing selected" compares like
		// any other badge value.
		return size.getVisibility() == View.VISIBLE ? size.getText().toString() : "";
	}

	/**
	 * Both the embellish arguments and the activity result carry the selection under this key, and
	 * exactly one item is expected.
	 */
	private ImageItem selectedBack(Bundle bundle) {
		List<?> list = (List<?>) bundle.getSerializable("Selected_Image_List");
		assertEquals(1, list.size());
		return (ImageItem) list.get(0);
	}

	@Test
	public void pagesSelectsUpToMaxGoesToEmbellishAndHandsSelectionBack() throws Exception {
		// Page 1 (30x60) opens first with a limit of 2. Selecting 1 then 2 gives "1" then "2";
		// page 0 is refused with the limit toast and stays unselected; deselecting 2 leaves "1",
		// so only image 1 is selected.
		start(1, 2);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(30, bitmapWidth(shown()));
		assertEquals("", badge());
		click(R.id.item_iv_ok);
		assertEquals("1", badge());
		pager.setCurrentItem(2, false);
		click(R.id.item_iv_ok);
		assertEquals("2", badge());
		pager.setCurrentItem(0, false);
		click(R.id.item_iv_ok);
		assertEquals("已达到可选择的最大图片数", ShadowToast.getTextOfLatestToast());
		assertFalse(images.get(0).isSelected);
		assertEquals("2", badge());
		pager.setCurrentItem(2, false);
		click(R.id.item_iv_ok);
		assertFalse(images.get(2).isSelected);
		assertEquals("1", badge());

		click(R.id.item_bottom);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(activity.getCurrentFragment() instanceof EmbellishFragment);
		// The embellish screen gets the selection as its arguments; its back button hands the same
		// selection to the preview through getBackArguments.
		assertEquals(images.get(1).imagePath, selectedBack(activity.getCurrentFragment().getArguments()).imagePath);
		click(R.id.btn_back);
		assertTrue(activity.getCurrentFragment() instanceof PhotoPreviewFragment);
		assertEquals(images.get(1).imagePath, selectedBack(activity.getCurrentFragment().getBackArguments()).imagePath);

		// The preview's own back finishes the activity with RESULT_OK and the selection in the
		// result extras.
		click(R.id.item_iv_back);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(images.get(1).imagePath, selectedBack(shadowOf(activity).getResultIntent().getExtras()).imagePath);
	}

	@Test
	public void nextWithNothingSelectedAndPageChangeResetsZoom() throws Exception {
		// Limit 1 on page 0; next with nothing selected shows the toast and pushes nothing.
		start(0, 1);
		click(R.id.item_bottom);
		assertEquals("请至少选择一张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		// pinch page 0 (40x20 fitted to the 320-wide view: scale 8) to twice its size
		AnimationImageView page0 = shown();
		float y = page0.getHeight() / 2f;
		// The fingers start 40 px apart and end 80 px apart, a ratio of 80 / 40 = 2, so the fitted
		// scale of 8 doubles to 16.
		touch(page0, MotionEvent.ACTION_DOWN, 100, y);
		touch(page0, MotionEvent.ACTION_POINTER_DOWN, 100, y, 140, y);
		touch(page0, MotionEvent.ACTION_MOVE, 80, y, 160, y);
		touch(page0, MotionEvent.ACTION_POINTER_UP, 80, y, 160, y);
		touch(page0, MotionEvent.ACTION_UP, 80, y);
		assertEquals(16f, scale(page0), 0.01f);

		// An animated page change; each of the ten 100 ms steps also draws the window so
		// frame-driven work advances, 1 s in all.
		pager.setCurrentItem(1, true);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		}
		assertEquals(1, pager.getCurrentItem());
		// Leaving the page restores the fitted matrix: scale 8, x offset 0, and vertical centring
		// of the 20 × 8 = 160 px image at (height − 160) / 2.
		assertEquals(8f, scale(page0), 0.01f);
		float[] values = new float[9];
		page0.getImageMatrix().getValues(values);
		assertEquals(0f, values[Matrix.MTRANS_X], 0.01f);
		assertEquals((page0.getHeight() - 160) / 2f, values[Matrix.MTRANS_Y], 0.01f);
	}

	/**
	 * Reads only the x scale from the image matrix and uses it as the zoom level.
	 */
	private static float scale(View view) {
		float[] values = new float[9];
		((AnimationImageView) view).getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}
}

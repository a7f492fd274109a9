/*
 * Tests AnimationImageView, AnimationImageViewEx and DragZoomImageView by dispatching made-up
 * touch and drag events. PNGs written to a temporary folder are shown by PhotoPreviewFragment or
 * EmbellishFragment inside CommonActivity. The main looper clock is advanced by fixed amounts, so
 * an animation of about 200 ms can be sampled partway and after its end. The views are drawn onto
 * throwaway canvases after each step so the matrix read reflects the latest frame. touch is public
 * and static because PhotoPreviewFragmentTest reuses it for pinches.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.heartmark.R;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.CommonActivity;
import com.valbedor.heartmark.controller.album.EmbellishFragment;
import com.valbedor.heartmark.controller.album.PhotoPreviewFragment;

import common.db.alummage.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** CommonActivity showing the fragment with PNGs of the given sizes (w, h pairs). */
	private CommonActivity start(Class<?> fragment, int... sizes) throws Exception {
		ArrayList<ImageItem> images = new ArrayList<ImageItem>();
		for (int i = 0; i < sizes.length; i += 2) {
			File file = folder.newFile(i + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(sizes[i], sizes[i + 1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			ImageItem item = new ImageItem();
			item.imagePath = file.getAbsolutePath();
			images.add(item);
		}
		Bundle param = new Bundle();
		param.putSerializable("all_images", images);
		param.putSerializable("Selected_Image_List", new ArrayList<ImageItem>(images));
		param.putInt("max_allow_select_Number", 9);
		Intent intent = new Intent(AppContext.getAppContext(), CommonActivity.class)
				.putExtra("__param_target_fragment", fragment.getName()).putExtra("__param_bundle_param", param);
		CommonActivity activity = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
		idle(0);
		return activity;
	}

	/**
	 * idleFor moves the paused looper's clock forward by the given time and runs tasks due by
	 * then; with 0 it runs only what is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static float[] values(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	/**
	 * createBitmap throws on a zero width or height, so call this only after the view has been
	 * laid out.
	 */
	private static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A touch event with one pointer per x,y pair; pointer-down/up act on the last pointer. */
	public static void touch(View view, int action, float... xy) {
		// One pointer per x,y pair; each pointer id equals its index, 0 to n − 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The acting pointer's index goes into the action's index bits. With two pointers,
		// ACTION_POINTER_DOWN becomes ACTION_POINTER_DOWN | (1 << 8).
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the remaining arguments give zero meta and button
		// state, x and y precision 1, and zero device, edge flags, source and flags. The event is
		// recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The 50 ms press and 100 ms gap keep both taps inside the platform's default 300 ms
	 * double-tap timeout.
	 */
	private static void doubleTap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle(100);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Animates over 200 ms: part way at 100 ms, the target after. */
	private static void assertAnimates(ImageView view, float from, float to) {
		idle(100);
		draw(view);
		float mid = values(view)[Matrix.MSCALE_X];
		assertTrue(mid + " between " + from + " and " + to, (mid - from) * (to - mid) > 0);
		idle(150);
		draw(view);
		draw(view);
		assertEquals(to, values(view)[Matrix.MSCALE_X], 0.01f);
	}

	@Test
	public void animationImageViewDoubleTapZoomsAndBackSingleTapFinishes() throws Exception {
		CommonActivity activity = start(PhotoPreviewFragment.class, 40, 20);
		AnimationImageView view = (AnimationImageView) activity.findViewById(R.id.imgview_preview);
		while (!(view.getDrawable() instanceof BitmapDrawable)) {
			Thread.sleep(10);
			idle(0);
		}
		// A 40x20 image fitted to the view width; the first double tap animates to 1.6 times that
		// scale and the second animates back.
		float fit = view.getWidth() / 40f;
		assertEquals(fit, values(view)[Matrix.MSCALE_X], 0.01f);

		doubleTap(view, 160, view.getHeight() / 2f);
		assertAnimates(view, fit, fit * 1.6f);
		doubleTap(view, 160, view.getHeight() / 2f);
		assertAnimates(view, fit * 1.6f, fit);
		// Back at fit, x is 0 and the image is centred vertically: its height is 20 × fit, so the
		// offset is (height − 20 × fit) / 2.
		assertEquals(0f, values(view)[Matrix.MTRANS_X], 0.01f);
		assertEquals((view.getHeight() - 20 * fit) / 2, values(view)[Matrix.MTRANS_Y], 0.01f);
		assertFalse(activity.isFinishing());

		// Waiting 400 ms first keeps this tap from pairing with the last double tap; the second
		// 400 ms wait lets the single tap finish the activity.
		idle(400);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_UP, 100, 100);
		idle(400);
		assertTrue(activity.isFinishing());

		// the Ex variant animates the same way
		AnimationImageViewEx ex = new AnimationImageViewEx(activity, null);
		ex.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		ex.setScaleType(ImageView.ScaleType.MATRIX);
		ex.layout(0, 0, 320, 160);
		Matrix zoomed = new Matrix();
		zoomed.setScale(3, 3);
		ex.EnableAnimation(new Matrix(), zoomed, 200);
		assertAnimates(ex, 1, 3);
	}

	@Test
	public void dragZoomImageViewDragsPinchesWithinBoundsAndSwaps() throws Exception {
		// A 640x400 and a 400x640 image, one per DragZoomImageView in the embellish layout.
		CommonActivity activity = start(EmbellishFragment.class, 640, 400, 400, 640);
		LinearLayout images = (LinearLayout) activity.findViewById(R.id.layout_images);
		DragZoomImageView first = (DragZoomImageView) images.getChildAt(0);
		DragZoomImageView second = (DragZoomImageView) images.getChildAt(1);

		// touches before a view has an image do nothing
		DragZoomImageView empty = new DragZoomImageView(activity);
		touch(empty, MotionEvent.ACTION_DOWN, 10, 10);
		touch(empty, MotionEvent.ACTION_POINTER_UP, 10, 10, 30, 10);
		touch(empty, MotionEvent.ACTION_UP, 10, 10);

		// a drag that opens a gap at the edge snaps back on release
		touch(first, MotionEvent.ACTION_DOWN, 100, 50);
		touch(first, MotionEvent.ACTION_MOVE, 110, 60);
		assertEquals(10f, values(first)[Matrix.MTRANS_X], 0.01f);
		assertEquals(10f, values(first)[Matrix.MTRANS_Y], 0.01f);
		touch(first, MotionEvent.ACTION_UP, 110, 60);
		assertEquals(0f, values(first)[Matrix.MTRANS_X], 0.01f);
		assertEquals(0f, values(first)[Matrix.MTRANS_Y], 0.01f);

		// pinching out stops at 2x, pinching in at covering the view
		touch(first, MotionEvent.ACTION_DOWN, 100, 50);
		touch(first, MotionEvent.ACTION_POINTER_DOWN, 100, 50, 140, 50);
		// The fingers go from 40 px to 120 px apart, so the scale reads 3 during the gesture and
		// is clamped to 2 on release.
		touch(first, MotionEvent.ACTION_MOVE, 60, 50, 180, 50);
		assertEquals(3f, values(first)[Matrix.MSCALE_X], 0.01f);
		touch(first, MotionEvent.ACTION_POINTER_UP, 60, 50, 180, 50);
		touch(first, MotionEvent.ACTION_UP, 60, 50);
		assertEquals(2f, values(first)[Matrix.MSCALE_X], 0.01f);
		touch(first, MotionEvent.ACTION_DOWN, 60, 50);
		touch(first, MotionEvent.ACTION_POINTER_DOWN, 60, 50, 180, 50);
		// The fingers go from 120 px to 20 px apart, a sixth; 2 / 6 is about 0.33, which is
		// clamped up to the covering scale, the larger of width/640 and height/400.
		touch(first, MotionEvent.ACTION_MOVE, 110, 50, 130, 50);
		touch(first, MotionEvent.ACTION_POINTER_UP, 110, 50, 130, 50);
		touch(first, MotionEvent.ACTION_UP, 110, 50);
		float cover = Math.max(first.getWidth() / 640f, first.getHeight() / 400f);
		assertEquals(cover, values(first)[Matrix.MSCALE_X], 0.01f);

		// dragged out of its view and dropped on the other, the two swap images and indexes
		Bitmap firstImage = ((BitmapDrawable) first.getDrawable()).getBitmap();
		Bitmap secondImage = ((BitmapDrawable) second.getDrawable()).getBitmap();
		touch(first, MotionEvent.ACTION_DOWN, 100, 50);
		// Moving 5 px below the view's bottom edge is what starts the drag out of it; the drag
		// events below complete the drop on the second view.
		touch(first, MotionEvent.ACTION_MOVE, 100, first.getHeight() + 5);
		drag(second, DragEvent.ACTION_DRAG_ENTERED, first);
		drag(first, DragEvent.ACTION_DRAG_ENDED, first);
		drag(second, DragEvent.ACTION_DRAG_ENDED, first);
		assertTrue(((BitmapDrawable) first.getDrawable()).getBitmap() == secondImage);
		assertTrue(((BitmapDrawable) second.getDrawable()).getBitmap() == firstImage);
		assertEquals(1, first.getIndex());
		assertEquals(0, second.getIndex());
		// each fitted to cover its view
		assertEquals(first.getWidth() / 400f, values(first)[Matrix.MSCALE_X], 0.01f);
	}

	/**
	 * The source view travels as the drag's local state, so the receiving view can tell which view
	 * the drag started from.
	 */
	private static void drag(View target, int action, View source) {
		target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(source).build());
	}
}

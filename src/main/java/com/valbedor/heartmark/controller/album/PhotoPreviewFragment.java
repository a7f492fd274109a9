/*
 * Shows local images full screen in a swipeable pager and lets the user pick some of them, up to a
 * limit, then hands the picked list on or back. onCreate reads the image list, the already
 * selected list, the start page and the limit from the arguments. onCreateView builds the pager,
 * whose adapter loads each file through the shared image loader and records each live page's
 * zoomable view by position. Toggling a page sets the item's isSelected flag and adds it to or
 * removes it from selectedImageList, and the two must be kept in step. When a swipe settles, the
 * page that was left is reset to fit the screen, and taps on a loaded image zoom it or close the
 * activity.
 */
package com.valbedor.heartmark.controller.album;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.heartmark.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.controller.base.AbsBaseFragment;

import common.db.alummage.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import view.AnimationImageView;
import view.OnZoomImageClickCallBack;

public class PhotoPreviewFragment extends AbsBaseFragment {

	/**
	 * Bundle key for the current pager page, written on save and read back in onCreateView.
	 */
	private final static String STATE_POSITION = "STATE_POSITION";

	private DisplayImageOptions options;
	private List<ImageItem> imageList;
	private View photoview;
	private TextView tv_size;
	private List<ImageItem> selectedImageList;
	private ViewPager pager;
	private ImagePagerAdapter pagerAdapter;
	/**
	 * Start page, taken from the arguments or the saved state, then updated by onPageSelected.
	 */
	private int currentPosition = 0;
	/**
	 * Page that was showing when the last swipe began to settle; this is the page reset to fit
	 * once the pager goes idle.
	 */
	private int previousPagerPosition = 0;
	private ImageButton imgBtnOk;
	/**
	 * Set by onPageSelected and cleared after the reset, so an idle state reached without a page
	 * change leaves the matrix alone.
	 */
	private boolean pagerStateChanged = false;
	/**
	 * Bundle.getInt returns 0 when the key is absent, and a limit of 0 blocks every new selection.
	 */
	private int maxAllowSelectedNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setoption();
		Bundle bundle = getArguments();
		imageList = (List<ImageItem>) bundle.getSerializable("all_images");
		// Both lists are later cast to ArrayList, so the caller must pass ArrayList instances or
		// the casts throw ClassCastException.
		selectedImageList = (List<ImageItem>) bundle.getSerializable("Selected_Image_List");
		currentPosition = bundle.getInt("currentPosition", 0);
		maxAllowSelectedNumber = bundle.getInt("max_allow_select_Number");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Reads from pager, so it relies on onCreateView having run.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A saved page takes priority over the page passed in the arguments.
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		photoview = inflater.inflate(R.layout.fragment_photo_preview, null);
		pager = (ViewPager) photoview.findViewById(R.id.viewpager_photo);
		imgBtnOk = (ImageButton) photoview.findViewById(R.id.item_iv_ok);
		// Gap between pages in pixels.
		pager.setPageMargin(20);
		pagerAdapter = new ImagePagerAdapter(imageList);
		pager.setAdapter(pagerAdapter);
		// The page is set before the change listener is attached, so onPageSelected does not run
		// for the first page; the check below sets that page's icon instead.
		pager.setCurrentItem(currentPosition);
		// Keeps three pages alive on each side of the current one, so imageViewMap holds at most
		// seven views.
		pager.setOffscreenPageLimit(3);
		pager.setOnPageChangeListener(new OnPageChangeListenerImpl());
		ImageButton item_iv_back = (ImageButton) photoview.findViewById(R.id.item_iv_back);
		ImageButton item_iv_ok = (ImageButton) photoview.findViewById(R.id.item_iv_ok);
		tv_size = (TextView) photoview.findViewById(R.id.tv_size);
		Button item_bottom = (Button) photoview.findViewById(R.id.item_bottom);

		item_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected the user stays here and sees a hint.
				if (selectedImageList.size() == 0) {
					Toast.makeText(getActivity(), R.string.onlyselect, Toast.LENGTH_SHORT).show();
				} else {
					Bundle param = new Bundle();
					param.putSerializable("Selected_Image_List", (ArrayList<ImageItem>) selectedImageList);
					performGoAction("gotoEmbellish", param);
				}

			}
		});
		if (imageList.get(pager.getCurrentItem()).isSelected) {
			imgBtnOk.setImageResource(R.drawable.icon_data_select);
		}
		updateSelectedNumber(selectedImageList.size());
		item_iv_ok.setOnClickListener(btnOkClick);
		item_iv_back.setOnClickListener(new BackButtonClickListener());
		return photoview;
	}

	/**
	 * 若已选中的图片数量已达到可选择的最大图片数则Toast一条Msg
	 */
	View.OnClickListener btnOkClick = new View.OnClickListener() {

		// This listener is attached to item_iv_ok, which is the same view as imgBtnOk, so the icon
		// set here and the one set in onPageSelected belong to one button.
		@Override
		public void onClick(View v) {
			ImageView item_iv_ok = (ImageView) v;
			/**
			 * 若图片未选中 且已经选中的图片数量小于 可选择的最大图片数 则设置已选中的图片数量和该图片状态为已选择态
			 */
			ImageItem item = imageList.get(pager.getCurrentItem());
			// List.remove uses ImageItem.equals, so the selected list must hold an entry that
			// equals the item from imageList.
			if (item.isSelected) {
				item.isSelected = false;
				item_iv_ok.setImageResource(R.drawable.icon_data_unselect);
				selectedImageList.remove(item);
			}

			else if (!item.isSelected) {
				// With a limit of 3 and three items selected, a fourth tap shows the tip and
				// returns before the counter is updated.
				if (selectedImageList.size() >= maxAllowSelectedNumber) {
					Toast.makeText(getActivity(), getResources().getString(R.string.max3PictureTip), Toast.LENGTH_SHORT).show();
					return;
				} else {
					item.isSelected = true;
					item_iv_ok.setImageResource(R.drawable.icon_data_select);
					selectedImageList.add(item);
				}
			}

			updateSelectedNumber(selectedImageList.size());
		}
	};

	/**
	 * Visibility depends on the list size and the text on the argument; every caller passes
	 * selectedImageList.size(), so the two agree. An empty list hides the badge.
	 */
	void updateSelectedNumber(int number) {
		if (selectedImageList.size() != 0) {
			tv_size.setVisibility(View.VISIBLE);
			tv_size.setText(String.valueOf(number));
		} else {
			tv_size.setVisibility(View.GONE);
		}

	}

	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		/**
		 * Filled in instantiateItem and emptied in destroyItem, so getImageView returns null for a
		 * page that is not alive.
		 */
		private Map<Integer, AnimationImageView> imageViewMap = new HashMap<Integer, AnimationImageView>();
		private List<ImageItem> imageList;

		ImagePagerAdapter(List<ImageItem> imageList) {
			this.imageList = imageList;
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			imageViewMap.remove(position);
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.fragment_item_pager_preview, view, false);
			AnimationImageView imageView = (AnimationImageView) imageLayout.findViewById(R.id.imgview_preview);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			String imagePath = "file://" + imageList.get(position).imagePath;
			AppContext.getImageLoader().displayImage(imagePath, imageView, options,
					new ImageLoadingListener(spinner, imageView, position), new SimpleImageLoadingProgressListener(spinner));

			imageViewMap.put(position, imageView);
			view.addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page is matched to its key because instantiateItem returns the page view itself as
			// the key.
			return view.equals(object);
		}

		public ImageView getImageView(int position) {
			return imageViewMap.get(position);
		}
	}

	public class ImageLoadingListener extends SimpleImageLoadingListener {
		private ProgressBar spinner;
		private AnimationImageView imageView;
		private int position;

		ImageLoadingListener(ProgressBar spinner, ImageView imageview, int position) {
			this.spinner = spinner;
			// Throws ClassCastException if the page layout's view is not an AnimationImageView.
			this.imageView = (AnimationImageView) imageview;
			this.position = position;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			spinner.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			spinner.setVisibility(View.GONE);
			// Tap handling is installed only after a successful load, so taps do nothing while a
			// page loads or after it fails.
			imageView.setClickCallBack(new OnZoomImageClickCallBack() {

				@Override
				public void OnLongClickResponse(PointF point) {
				}

				@Override
				public void OnDoubleClickResponse(PointF point) {
					float viewwidth = imageView.getWidth();
					float viewheight = imageView.getHeight();
					float imagewidth = imageView.getDrawable().getBounds().width();
					float imageheight = imageView.getDrawable().getBounds().height();
					Matrix matrix = new Matrix();
					matrix.set(imageView.getImageMatrix());
					float[] values = new float[9];
					matrix.getValues(values);
					float ratiox = viewwidth / imagewidth;
					float ratioy = viewheight / imageheight;
					// The fit scale is the smaller of the two view-to-image ratios. For a
					// 1080x1920 view and a 2160x1440 image, ratiox is 0.5, ratioy is about 1.33,
					// and minratio is 0.5.
					float minratio = ratiox < ratioy ? ratiox : ratioy;
					// The 0.001 tolerance treats a scale that differs from the fit scale only by
					// float error as not zoomed.
					if (values[Matrix.MSCALE_X] > minratio + 0.001f) {
						// back original
						float transx = 0;
						float transy = 0;
						if (ratiox < ratioy) {
							transx = 0;
							// Centres the fitted image on the longer free axis; in the example,
							// transy = (1920 - 0.5 * 1440) / 2 = 600 and transx stays 0.
							transy = (viewheight - ratiox * imageheight) / 2;
						} else {
							transx = (viewwidth - ratioy * imagewidth) / 2;
							transy = 0;
						}
						values[Matrix.MSCALE_X] = minratio;
						values[Matrix.MSCALE_Y] = minratio;
						values[Matrix.MTRANS_X] = transx;
						values[Matrix.MTRANS_Y] = transy;
						matrix.setValues(values);
						// Animates from the matrix now shown to the fitted one.
						imageView.EnableAnimation(imageView.getImageMatrix(), matrix, 200);

					} else {
						float scale = 1.6f;
						// If the image is not zoomed in, it scales up 1.6 times about the tapped
						// point, so that point stays in place.
						matrix.postScale(scale, scale, point.x, point.y);
						imageView.EnableAnimation(imageView.getImageMatrix(), matrix, 200);
					}
				}

				@Override
				public void OnSingleTapConfirmed(PointF point) {
					// A single tap closes the hosting activity, not just this fragment.
					getActivity().finish();
				}

			});

		}
	}

	public class SimpleImageLoadingProgressListener implements ImageLoadingProgressListener {
		private boolean firstDo = true;
		private ProgressBar spinner;

		SimpleImageLoadingProgressListener(ProgressBar spinner) {
			this.spinner = spinner;
		}

		@Override
		public void onProgressUpdate(String imageUri, View view, int current, int total) {
			spinner.setVisibility(View.VISIBLE);
			// Progress is a percentage; 512 of 2048 bytes gives 25.
			spinner.setProgress(Math.round(100.0f * current / total));
			// Hidden once all bytes have arrived; onLoadingStarted can show the spinner again.
			if (current == total) {
				spinner.setVisibility(View.INVISIBLE);

			}

		}
	}

	/**
	 * RGB_565 uses two bytes per pixel, half the memory of ARGB_8888, and drops the alpha channel.
	 */
	private void setoption() {
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.dector_default) // 设置图片Uri为空时显示的图片
				.showImageOnFail(R.drawable.dector_default) // 设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY) // 设置图片以如何的编码方式显示
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new FadeInBitmapDisplayer(300)) // 是否图片加载好后渐入的动画时间
				.build(); // 构建完成
	}

	class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				if (pagerStateChanged) {
					// The page that was left may already have been destroyed, and then no reset
					// happens.
					AnimationImageView preImageView = (AnimationImageView) pagerAdapter.getImageView(previousPagerPosition);
					if (preImageView != null) {
						Matrix matrix = new Matrix();
						matrix.set(preImageView.getImageMatrix());
						float[] values = new float[9];
						matrix.getValues(values);
						float viewwidth = preImageView.getWidth();
						float viewheight = preImageView.getHeight();
						float imagewidth = preImageView.getDrawable().getBounds().width();
						float imageheight = preImageView.getDrawable().getBounds().height();
						float ratiox = viewwidth / imagewidth;
						float ratioy = viewheight / imageheight;
						// Uses the same fit computation as the double-tap handler, but applies it
						// at once without animation, so a page scrolled back into view shows the
						// whole image.
						float minratio = ratiox < ratioy ? ratiox : ratioy;
						float transx = 0;
						float transy = 0;
						if (ratiox < ratioy) {
							transx = 0;
							transy = (viewheight - ratiox * imageheight) / 2;
						} else {
							transx = (viewwidth - ratioy * imagewidth) / 2;
							transy = 0;
						}
						values[Matrix.MSCALE_X] = minratio;
						values[Matrix.MSCALE_Y] = minratio;
						values[Matrix.MTRANS_X] = transx;
						values[Matrix.MTRANS_Y] = transy;
						matrix.setValues(values);
						preImageView.setImageMatrix(matrix);
						// Cleared only when the view was found; otherwise the flag stays set until
						// the next idle state.
						pagerStateChanged = false;
					}
				}
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				// Settling is reported before onPageSelected changes currentPosition, so this
				// records the page being left.
				previousPagerPosition = currentPosition;
				break;
			default:
				break;
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// ViewPager positions are always below the count, so the modulo leaves the position
			// unchanged.
			currentPosition = position % imageList.size();
			pagerStateChanged = true;
			ImageItem item = imageList.get(position);
			if (item.isSelected) {
				imgBtnOk.setImageResource(R.drawable.icon_data_select);
			} else {
				imgBtnOk.setImageResource(R.drawable.icon_data_unselect);
			}
		}

	}

	class BackButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			System.out.println("-----点击了--------");

			Bundle retParam = new Bundle();
			// Returns the selected list with any toggles made on this screen.
			retParam.putSerializable("Selected_Image_List", (ArrayList<ImageItem>) selectedImageList);
			performBack(retParam);
		}

	}
}

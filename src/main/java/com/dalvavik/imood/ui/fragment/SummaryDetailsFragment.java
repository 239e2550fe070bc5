/*
 * Shows the pictures and tag statistics of mood entries of one kind, positive or negative, chosen
 * by the SHOW_TYPE argument. updateData loads the entries that have pictures and the tag stats
 * from IMoodDataManager. It gives the reversed entry list to CarouselAdapter for the carousel,
 * passes the stats to the TagList, and switches the empty-state views. Dragging or tapping the
 * swipe button moves the tag box's top margin between 0 and carouselHeight, and the carousel and
 * no-photo views are shifted by the same amount so they slide with it. When the finger lifts,
 * Scroll animates the margin to an end point frame by frame and eases the button height and
 * tag-list padding along with it.
 */
package com.dalvavik.imood.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.digitalaria.gama.carousel.Carousel;
import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.data.data.MoodTagStat;
import com.dalvavik.imood.ui.EntryByTagActivity;
import com.dalvavik.imood.ui.ViewPicturesActivity;
import com.dalvavik.imood.ui.view.TagList;
import com.dalvavik.imood.utils.Utils;

import java.util.Collections;
import java.util.List;

public class SummaryDetailsFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemClickListener, TagList.OnTagItemClickListener {
	/**
	 * Longest time in milliseconds from down to up that onTouch treats as a tap rather than a
	 * drag.
	 */
	private static final int CLICK_TIME = 100;
	private static final String CAROUSEL_POSITION = "carouselPosition";
	/**
	 * Length in milliseconds of the snap animation started when the finger lifts.
	 */
	private static final int SCROLL_DURATION = 200;
	public final static int TYPE_POSITIVE = 0;
	public final static int TYPE_NEGATIVE = 1;
	public final static String SHOW_TYPE = "showType";

	/**
	 * Set once the views are found; updateData does nothing before then, since the parent fragment
	 * may call it earlier.
	 */
	private boolean viewCreated;
	/**
	 * True between a down and an up on the swipe button; move events drag the panel only while it
	 * holds.
	 */
	private boolean swipeDown;
	/**
	 * Tag box top margin at the moment of the down event, used to pick the toggle direction for a
	 * tap.
	 */
	private int downMargin;
	private ImageView swipeButton;
	private View tagBox;
	private TagList tagList;
	private int carouselHeight;
	private Scroll scroll;
	private Carousel carousel;
	private CarouselAdapter carouselAdapter;
	/**
	 * Carousel center position; -1 means none is known yet, and updateData then replaces it with
	 * the adapter count.
	 */
	private int carouselPosition = -1;
	private int type;
	private View noTags;
	private View noPhoto;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		type = getArguments().getInt(SHOW_TYPE);
		carouselHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.carousel_height);

		if (savedInstanceState != null) {
			carouselPosition = savedInstanceState.getInt(CAROUSEL_POSITION, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.summary_details_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewCreated = true;

		swipeButton = (ImageView) view.findViewById(R.id.swipe_button);
		tagBox = view.findViewById(R.id.tag_box);
		tagList = (TagList) view.findViewById(R.id.tag_list);
		tagList.setOnTagItemClickListener(this);
		noTags = view.findViewById(R.id.no_tags);
		((TextView) view.findViewById(R.id.no_tags_text)).setText(type == TYPE_NEGATIVE ? R.string.no_negative_tags : R.string.no_positive_tags);

		swipeButton.setOnTouchListener(this);
		carousel = (Carousel) view.findViewById(R.id.carousel);
		carousel.setType(0);
		carousel.setOverScrollBounceEnabled(true);
		carousel.setInfiniteScrollEnabled(false);
		carousel.setItemRearrangeEnabled(false);
		// Negative spacing makes neighbouring items overlap by the item padding.
		carousel.setSpacing(-getResources().getDimensionPixelSize(R.dimen.carousel_item_padding));
		carousel.setOnItemClickListener(this);
		carouselAdapter = new CarouselAdapter(getActivity());
		carousel.setAdapter(carouselAdapter);
		carousel.setOnItemSelectionUpdatedListener(new Carousel.OnItemSelectionUpdatedListener() {
			@Override
			public void onItemSelectionUpdated(AdapterView<?> parent, View view, int position) {
				// The position argument is ignored; the carousel's own selection is stored
				// instead.
				carouselPosition = carousel.getSelectedItemPosition();
			}
		});
		noPhoto = view.findViewById(R.id.no_photo);
		((TextView) view.findViewById(R.id.no_photo_text)).setText(type == TYPE_NEGATIVE ? R.string.no_negative_photo : R.string.no_positive_photo);

		if (savedInstanceState != null) {
			carouselPosition = savedInstanceState.getInt(CAROUSEL_POSITION, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateData();
	}

	public void updateData() {
		if (!viewCreated) return;

		// The mood flag is type == TYPE_POSITIVE, and the list is reversed before display.
		List<MoodEntry> items = IMoodDataManager.getInstance(getActivity()).getMoodEntryWithPicByMood(type == TYPE_POSITIVE);
		Collections.reverse(items);
		carouselAdapter.setItems(items);
		// With no known position the center goes to the adapter count, and any value is then kept
		// within 0..count. Example: with 5 entries a restored 9 becomes 5; with no entries the
		// count is 1, so -1 becomes 1.
		if (carouselPosition == -1) {
			carouselPosition = carouselAdapter.getCount();
		}
		if (carouselPosition > carouselAdapter.getCount()) {
			carouselPosition = carouselAdapter.getCount();
		}
		if (carouselPosition < 0) {
			carouselPosition = 0;
		}
		carousel.setCenterPosition(carouselPosition);
		if (items.size() == 0) {
			noPhoto.setVisibility(View.VISIBLE);
		} else {
			noPhoto.setVisibility(View.GONE);
		}

		List<MoodTagStat> tags = IMoodDataManager.getInstance(getActivity()).getTagStatByMood(type == TYPE_POSITIVE);
		tagList.setItems(tags, type == TYPE_NEGATIVE);
		if (tags.size() == 0) {
			noTags.setVisibility(View.VISIBLE);
		} else {
			noTags.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// This saves the carousel's current selection, not the field, so a position that was never
		// reported by the listener is still kept. Without a view yet, the restored field is kept.
		outState.putInt(CAROUSEL_POSITION, carousel != null ? carousel.getSelectedItemPosition() : carouselPosition);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Only a click on the position one below the carousel's selected position opens the
		// pictures, and the placeholder shown when there are no entries has id -1, so it is
		// ignored.
		if (carousel.getSelectedItemPosition() - 1 == position && id != -1L) {
			Intent intent = new Intent(getActivity(), ViewPicturesActivity.class);
			// The picture screen's types differ from the TYPE_ constants.
			intent.putExtra(ViewPicturesActivity.ENTRY_TYPE_KEY, type == TYPE_POSITIVE ? ViewPicturesActivity.ENTRY_TYPE_GOOD : ViewPicturesActivity.ENTRY_TYPE_BAD);
			// The adapter's long id is narrowed to int for the extra.
			intent.putExtra(ViewPicturesActivity.ENTRY_ID_KEY, (int) id);
			startActivity(intent);
		}
	}

	@Override
	public void onTagItemClicked(MoodTagStat moodTagStat) {
		startActivity(new Intent(getActivity(), EntryByTagActivity.class).putExtra(EntryByTagActivity.TAG_KEY, moodTagStat.getTag()));
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			swipeDown = true;
			// The tap branch on up uses this margin rather than the margin at release.
			downMargin = ((ViewGroup.MarginLayoutParams)tagBox.getLayoutParams()).topMargin;
			return true;
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			swipeDown = false;
			// A running animation is stopped so the new one starts from the current margin; a
			// single Scroll object is built on first use and reused after that.
			if (scroll != null) {
				scroll.forceFinished();
			} else {
				scroll = new Scroll(getActivity());
			}
			// A short tap toggles the panel; otherwise it snaps to the nearer edge
			int topMargin = ((ViewGroup.MarginLayoutParams)tagBox.getLayoutParams()).topMargin;
			// Example with carouselHeight 300: a drag released at margin 200 snaps to 300, and one
			// released at 120 snaps to 0. A tap that began at 300 goes to 0, and one that began at
			// 0 goes to 300.
			int targetHeight = topMargin > carouselHeight / 2 ? carouselHeight : 0;
			boolean click = motionEvent.getEventTime() - motionEvent.getDownTime() <= CLICK_TIME;
			if (click) {
				targetHeight = downMargin > carouselHeight / 2 ? 0 : carouselHeight;
			}
			scroll.start(SCROLL_DURATION, targetHeight);
			return true;
		} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (swipeDown) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tagBox.getLayoutParams();

				PointF point;
				// PointerCoords.getPointerCoords needs API level 9; older devices read the first
				// pointer with getX/getY.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
					motionEvent.getPointerCoords(0, coords);
					point = new PointF(coords.x, coords.y);
				} else {
					point = new PointF(motionEvent.getX(0), motionEvent.getY(0));
				}

				// The pointer's y within the swipe button, rounded by adding 0.5, is added to the
				// current margin, and the result is clamped to 0..carouselHeight.
				int newHeight = Math.max(0, Math.min(lp.topMargin + (int)(point.y + 0.5), carouselHeight));
				lp.setMargins(lp.leftMargin, newHeight, lp.rightMargin, lp.bottomMargin);
				tagBox.setLayoutParams(lp);

				ViewGroup.MarginLayoutParams carouselParams = (ViewGroup.MarginLayoutParams) carousel.getLayoutParams();
				// A negative top margin of carouselHeight - newHeight pulls the carousel up out of
				// view. For example, carouselHeight 300 and newHeight 100 give -200, and newHeight
				// 300 gives 0.
				carouselParams.topMargin = -(carouselHeight - newHeight);
				carousel.setLayoutParams(carouselParams);

				ViewGroup.MarginLayoutParams noPhotoParams = (ViewGroup.MarginLayoutParams) noPhoto.getLayoutParams();
				noPhotoParams.topMargin = -(carouselHeight - newHeight);
				noPhoto.setLayoutParams(noPhotoParams);

				return true;
			}
		} else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
			return true;
		}
		return false;
	}

	/**
	 * Animates the tag box margin with a Scroller and reposts itself on the fragment's view for
	 * each frame until the scroller reports that it is done.
	 */
	private class Scroll implements Runnable {
		private final Scroller scroller;

		private int startButtonHeight;
		private int startBoxPadding;
		private Context context;
		/**
		 * Margin at the start of the animation, the base for the progress ratio in run.
		 */
		private int startY;
		/**
		 * True when the target is the open end, carouselHeight, rather than 0.
		 */
		private boolean directionBottom;

		public Scroll(Context context) {
			scroller = new Scroller(context);
			this.context = context;
		}

		void start(int scrollTime, int targetHeight) {
			int topMargin = ((ViewGroup.MarginLayoutParams) tagBox.getLayoutParams()).topMargin;
			directionBottom = targetHeight != 0;
			// The scroller's y runs from the current margin to targetHeight, so getCurrY gives the
			// margin for each frame.
			scroller.startScroll(0, topMargin, 0, targetHeight - topMargin, scrollTime);

			startY = topMargin;
			ViewGroup.MarginLayoutParams bp = (ViewGroup.MarginLayoutParams) swipeButton.getLayoutParams();
			// The starting button height and tag-list top padding are recorded so that run can
			// interpolate from them.
			startButtonHeight = bp.height;
			startBoxPadding = tagList.getPaddingTop();

			getView().post(this);
		}

		@Override
		public void run() {
			// Once the scroller is done and no finger is down, only the button image is set:
			// swipe_button after opening, swipe_button_big after closing.
			if (scroller.isFinished() && !swipeDown) {
				swipeButton.setImageResource(directionBottom ? R.drawable.swipe_button : R.drawable.swipe_button_big);
				return;
			}

			boolean scrolling = scroller.computeScrollOffset();
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tagBox.getLayoutParams();
			int newHeight = Math.max(0, Math.min(scroller.getCurrY(), carouselHeight));
			lp.setMargins(lp.leftMargin, newHeight, lp.rightMargin, lp.bottomMargin);
			tagBox.setLayoutParams(lp);

			// Fraction of the distance covered. Example: opening from 100 with carouselHeight 300,
			// a margin of 200 gives 100 / 200 = 0.5.
			double progress = Math.abs(newHeight - startY) / (double)(directionBottom ? (carouselHeight - startY) : startY);

			// At the end point progress is forced to 1; this also covers a start already at the
			// end point, where the ratio would be 0/0.
			if (directionBottom && newHeight == carouselHeight || !directionBottom && newHeight == 0) {
				progress = 1;
			}

			ViewGroup.MarginLayoutParams bp = (ViewGroup.MarginLayoutParams) swipeButton.getLayoutParams();
			// The button height moves linearly from its starting height toward Utils.getPixelSize
			// for 22 when opening or 30 when closing, rounded by adding 0.5 before the cast.
			bp.height = (int)(directionBottom ? (
					Utils.getPixelSize(context, 22) + (startButtonHeight - Utils.getPixelSize(context, 22)) * (1 - progress) + 0.5
			) : (
					Utils.getPixelSize(context, 30) - (Utils.getPixelSize(context, 30) - startButtonHeight) * (1 - progress) + 0.5
			));
			swipeButton.setLayoutParams(bp);

			// The tag-list top padding follows the same interpolation, toward 20 when opening or
			// 35 when closing.
			int padding = (int)(directionBottom ? (
					Utils.getPixelSize(context, 20) + (startBoxPadding - Utils.getPixelSize(context, 20)) * (1 - progress) + 0.5
			) : (
					Utils.getPixelSize(context, 35) - (Utils.getPixelSize(context, 35) - startBoxPadding) * (1 - progress) + 0.5
			));
			tagList.setPadding(tagList.getPaddingLeft(), padding, tagList.getPaddingRight(), tagList.getPaddingBottom());

			ViewGroup.MarginLayoutParams carouselParams = (ViewGroup.MarginLayoutParams) carousel.getLayoutParams();
			carouselParams.topMargin = -(carouselHeight - newHeight);
			carousel.setLayoutParams(carouselParams);

			ViewGroup.MarginLayoutParams noPhotoParams = (ViewGroup.MarginLayoutParams) noPhoto.getLayoutParams();
			noPhotoParams.topMargin = -(carouselHeight - newHeight);
			noPhoto.setLayoutParams(noPhotoParams);

			// A destroyed view ends the animation.
			if (scrolling && getView() != null) {
				getView().post(this);
			}
		}

		void forceFinished() {
			// Has no effect when no animation is running.
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
			}
		}
	}

	/**
	 * Supplies entry thumbnails to the carousel; with no entries it reports a single item with no
	 * data, so the carousel shows one empty cell.
	 */
	private class CarouselAdapter extends BaseAdapter {
		private Activity context;
		private List<MoodEntry> items;

		private CarouselAdapter(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return items == null ? 1 : items.size();
		}

		@Override
		public MoodEntry getItem(int position) {
			return items != null && (position >= 0 && position < items.size()) ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// -1 marks the placeholder, which onItemClick checks for.
			return items != null && (position >= 0 && position < items.size()) ? items.get(position).getId() : -1L;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = View.inflate(context, R.layout.carousel_list_item, null);
				// Each cell is a square 95% of the carousel height, rounded; for example, 200 px
				// gives 190.
				int height = (int)(context.getResources().getDimension(R.dimen.carousel_height) * 0.95 + 0.5);
				view.setLayoutParams(new FrameLayout.LayoutParams(height, height));
			}

			if (items == null) {
				return view;
			}

			// The thumbnail URI is parsed and its path is loaded from file as a drawable.
			Drawable drawable = Drawable.createFromPath(Uri.parse(items.get(position).getThumbUri()).getPath());
			ImageView image = (ImageView) view.findViewById(R.id.image);

			// A reused cell's old bitmap is released with recycle() before the new image goes in;
			// the cast assumes the image holds a BitmapDrawable.
			if (image.getDrawable() != null && ((BitmapDrawable)image.getDrawable()).getBitmap() != null) {
				((BitmapDrawable) image.getDrawable()).getBitmap().recycle();
			}

			image.setImageDrawable(drawable);

			return view;
		}

		public void setItems(List<MoodEntry> items) {
			// An empty list is stored as null, so getCount reports the single placeholder.
			if (items.size() != 0) {
				this.items = items;
			} else {
				this.items = null;
			}
			notifyDataSetChanged();
		}
	}
}

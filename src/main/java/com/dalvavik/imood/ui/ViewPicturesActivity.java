/*
 * Pages full-screen through mood entries that have a picture. The entries are selected either by a
 * tag or by good/bad mood. An overlay box shows the date, the text with clickable hashtags, and an
 * edited marker. onResume calls updateData, which loads and reverses the list, hands it to the
 * adapter and picks the position, starting from the requested entry id. onPageSelected then fills
 * the overlay and recolors and retitles the action bar by mood. A quick tap on the pager toggles
 * the overlay. The edit dialog reloads the data on change, and a tag click opens that tag's list
 * and closes this screen.
 */
package com.dalvavik.imood.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.ui.fragment.EditEntryDialogFragment;
import com.dalvavik.imood.utils.TagMovementMethod;
import com.dalvavik.imood.utils.TagMovementMethodFroyo;
import com.dalvavik.imood.utils.TagSpan;
import com.dalvavik.imood.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewPicturesActivity extends SecureActivity implements ViewPager.OnPageChangeListener, TagSpan.OnTagClickListener {

	public static final String ENTRY_TYPE_KEY = "entryType";
	public static final String ENTRY_TAG_KEY = "entryTag";
	public static final String ENTRY_ID_KEY = "entryPosition";

	/**
	 * With ENTRY_TYPE_TAG, the entries come from the tag extra; the other two values choose good
	 * or bad mood entries.
	 */
	public static final int ENTRY_TYPE_TAG = 0;
	public static final int ENTRY_TYPE_GOOD = 1;
	public static final int ENTRY_TYPE_BAD = 2;

	private static final int UPDATE_TIME = 200;
	/**
	 * Longest down-to-up time, in milliseconds, that still counts as a tap.
	 */
	private static final int CLICK_TIME = 100;
	/**
	 * Longest finger travel for a tap; onCreate replaces 30 with Utils.getPixelSize for 20.
	 */
	private static float CLICK_MAX_COORD_DIF = 30f;
	private static final String CURRENT_POSITION_KEY = "currentPosition";
	private static final String BOX_VISIBILITY_KEY = "boxVisibility";
	private View edited;
	private View box;
	/**
	 * -1 means no position chosen yet; updateData then searches for startId.
	 */
	private int curPosition = -1;

	private static final int MESSAGE_REDRAW_TITLE = 2;

	private PointF downCoords;
	/**
	 * Redraws the action bar color when it receives MESSAGE_REDRAW_TITLE.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MESSAGE_REDRAW_TITLE:
					redrawTitle();
					break;
			}
		}
	};

	private ViewPager pager;
	private TextView text;
	private TextView date;

	private ImageAdapter adapter;
	private int type;
	private String tag;
	private int startId;

	/**
	 * curColor 0 means no mood color has been applied yet; onPageSelected relies on that.
	 */
	private int startColor;
	private int targetColor;
	private int curColor;

	private long clickTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CLICK_MAX_COORD_DIF = Utils.getPixelSize(this, 20);

		type = getIntent().getIntExtra(ENTRY_TYPE_KEY, ENTRY_TYPE_TAG);
		tag = getIntent().getStringExtra(ENTRY_TAG_KEY);
		startId = getIntent().getIntExtra(ENTRY_ID_KEY, 0);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.view_picture_activity);

		pager = (ViewPager) findViewById(R.id.pager);
		text = (TextView) findViewById(R.id.text);
		date = (TextView) findViewById(R.id.date);
		edited = findViewById(R.id.edited);

		box = findViewById(R.id.box);

		// The movement method, chosen by API level, lets touches reach the TagSpan clicks in the
		// text.
		final MovementMethod movementMethod = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				? TagMovementMethod.getInstance() : TagMovementMethodFroyo.getInstance();
		text.setMovementMethod(movementMethod);

		adapter = new ImageAdapter(this);
		pager.setAdapter(adapter);
		// Returns false, so the pager still gets every event and can swipe; taps are detected on
		// the side.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
						event.getPointerCoords(0, pc);
						downCoords = new PointF(pc.x, pc.y);
					} else {
						downCoords = new PointF(event.getX(0), event.getY(0));
					}
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					PointF curPoint;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
						event.getPointerCoords(0, pc);
						curPoint = new PointF(pc.x, pc.y);
					} else {
						curPoint = new PointF(event.getX(0), event.getY(0));
					}

					// registered click
					if (event.getEventTime() - event.getDownTime() <= CLICK_TIME &&
							getDistance(curPoint, downCoords) <= CLICK_MAX_COORD_DIF) {
						toggleBoxVisibility();
					}
				}
				return false;
			}
		});

		pager.setOnPageChangeListener(this);

		if (savedInstanceState != null) {
			curPosition = savedInstanceState.getInt(CURRENT_POSITION_KEY, -1);
			// Defaults to GONE when no visibility was saved.
			box.setVisibility(savedInstanceState.getInt(BOX_VISIBILITY_KEY, View.GONE));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.view_pictures_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.menu_edit:
				// With no entries there is nothing to edit, and curPosition would not index a list
				// item.
				if (adapter.items.size() == 0) {
					return true;
				}
				// curPosition indexes the adapter's reversed list, which is the same list shown by
				// the pager.
				MoodEntry entry = adapter.items.get(curPosition);
				// edit entry
				EditEntryDialogFragment fr = new EditEntryDialogFragment();
				fr.setEntry(entry);
				fr.setButtons(EditEntryDialogFragment.BUTTON_SHARE);
				fr.setListener(new EditEntryDialogFragment.OnDataChangedListener() {
					@Override
					public void onDataChanged() {
						updateData();
					}
				});
				fr.show(getSupportFragmentManager(), "fragment_edit_dialog");
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Straight-line distance; (0,0) to (3,4) gives 5.
	 */
	private float getDistance(PointF point, PointF point1) {
		return (float) Math.sqrt(
				(point.x - point1.x) * (point.x - point1.x) + (point.y - point1.y) * (point.y - point1.y)
		);
	}

	/**
	 * The fade animation is set before the visibility change so the change is animated.
	 */
	private void toggleBoxVisibility() {
		if (box.getVisibility() == View.VISIBLE) {
			box.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			box.setVisibility(View.GONE);
		}
		else {
			box.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			box.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_POSITION_KEY, curPosition);
		outState.putInt(BOX_VISIBILITY_KEY, box.getVisibility());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			curPosition = savedInstanceState.getInt(CURRENT_POSITION_KEY, -1);
			box.setVisibility(savedInstanceState.getInt(BOX_VISIBILITY_KEY, View.GONE));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateData();
	}

	/**
	 * finish() only schedules closing, so with an empty list the rest still runs: curPosition
	 * clamps to 0 and onPageSelected clears the overlay.
	 */
	private void updateData() {
		List<MoodEntry> entries;
		if (type == ENTRY_TYPE_TAG) {
			entries = IMoodDataManager.getInstance(this).getMoodEntryWithPicByTag(tag);
		}
		else {
			entries = IMoodDataManager.getInstance(this).getMoodEntryWithPicByMood(type == ENTRY_TYPE_GOOD);
		}

		if (entries.size() == 0) {
			finish();
		}

		// Reversed in place before use, so pager order is the opposite of the data manager's
		// order.
		Collections.reverse(entries);
		adapter.setItems(entries);

		// Only on the first load; afterwards the current position is kept. If startId is not
		// found, it stays -1 and is clamped to 0.
		if (curPosition == -1) {
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).getId() == startId) {
					curPosition = i;
					break;
				}
			}
		}

		// Example: after an edit shrinks the list from 5 to 3 with curPosition 4, it becomes 2.
		if (curPosition >= adapter.getCount()) {
			curPosition = adapter.getCount() - 1;
		}
		if (curPosition < 0) {
			curPosition = 0;
		}

		// Called directly so the overlay refreshes even when the pager is already on that item.
		onPageSelected(curPosition);
		pager.setCurrentItem(curPosition);
	}

	@Override
	public void onPageSelected(int position) {
		curPosition = position;
		// An index past the list (such as 0 on an empty list) clears the overlay and keeps the
		// title as it is.
		if (position >= adapter.items.size()) {
			edited.setVisibility(View.GONE);
			text.setText(null);
			date.setText(null);
			return;
		}

		MoodEntry entry = adapter.items.get(position);

		date.setText(Utils.getFullDateTimeString(this, entry.getCreated()));

		// INVISIBLE keeps the marker's layout space; GONE is only used when there is no entry.
		if (entry.getEdited() != null)
			edited.setVisibility(View.VISIBLE);
		else
			edited.setVisibility(View.INVISIBLE);

		SpannableString ss = new SpannableString(entry.getText());

		// A hashtag is # followed by word characters, hyphens or apostrophes; the span covers the
		// #, but the tag name drops it. Example: "#not-bad day" spans 0..8 with the name
		// "not-bad".
		Pattern p = Pattern.compile("#([\\w\\-']+)");
		Matcher m = p.matcher(entry.getText());
		while (m.find()) {
			int start = m.start(0);
			int end = m.end(0);
			String tagName = m.group(0).substring(1);
			ss.setSpan(new TagSpan(this, tagName, this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		text.setText(ss);

		int mood = entry.getMoodLevel();
		getSupportActionBar().setTitle(IMoodDataManager.getInstance(this).getMoodString(mood));

		// The previous color becomes the start; on the first selection, both start and current
		// jump straight to the target.
		startColor = curColor;
		targetColor = IMoodDataManager.getInstance(this).getMoodColor(mood);

		if (startColor == 0) {
			startColor = targetColor;
			curColor = targetColor;
		}

		clickTime = System.currentTimeMillis();

		redrawTitle();
	}

	/**
	 * Applies the target color at once, painting the action bar as a solid rectangle through an
	 * SRC color filter.
	 */
	private void redrawTitle(){
		curColor = targetColor;

		ShapeDrawable background = new ShapeDrawable();
		background.setShape(new RectShape());
		background.setColorFilter(new PorterDuffColorFilter(curColor,
				PorterDuff.Mode.SRC));
		getSupportActionBar().setBackgroundDrawable(background);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTagClicked(String clickedTag) {
		// Tapping the tag this screen already filters by does nothing.
		if (clickedTag.equals(tag)) {
			return;
		}

		startActivity(new Intent(this, EntryByTagActivity.class)
				.putExtra(EntryByTagActivity.TAG_KEY, clickedTag));

		// This screen closes so the tag list replaces it.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		IMoodDataManager.getInstance(this).startFlurrySession();
	}

	@Override
	protected void onStop() {
		super.onStop();

		IMoodDataManager.getInstance(this).endFlurrySession();
	}

	/**
	 * Each page's key object is its MoodEntry, so getItemPosition can track entries across
	 * reloads.
	 */
	private class ImageAdapter extends PagerAdapter {

		private List<MoodEntry> items;
		private Context context;

		private ImageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// items stays null until the first setItems, so the pager reports no pages until then.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View root = View.inflate(context, R.layout.image_page, null);

			Bitmap bitmap = null;
			try {
				// Reads the file twice: first only for bounds, then for a subsampled decode sized
				// to the display.
				String path = Uri.parse(items.get(position).getPhotoUri()).getPath();

				InputStream is = new FileInputStream(path);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, o);
				is.close();

				int iw = o.outWidth;
				int ih = o.outHeight;

				Display display = getWindowManager().getDefaultDisplay();
				int aw;
				int ah;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					display.getSize(size);
					aw = size.x;
					ah = size.y;
				}
				else {
					aw = display.getWidth();
					ah = display.getHeight();
				}

				InputStream imageStream = new FileInputStream(path);
				BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
				// Example: a 4000x3000 photo on a 1080x1920 display gives max(3, 1) = 3. A photo
				// smaller than the display gives 0, which BitmapFactory treats as 1.
				sampleOptions.inSampleSize = Math.max(iw / aw, ih / ah);

				bitmap = BitmapFactory.decodeStream(imageStream, null, sampleOptions);
				imageStream.close();
			} catch (IOException e) {
				// On a read failure, bitmap stays null and the page shows an empty image.
				Log.w("iMoodJournal", "cant decode image", e);
			}

			((ImageView) root.findViewById(R.id.image)).setImageBitmap(bitmap);
			// The view is tagged with its position, while the key returned is the entry;
			// isViewFromObject joins the two through items.
			root.setTag(position);

			container.addView(root);
			return items.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Looks up by the boxed position tag, not by the entry object.
			View view = container.findViewWithTag(position);
			if (view != null) {
				ImageView image = ((ImageView) view.findViewById(R.id.image));

				Drawable d = image.getDrawable();
				if (d != null && d instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) d;
					if (bd.getBitmap() != null)
						bd.getBitmap().recycle();
				}
				image.setImageBitmap(null);
				container.removeView(view);
			}

			System.gc();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The position is checked against the current list, which may have shrunk after a
			// reload.
			int position = (Integer) view.getTag();
			if (position < 0 || position >= getCount()) {
				return false;
			}
			MoodEntry item = items.get(position);

			return object != null && object.equals(item);
		}

		@Override
		public int getItemPosition(Object object) {
			MoodEntry entry = (MoodEntry) object;

			for (int i = 0; i < items.size(); i++) {
				MoodEntry candidate = items.get(i);
				if (entry.equals(candidate)) {
					return i;
				}
			}

			return POSITION_NONE;
		}

		/**
		 * Replaces the list and makes the pager recount and re-place its pages.
		 */
		public void setItems(List<MoodEntry> data) {
			items = data;
			notifyDataSetChanged();
		}
	}
}

/*
 * Shows a fixed set of tutorial pages in a swipeable pager, with a row of dot indicators painted
 * into a single bitmap below it. The dot bitmap is built lazily in pageSelected and released in
 * onPause. onResume therefore always repaints the strip from lastSelected. Reaching the last page
 * sets viewAll. On a first-run launch, that adds a Done menu item. It also makes back return
 * RESULT_OK. The two flags and the selected page are saved and restored across recreation.
 */
package com.dalvavik.imood.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;

public class TutorialActivity extends AppCompatActivity {

	/**
	 * Both the intent extra and the saved-state key; when true, there is no Up button, and Done
	 * appears only after the last page has been seen.
	 */
	public static final String FIRST_LOAD = "first";
	private static final String VIEW_ALL_KEY = "viewAll";

	private static final String SELECTED_PAGE = "selected_page";

	/**
	 * first marks a first-run launch; viewAll becomes true once the last page has been selected.
	 */
	private boolean first = false;
	private boolean viewAll = false;

	private ViewPager pager;

	// for nice dots
	private ImageView dots;
	private Bitmap dotNormal;
	private Bitmap dotSelected;
	/**
	 * One row of dotHeight-sized squares, one per page; null means pageSelected must rebuild it
	 * along with the canvas and the two dot bitmaps.
	 */
	private Bitmap dotsImage;
	private Canvas dotCanvas;
	private int dotHeight;
	/**
	 * Index of the dot currently painted as selected, so the next pageSelected can paint it back
	 * to normal.
	 */
	private int lastSelected = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent flag is read first; saved state, when present, then overrides both flags.
		if (getIntent().getBooleanExtra(FIRST_LOAD, false)) {
			first = true;
		}

		if (savedInstanceState != null) {
			first = savedInstanceState.getBoolean(FIRST_LOAD);
			viewAll = savedInstanceState.getBoolean(VIEW_ALL_KEY);
		}

		// Only non-first launches get Up; a first-run user leaves through Done or back.
		if (!first)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		dotHeight = getResources().getDimensionPixelSize(R.dimen.dot_height);

		setContentView(R.layout.tutorial_activity);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(1);

		dots = (ImageView) findViewById(R.id.dots);
		pager.setAdapter(new TutorialPagesAdapter(this));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				pageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Only recorded here; the strip itself is first painted from this value in onResume.
		lastSelected = 0;
		if (savedInstanceState != null)
			lastSelected = savedInstanceState.getInt(SELECTED_PAGE, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs after onCreate and after every onPause, which drops the bitmap, so this call
		// rebuilds the whole strip and marks the page.
		pageSelected(lastSelected);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(SELECTED_PAGE, pager.getCurrentItem());
		outState.putBoolean(VIEW_ALL_KEY, viewAll);
		outState.putBoolean(FIRST_LOAD, first);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			first = savedInstanceState.getBoolean(FIRST_LOAD);
			viewAll = savedInstanceState.getBoolean(VIEW_ALL_KEY);
			lastSelected = savedInstanceState.getInt(SELECTED_PAGE, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Detaches the bitmap from the view before recycling, then nulls every related field so
		// pageSelected sees dotsImage == null and starts over.
		if (dotsImage != null) {
			dots.setImageBitmap(null);
			dotsImage.recycle();
			dotCanvas = null;
			dotsImage = null;
			dotNormal = null;
			dotSelected = null;
		}

		System.gc();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// invalidateOptionsMenu in pageSelected re-runs this method once viewAll turns true.
		if (first && viewAll) {
			getMenuInflater().inflate(R.menu.tutorial_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Up and Done both close the tutorial with RESULT_OK.
			case android.R.id.home:
			case R.id.menu_done:
				setResult(RESULT_OK);
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Without the last page seen, back leaves whatever result was set before, which by default
		// is RESULT_CANCELED.
		if (viewAll) {
			setResult(RESULT_OK);
		}

		super.onBackPressed();
	}

	/**
	 * Example: dotHeight 20 and 7 pages give a 140x20 strip; selecting page 2 after page 0
	 * repaints x 0..20 as normal and x 40..60 as selected.
	 */
	private void pageSelected(int page) {

		if (dotsImage == null) {
			dotsImage = Bitmap.createBitmap(dotHeight * pager.getAdapter().getCount(), dotHeight,
					Bitmap.Config.ARGB_8888);

			dotNormal = ((BitmapDrawable)getResources().getDrawable(R.drawable.dot_normal)).getBitmap();
			dotSelected = ((BitmapDrawable) getResources()
					.getDrawable(R.drawable.dot_selected)).getBitmap();

			dotCanvas = new Canvas(dotsImage);

			for (int k = 0; k < pager.getAdapter().getCount(); k++) {
				dotCanvas.drawBitmap(dotNormal, null,
						new Rect(dotHeight * k, 0,
								dotHeight * (k + 1), dotHeight), null);
			}

			dots.setImageBitmap(dotsImage);
		}

		// Resets the clip to the full strip with REPLACE before each repaint.
		dotCanvas.clipRect(new Rect(0, 0, dotHeight * pager.getAdapter().getCount(), dotHeight),
				Region.Op.REPLACE);
		// The old dot is painted normal before the new one; when page equals lastSelected, the
		// selected dot is drawn on top, so it still shows.
		dotCanvas.drawBitmap(dotNormal, null,
				new Rect(lastSelected * dotHeight, 0,
						(lastSelected + 1) * dotHeight, dotHeight), null);
		dotCanvas.drawBitmap(dotSelected, null,
				new Rect(page * dotHeight, 0,
						(page + 1) * dotHeight, dotHeight), null);

		lastSelected = page;
		dots.invalidate();

		// With 7 pages, this fires on index 6.
		if (page == pager.getAdapter().getCount() - 1) {
			viewAll = true;

			invalidateOptionsMenu();
		}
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
	 * Builds each page from the resources named "tutorial_" plus the position, for both text and
	 * picture; the key object for a page is its Integer position.
	 */
	private class TutorialPagesAdapter extends PagerAdapter {

		private Context context;

		private TutorialPagesAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View root = View.inflate(context, R.layout.tutorial_page,	null);

			// show text
			String text = context.getResources().getString(
					context.getResources().getIdentifier("tutorial_" + position, "string", context.getPackageName()));
			((TextView) root.findViewById(R.id.text)).setText(Html.fromHtml(text));

			// show picture
			((ImageView) root.findViewById(R.id.image)).setImageResource(
					context.getResources().getIdentifier("tutorial_" + position, "drawable", context.getPackageName()));
			// The tag equals the key returned below; isViewFromObject and destroyItem find the
			// view through it.
			root.setTag(position);

			container.addView(root);
			return position;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the Integer position from instantiateItem, and findViewWithTag matches
			// it via equals.
			View view = container.findViewWithTag(object);
			if (view != null) {
				ImageView image = ((ImageView) view.findViewById(R.id.image));
				image.setImageBitmap(null);
				container.removeView(view);
			}

			System.gc();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object != null && object.equals(view.getTag());
		}

		@Override
		public int getCount() {
			// Must match the tutorial_0 … tutorial_6 string and drawable resources, since
			// getIdentifier looks each up by position.
			return 7;
		}
	}
}

/*
 * Shows a mood summary: average-mood bars for the last week, the last month and all time, plus a
 * three-page ViewPager of trend charts with a dot indicator. On resume, updateData starts a worker
 * thread that runs updateStat. updateStat reads the mood entries, sorts them into age buckets,
 * computes averages and draws three chart bitmaps. It then posts the results to the UI thread,
 * which resizes the bars and hands the bitmaps to SummaryTotalPagesAdapter. The adapter keys each
 * page by the time of its last setData call, so new data makes the pager rebuild its pages.
 * pageSelected keeps one bitmap of indicator dots in step with the current page; onPause frees it
 * and the next selection redraws it.
 */
package com.dalvavik.imood.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.utils.Utils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SummaryTotalFragment extends Fragment {

  /**
   * A chart whose Integer from Utils is 2 or less gets the no-data notice instead; see setData.
   */
  private static final int MIN_SHOW_RANK = 2;

  /**
   * These are the age buckets used by updateStat; their order matters because an entry's
   * classification only ever moves to a higher mode.
   */
  private static final int MODE_DAY = 0;
  private static final int MODE_WEEK = 1;
  private static final int MODE_MONTH = 2;
  private static final int MODE_ALL = 3;

  private static final String SELECTED_PAGE = "selected_page";

  /**
   * Index of the dot drawn as selected; pageSelected repaints this cell as normal before marking
   * the new page, and onResume reselects it after a restore.
   */
  private int lastSelected = 0;
  /**
   * Set once the views are looked up and never cleared; updateData checks it so updateStat never
   * runs before the views exist.
   */
  private boolean viewCreated = false;

  // weeks
  private View weekBackground;
  private TextView weekText;
  // months
  private View monthBackground;
  private TextView monthText;
  // total
  private View totalBackground;
  private TextView totalText;


  private ViewPager pager;

  /**
   * Indicator strip with one dotHeight-square cell per page, drawn through dotCanvas; it is null
   * after onPause, which makes pageSelected rebuild it.
   */
  private Bitmap dotsImage;
  private ImageView dots;
  private int dotHeight;
  private Bitmap dotNormal;
  private Bitmap dotSelected;
  private Canvas dotCanvas;

  /**
   * Full bar width in pixels, matching a displayed value of 10.
   */
  private float moodBarWidth;

  private SummaryTotalPagesAdapter adapter;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    dotHeight = getResources().getDimensionPixelSize(R.dimen.dot_height);
    moodBarWidth = getResources().getDimensionPixelSize(R.dimen.summary_mood_bar_width);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


    View v = inflater.inflate(R.layout.summary_total_fragment, container, false);

    return v;
  }

  @Override
  public void onViewCreated(View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewCreated = true;

    // weeks
    weekBackground = view.findViewById(R.id.week_mood);
    weekText = (TextView) view.findViewById(R.id.week_mood_label);
    // months
    monthBackground = view.findViewById(R.id.month_mood);
    monthText = (TextView) view.findViewById(R.id.month_mood_label);
    // total
    totalBackground = view.findViewById(R.id.total_mood);
    totalText = (TextView) view.findViewById(R.id.total_mood_label);

    pager = (ViewPager) view.findViewById(R.id.pager);
    pager.setOffscreenPageLimit(1);


    dots = (ImageView) view.findViewById(R.id.dots);

    // The adapter starts without data, so pages show no image and the no-data notice until
    // updateStat calls setData.
    adapter = new SummaryTotalPagesAdapter(getActivity());
    pager.setAdapter(adapter);

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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

    // A fresh view starts on the first dot; a saved bundle overrides this with the page stored by
    // onSaveInstanceState.
    lastSelected = 0;
    if (savedInstanceState != null) {
      // try to restore instance state
      lastSelected = savedInstanceState.getInt(SELECTED_PAGE, 0);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    updateData();
    // onPause freed the dot bitmap, so this rebuilds it with the stored page highlighted.
    pageSelected(lastSelected);
  }

  /**
   * Public so callers can refresh after entries change; statistics and charts are built off the UI
   * thread and posted back by updateStat.
   */
  public void updateData() {
    if (!viewCreated) return;
    final Activity activity = getActivity();
    new Thread(new Runnable() {
      @Override
      public void run() {
        updateStat(activity);
      }
    }).start();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Without a view yet there is no pager, and lastSelected stands in for it.
    outState.putInt(SELECTED_PAGE, pager != null ? pager.getCurrentItem() : lastSelected);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The strip is detached from the ImageView before it is recycled so the view never draws a
    // recycled bitmap; nulling the fields makes the next pageSelected rebuild everything.
    if (dotsImage != null) {
      // release images
      dots.setImageBitmap(null);
      dotsImage.recycle();
      dotCanvas = null;
      dotsImage = null;
      dotNormal = null;
      dotSelected = null;
    }
    System.gc();
  }

  // update page indicator dots
  private void pageSelected(int page) {
    // Runs on the first call after onCreate or onPause. It allocates one cell per page, e.g. 3
    // pages with dotHeight 20 give a 60x20 bitmap, and paints every cell as a normal dot.
    if (dotsImage == null) {
      dotsImage = Bitmap.createBitmap(dotHeight * pager.getAdapter().getCount(), dotHeight, Bitmap.Config.ARGB_8888);
      dotNormal = ((BitmapDrawable) getResources().getDrawable(R.drawable.dot_normal)).getBitmap();
      dotSelected = ((BitmapDrawable) getResources().getDrawable(R.drawable.dot_selected)).getBitmap();
      dotCanvas = new Canvas(dotsImage);
      for (int i=0; i<pager.getAdapter().getCount(); i++) {
        dotCanvas.drawBitmap(dotNormal, null, new Rect(dotHeight*i, 0, dotHeight*(i+1), dotHeight), null);
      }
      dots.setImageBitmap(dotsImage);
    }

    // REPLACE resets the clip to the whole strip so the two draws below are not limited by an
    // earlier clip.
    dotCanvas.clipRect(new Rect(0, 0, dotHeight * pager.getAdapter().getCount(), dotHeight), Region.Op.REPLACE);
    // Only two cells change per call: the old selection goes back to normal and the new page is
    // drawn selected. Moving from page 0 to page 2 with dotHeight 20 repaints x 0–20 and x 40–60.
    dotCanvas.drawBitmap(dotNormal, null, new Rect(lastSelected*dotHeight, 0, dotHeight*(lastSelected+1), dotHeight), null);
    dotCanvas.drawBitmap(dotSelected, null, new Rect(page*dotHeight, 0, dotHeight*(page+1), dotHeight), null);
    lastSelected = page;
    // The ImageView holds this same bitmap object, so it must be told to redraw to show the new
    // pixels.
    dots.invalidate();
  }

  /**
   * Runs on a worker thread, where it only reads data and draws bitmaps; every view change happens
   * inside the runOnUiThread block.
   */
  private void updateStat(final Activity activity) {
    // get mood entries
    final IMoodDataManager dataManager = IMoodDataManager.getInstance(activity);
    List<MoodEntry> entries = dataManager.getAllMoodEntry();

    Date now = new Date();
    Calendar nowCalendar = Calendar.getInstance();
    Calendar entryCalendar = Calendar.getInstance();

    // type carries over between entries and only increases, so once an entry falls outside a
    // window, every later entry is also counted as outside it.
    int type = MODE_DAY;
    int totalRank = 0;
    int totalCount = 0;
    int weekRank = 0;
    int weekCount = 0;
    int monthRank = 0;
    int monthCount = 0;
    for(MoodEntry entry : entries) {
      // check interval
      nowCalendar.setTime(now);
      entryCalendar.setTime(entry.getCreated());
      // The cases fall through on purpose. An entry within the last day leaves nowCalendar one day
      // back, so its week check reaches one day plus one week back, and its month check a further
      // month back. A failed check resets nowCalendar to now before the next window is subtracted.
      switch (type) {
        case MODE_DAY:
          nowCalendar.add(Calendar.DAY_OF_YEAR, -1);
          if (entryCalendar.after(nowCalendar)) {
            // include to week
          } else {
            // go to next type
            nowCalendar.setTime(now);
            type = MODE_WEEK;
          }
        case MODE_WEEK:
          nowCalendar.add(Calendar.WEEK_OF_YEAR, -1);
          if (entryCalendar.after(nowCalendar)) {
            // include to month
          } else {
            // go to next type
            nowCalendar.setTime(now);
            type = MODE_MONTH;
          }
        case MODE_MONTH:
          // No reset is needed here, since MODE_ALL has no further check.
          nowCalendar.add(Calendar.MONTH, -1);
          if (entryCalendar.after(nowCalendar)) {
          } else {
            // go to next type
            type = MODE_ALL;
          }
          break;
      }

      // Falls through so each entry counts in its own bucket and every wider one: a day or week
      // entry adds to week, month and total; a month entry adds to month and total; an older entry
      // adds only to total.
      switch (type) {
        case MODE_DAY:
        case MODE_WEEK:
          weekRank += entry.getMoodLevel();
          weekCount++;
        case MODE_MONTH:
          monthRank += entry.getMoodLevel();
          monthCount++;
        case MODE_ALL:
          totalRank += entry.getMoodLevel();
          totalCount++;
          break;
      }
    }
    // -1 marks an average that is not shown; the UI block checks for it.
    final float totalAverage = (totalCount != 0) ? ((float)totalRank/totalCount) : -1;
    // The week average shows only when some entries are older than the week. Example: with 5
    // entries, 2 in the week and 1 more in the month, week is 2 of 5 and month 3 of 5, so both
    // show. If all 5 were in the week, week and month both become -1 and only the total shows.
    final float weekAverage = (weekCount < totalCount && weekCount != 0) ? ((float)weekRank/weekCount) : -1;
    final float monthAverage = (monthCount > weekCount && monthCount < totalCount && monthCount != 0) ? ((float)monthRank / monthCount) : -1;

    // The list is put in the reverse of MoodEntry's natural order only after counting, so only the
    // chart drawers see this order.
    Collections.sort(entries, Collections.reverseOrder());

    // Each Integer returned with a bitmap is what setData compares with MIN_SHOW_RANK.
    final Pair<Bitmap, Integer> dayBitmap = Utils.drawDayTrend(activity, entries, 450, 345);
    final Pair<Bitmap, Integer> weekBitmap = Utils.drawWeekTrend(activity, entries, 450, 345);
    final Pair<Bitmap, Integer> totalBitmap = Utils.drawTotalTrend(activity, entries, 450, 345);

    // Views may only change on the UI thread, so the averages and bitmaps are handed over as final
    // locals.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (totalAverage != -1) {
          totalBackground.setVisibility(View.VISIBLE);
          totalBackground.setBackgroundColor(Utils.getMoodColor(activity, totalAverage));
          ViewGroup.LayoutParams layoutParams = totalBackground.getLayoutParams();
          // The bar and label show 10 minus the average. For example, an average of 3.0 gives a
          // label of "7.0" and a width of 70% of moodBarWidth.
          layoutParams.width = (int)(moodBarWidth * ((10f-totalAverage)/10f));
          totalBackground.setLayoutParams(layoutParams);
          totalText.setText(String.format("%.1f", (10f-totalAverage)));
        } else {
          totalBackground.setVisibility(View.GONE);
          totalText.setText(R.string.not_enough_data);
        }
        if (weekAverage != -1) {
          weekBackground.setVisibility(View.VISIBLE);
          weekBackground.setBackgroundColor(Utils.getMoodColor(activity, weekAverage));
          ViewGroup.LayoutParams layoutParams = weekBackground.getLayoutParams();
          layoutParams.width = (int)(moodBarWidth * ((10f-weekAverage)/10f));
          weekBackground.setLayoutParams(layoutParams);
          weekText.setText(String.format("%.1f", (10f-weekAverage)));
        } else {
          weekBackground.setVisibility(View.GONE);
          weekText.setText(R.string.not_enough_data);
        }
        if (monthAverage != -1) {
          monthBackground.setVisibility(View.VISIBLE);
          monthBackground.setBackgroundColor(Utils.getMoodColor(activity, monthAverage));
          ViewGroup.LayoutParams layoutParams = monthBackground.getLayoutParams();
          layoutParams.width = (int)(moodBarWidth * ((10f-monthAverage)/10f));
          monthBackground.setLayoutParams(layoutParams);
          monthText.setText(String.format("%.1f", (10f - monthAverage)));
        } else {
          monthBackground.setVisibility(View.GONE);
          monthText.setText(R.string.not_enough_data);
        }
        // update pager
        adapter.setData(dayBitmap, weekBitmap, totalBitmap);
        pager.invalidate();
      }
    });
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Inner Classes
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private class SummaryTotalPagesAdapter extends PagerAdapter {

    private Context context;

    // chart pages
    private Bitmap[] images;
    /**
     * Both arrays are indexed by page: 0 all-time, 1 weekly, 2 daily, as setData fills them; the
     * same index picks the chart_info strings in instantiateItem.
     */
    private boolean[] showChart;
    /**
     * Time of the latest setData call; it forms the high part of every page key.
     */
    private long lastUpdate;

    private SummaryTotalPagesAdapter(Context context) {
      this.context = context;
      images = new Bitmap[getCount()];
      showChart = new boolean[getCount()];
    }

    @Override
    public int getCount() {
      return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Each page is inflated with the bitmap and flag current at this moment; later data reaches
      // it only when the pager rebuilds the page.
      View v = View.inflate(context, R.layout.chart_page, null);

      // set image
      ImageView image = (ImageView) v.findViewById(R.id.image);
      image.setImageBitmap(images[position]);

      // no data text
      final View noData = v.findViewById(R.id.no_data);
      // Captured once, so the click handlers keep this value even if setData later changes
      // showChart.
      final boolean show = showChart[position];
      noData.setVisibility((show ? View.GONE : View.VISIBLE));

      // info
      final View info = v.findViewById(R.id.info);
      ((TextView) v.findViewById(R.id.title)).setText(
          context.getResources().getString(context.getResources().getIdentifier("chart_info_title_"+position,  "string", context.getPackageName())));
      ((TextView) v.findViewById(R.id.text)).setText(
          context.getResources().getString(context.getResources().getIdentifier("chart_info_"+position,  "string", context.getPackageName())));
      v.findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          toggleInfo(info, noData, show);
        }
      });
      v.findViewById(R.id.info_box).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          toggleInfo(info, noData, show);
        }
      });

      // set tag
      v.setTag(position);

      // add to container
      container.addView(v);
      // Key = lastUpdate*10 + position, e.g. lastUpdate 1000 and page 2 give 10002; this works
      // because there are fewer than 10 pages. The view's position tag lets destroyItem and
      // isViewFromObject find it again.
      return lastUpdate*10+position; // instead of object, return some unique long
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // GC view
      View v = container.findViewWithTag(position);
      // The lookup uses the position tag, not the key, so it also finds pages built before the
      // last setData.
      if (v != null) {
        ImageView image = (ImageView) v.findViewById(R.id.image);
        // The bitmap is detached before removal, since setData may already have recycled it.
        image.setImageBitmap(null);
        container.removeView(v);
      }
      System.gc();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Adding the Integer tag to a long gives a Long, so equals matches the Long key only when
      // both lastUpdate and position agree.
      if ((object != null) && (object.equals(lastUpdate*10 + (Integer) view.getTag())))
        return true;

      return false;
    }

    @Override
    public int getItemPosition(Object object) {
      int position = POSITION_NONE;

      // check object
      long pageKey = (Long)object;
      // Keys from an earlier setData give POSITION_NONE: with lastUpdate now 2000, key 10002
      // divides to 1000, so the pager destroys that page and instantiates it again.
      if (pageKey/10 == lastUpdate) {
        position = (int)(pageKey % 10);
      }

      return position;
    }

    public void setData(Pair<Bitmap, Integer> day, Pair<Bitmap, Integer> week, Pair<Bitmap, Integer> total) {
      // Updated first, so every existing page key is stale by the time notifyDataSetChanged asks
      // for positions.
      lastUpdate = System.currentTimeMillis();

      // drawing day
      if (images[2] != null) images[2].recycle();
      // The old bitmap is recycled as it is replaced; pages still showing it are rebuilt after
      // notifyDataSetChanged.
      images[2] = day.first;
      // The flag and the tracked event use the same test: a count of 3 shows the chart, while 2
      // shows the no-data notice.
      showChart[2] = (day.second > MIN_SHOW_RANK);
      IMoodDataManager.getInstance(context).trackFlurryEvent(
          "MoodSummaryTotal show daily chart",
          new Pair<String, String>("EnoughData", (day.second > MIN_SHOW_RANK) ? "Yes" : "No"));

      // drawing week
      if (images[1] != null) images[1].recycle();
      images[1] = week.first;
      showChart[1] = (week.second > MIN_SHOW_RANK);
      IMoodDataManager.getInstance(context).trackFlurryEvent(
          "MoodSummaryTotal show weekly chart",
          new Pair<String, String>("EnoughData", (week.second > MIN_SHOW_RANK) ? "Yes" : "No"));

      // drawing total
      if (images[0] != null) images[0].recycle();
      images[0] = total.first;
      showChart[0] = (total.second > MIN_SHOW_RANK);
      IMoodDataManager.getInstance(context).trackFlurryEvent(
          "MoodSummaryTotal show all-time chart",
          new Pair<String, String>("EnoughData", (total.second > MIN_SHOW_RANK) ? "Yes" : "No"));

      notifyDataSetChanged();
    }

    /**
     * show is the page's chart flag; the no-data notice toggles only when the chart is hidden, so
     * the info box takes its place and then gives it back.
     */
    private void toggleInfo(View info, View noData, boolean show) {
      // Current visibility decides the direction, so repeated taps alternate between showing and
      // hiding.
      if (info.getVisibility() == View.GONE) {
        // show info
        info.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        info.setVisibility(View.VISIBLE);
        if (!show) {
          noData.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
          noData.setVisibility(View.GONE);
        }
      } else {
        // remove info
        info.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        info.setVisibility(View.GONE);
        if (!show) {
          noData.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
          noData.setVisibility(View.VISIBLE);
        }
      }
    }
  }
}

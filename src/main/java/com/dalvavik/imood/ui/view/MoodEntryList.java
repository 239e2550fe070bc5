/*
 * Draws a horizontally scrolling chart of mood entries and lets the user pick one. The outer
 * scroll view holds a single inner view. The inner view groups entries by calendar day and draws
 * one label column per day plus one bar column per entry, with a selector knob on a strip along
 * the bottom. Touches reach the inner view first through the outer onTouchEvent. A tap, or a drag
 * on the bottom strip, calls select, which scrolls the column into view and notifies the listener.
 * Column scale and knob position animate over UPDATE_TIME ms because onDraw keeps invalidating
 * until both settle.
 */
package com.dalvavik.imood.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hosts one InnerList child. The scroll field mirrors the horizontal offset so it survives
 * relayout and state restore.
 */
public class MoodEntryList extends HorizontalScrollView {

	/**
	 * Receives getCount() - selected - 1, which is the entry column index counted from the right
	 * end of the chart.
	 */
	public interface OnItemClickListener {
		public void onItemClicked(int position);
	}

	private InnerList list;
	/**
	 * Holds -1 until the first layout, which then scrolls to the right end. After that,
	 * onScrollChanged keeps it equal to the current offset.
	 */
	private int scroll = 0;

	/**
	 * Is measured as wide as all its columns and draws in content coordinates. It reads the
	 * parent's scrollX to skip columns outside the viewport.
	 */
	private static class InnerList extends View {

		/**
		 * Wraps a MoodEntry with an animation progress, scale, that runs from 0 (plain bar) to 1
		 * (full selected look).
		 */
		private class Entry {
			public MoodEntry entry;
			public float scale = 0;

			private Entry(MoodEntry entry) {
				this.entry = entry;
			}
		}

		/**
		 * Animation length in ms. Because it is a float, elapsed/UPDATE_TIME yields a fraction
		 * rather than integer division.
		 */
		private static final float UPDATE_TIME = 200;
		private static final int INVALIDATE_DELAY = 25;

		/**
		 * Is replaced in init by the system touch slop. It is the largest horizontal finger travel
		 * that still counts as a tap.
		 */
		private static float CLICK_MAX_COORD_DIF = 30;
		private static final int CLICK_TIME = 100;

		private static final int MESSAGE_INVALIDATE = 2;
		private static final int MESSAGE_SCROLL = 3;

		/**
		 * Holds the caller's list after sorting. Its size is the entry count used by getCount,
		 * getItem and onMeasure.
		 */
		private List<MoodEntry> rawItems;
		/**
		 * Maps each day's midnight to its entries. Being a TreeMap, it iterates days in ascending
		 * order, and onDraw and every hit-test walk it in that same order.
		 */
		private Map<Date, List<Entry>> items;
		private float itemWidth, textSize, selectorHeight;
		private long lastDrawTime;
		/**
		 * True if currently in "selector move" mode
		 */
		private boolean modeSelect = false;
		private Drawable selectorBackground, selectorDot;
		private Drawable selector;
		/**
		 * selectorX is the knob's target centre in content coordinates, lastSelectorX is where the
		 * current knob animation starts, and selectorDrawX is where the knob is actually drawn.
		 */
		private float selectorX, lastSelectorX, selectorDrawX;
		/**
		 * Counts entry columns left to right across all days, skipping label columns. It is
		 * compared against the running place counter in onDraw.
		 */
		private int selected = 0;
		/**
		 * lastSelectTime drives column scaling in updateEntry; pointerUpTime drives the knob slide
		 * in onDraw.
		 */
		private long lastSelectTime, pointerUpTime;

		private OnItemClickListener onItemClickListener;
		private PointF downCoords;

		/**
		 * MESSAGE_SCROLL replays a copied move event, so edge auto-scroll keeps going while the
		 * finger is still.
		 */
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == MESSAGE_INVALIDATE) {
					postInvalidate();
				} else if (msg.what == MESSAGE_SCROLL) {
					onTouchEvent((MotionEvent) msg.obj);
				}
			}

		};

		public InnerList(Context context) {
			super(context);

			init();
		}

		public InnerList(Context context, AttributeSet attrs) {
			super(context, attrs);

			init();
		}

		public InnerList(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

			init();
		}

		private void init() {
			CLICK_MAX_COORD_DIF = ViewConfiguration.get(getContext())
					.getScaledTouchSlop();

			selectorBackground = getResources().getDrawable(
					R.drawable.selector_background);
			selectorDot = getResources().getDrawable(R.drawable.selector_dot);
			selector = getResources().getDrawable(R.drawable.selector);
			itemWidth = getResources().getDimension(
					R.dimen.mood_list_item_width);
			textSize = getResources().getDimension(R.dimen.mood_list_text_size);
			selectorHeight = getResources().getDimension(
					R.dimen.mood_list_selector_height);

			this.rawItems = new ArrayList<MoodEntry>();
			this.items = new TreeMap<Date, List<Entry>>();
		}

		/**
		 * Sorts the caller's list in place and keeps that reference. Each entry is bucketed by its
		 * creation time truncated to local midnight. Inserting at index 0 reverses the order
		 * within a day: sorted A, B, C on one day are stored as C, B, A. The selected index is not
		 * reset here.
		 */
		public void setItems(List<MoodEntry> items) {
			Collections.sort(items);
			this.rawItems = items;
			this.items = new TreeMap<Date, List<Entry>>();

			final Calendar calendar = Calendar.getInstance();

			for (MoodEntry entry : this.rawItems) {
				calendar.setTime(entry.getCreated());
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				Date date = calendar.getTime();

				List<Entry> dateEntries = this.items.get(date);

				if (dateEntries == null) {
					dateEntries = new ArrayList<Entry>();
				}

				dateEntries.add(0, new Entry(entry));

				this.items.put(date, dateEntries);
			}
		}

		/**
		 * Width is one itemWidth per entry plus one per day, plus 10dp. For example, 5 entries
		 * over 2 days with itemWidth 40 px gives 280 px + 10dp. Height is taken from the spec
		 * whatever its mode.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			int measuredWidth = 0;

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			if (rawItems != null && this.items != null) {
				measuredWidth = (int) (itemWidth * rawItems.size() + itemWidth
						* items.size()
						+ Utils.getPixelSize(getContext(), 10) + 0.5);
			}

			setMeasuredDimension(measuredWidth, measuredHeight);
		}

		public int getCount() {
			return rawItems != null ? rawItems.size() : 0;
		}

		/**
		 * Reverses the index: position 0 returns the last element of rawItems.
		 */
		public MoodEntry getItem(int position) {
			int newPosition = getCount() - position - 1;

			return rawItems != null ? rawItems.get(newPosition) : null;
		}

		/**
		 * Scrolls the parent only as far as needed. If the column's right edge is past the
		 * viewport, it is aligned to the right edge; if its left edge is before the scroll offset,
		 * it is aligned to the left. The listener also fires when selection is set
		 * programmatically.
		 */
		public void select(int position) {
			selected = position;
			lastSelectTime = System.currentTimeMillis();
			invalidate();

			int selectedX = getItemLeftByPosition(selected);

			if (selectedX + itemWidth > ((HorizontalScrollView) getParent())
					.getScrollX()
					+ ((HorizontalScrollView) getParent()).getWidth()) {
				((HorizontalScrollView) getParent())
						.smoothScrollTo(
								(int) (selectedX + itemWidth
										- ((HorizontalScrollView) getParent())
												.getWidth() + 0.5), 0);
			} else if (selectedX < ((HorizontalScrollView) getParent())
					.getScrollX()) {
				((HorizontalScrollView) getParent()).smoothScrollTo(selectedX,
						0);
			}

			if (onItemClickListener != null) {
				onItemClickListener.onItemClicked(getCount() - selected - 1);
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			// Spans from 5dp before the first column's right edge to 5dp short of the view's right
			// edge. Vertically it runs from 15dp below the strip top to 5dp above the bottom.
			this.selectorBackground
					.setBounds(
							(int) (itemWidth
									- Utils.getPixelSize(getContext(), 5) + 0.5),
							(int) (getHeight()
									- selectorHeight
									+ Utils.getPixelSize(getContext(), 15) + 0.5),
							(int) (getWidth()
									- Utils.getPixelSize(getContext(), 5) + 0.5),
							(int) (getHeight()
									- Utils.getPixelSize(getContext(), 5) + 0.5));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			lastDrawTime = System.currentTimeMillis();
			// Vertical centre of the selector background: its bottom is at height - 5dp and its
			// height is selectorHeight - 20dp, as set in onLayout.
			float selectorCenterY = getHeight()
					- Utils.getPixelSize(getContext(), 5)
					- (selectorHeight - Utils.getPixelSize(getContext(), 20))
					/ 2;
			selectorBackground.draw(canvas);

			float scrollX = ((HorizontalScrollView) getParent()).getScrollX(), scrollWidth = ((HorizontalScrollView) getParent())
					.getWidth();
			// textY leaves room for the value labels above the bars, and bottomY is the top of the
			// selector strip. Bars occupy plotHeight between them.
			float x = 0, textY = textSize + 10, bottomY = getHeight()
					- selectorHeight, plotHeight = bottomY - textY;

			boolean needsRedraw = false;

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(textSize);

			int place = 0;

			Path selectedPath = null;
			Entry selectedEntry = null;
			float dateX = 0;

			for (Date date : this.items.keySet()) {
				boolean dateLabelShown = false;

				// If the day's label column is visible, the label stays there. Otherwise the inner
				// loop pins it to the viewport's left edge.
				if (x >= scrollX) {
					dateX = x;
					dateLabelShown = true;
				}

				x += itemWidth;

				List<Entry> dateEntries = this.items.get(date);

				for (int j = 0; j < dateEntries.size(); j++) {
					Entry entry = dateEntries.get(j);

					// This column is off-screen, so only x and place advance; this keeps the
					// counters aligned with the hit-test methods.
					if (x + itemWidth < scrollX || x >= scrollX + scrollWidth) {
						x += itemWidth;
						place++;

						continue;
					}

					if (!dateLabelShown) {
						// Pins the label at scrollX. On the day's last column it uses min(scrollX,
						// x), so the label leaves the screen together with that column.
						dateX = j == dateEntries.size() - 1 ? Math.min(scrollX,
								x) : scrollX;
						dateLabelShown = true;
					}

					// Level 0 reaches textY and level 10 sits at bottomY, and the printed value is
					// 10 - level. Example: level 3 with plotHeight 200 gives entryY = textY + 60
					// and the label "7".
					float entryY = textY + plotHeight / 10f * entry.entry.getMoodLevel();

					float centerX = x + itemWidth / 2;
					// Draws a bar with a point at the bottom centre. At scale 0 the sides are
					// inset 2 px and the point lies on bottomY. At scale 1 the sides stick out 2
					// px, the top rises 2 px and the point drops 10dp.
					Path path = new Path();
					path.moveTo(x - (entry.scale * 4 - 2), entryY - entry.scale
							* 2);
					path.lineTo(x + itemWidth + (entry.scale * 4 - 2), entryY
							- entry.scale * 2);
					path.lineTo(x + itemWidth + (entry.scale * 4 - 2), bottomY
							+ entry.scale * 2);
					path.lineTo(centerX, bottomY
							+ Utils.getPixelSize(getContext(), entry.scale * 10));
					path.lineTo(x - (entry.scale * 4 - 2), bottomY + entry.scale * 2);
					path.lineTo(x - (entry.scale * 4 - 2), entryY - entry.scale
							* 2);

					// The selected bar is held back and drawn after the rest of its day, so its
					// shadow lies over its neighbours.
					if (selected != place) {
						paint.setColor(Utils.getMoodColor(getContext(),
								entry.entry.getMoodLevel()));
						paint.setShadowLayer(entry.scale * 3, 0, entry.scale
								* 2, 0x80000000);
						canvas.drawPath(path, paint);
						paint.setShadowLayer(0, 0, 0, 0x80000000);

						needsRedraw |= updateEntry(entry, place);
					} else {
						selectedPath = path;
						selectedEntry = entry;
					}

					paint.setColor(selected != place ? 0xff938369 : 0xff000000);
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(String.valueOf(10
							- entry.entry.getMoodLevel()), x + itemWidth / 2,
							entryY - 5, paint);
					paint.setTextAlign(Paint.Align.LEFT);

					float dotSize = Utils.getPixelSize(getContext(), 3);

					selectorDot.setBounds(
							(int) (centerX - dotSize + 0.5),
							(int) (selectorCenterY - dotSize + 0.5),
							(int) (centerX + dotSize + 0.5),
							(int) (dotSize + selectorCenterY + 0.5));
					selectorDot.draw(canvas);

					// While not dragging, the knob target follows the selected column's centre.
					// When lastSelectorX is still 0, the start is set to the same centre so the
					// knob does not slide in from the left edge.
					if (!modeSelect && selected == place) {
						selectorX = centerX;

						if (this.lastSelectorX == 0) {
							this.lastSelectorX = centerX;
						}
					}

					x += itemWidth;
					place++;
				}

				if (dateLabelShown) {
					// Draws the held-back selected bar. This only happens when some column of its
					// day was drawn, because that sets dateLabelShown.
					if (selectedPath != null && selectedEntry != null) {
						paint.setColor(Utils.getMoodColor(getContext(),
								selectedEntry.entry.getMoodLevel()));
						paint.setShadowLayer(selectedEntry.scale * 3, 0,
								selectedEntry.scale * 2, 0x80000000);
						canvas.drawPath(selectedPath, paint);
						paint.setShadowLayer(0, 0, 0, 0x80000000);

						needsRedraw |= updateEntry(selectedEntry, selected);

						selectedPath = null;
						selectedEntry = null;
					}

					canvas.save();
					// Rotated -90 degrees, the date reads bottom to top inside its label column,
					// starting 10 px above the strip.
					canvas.translate(
							dateX + itemWidth - (itemWidth - textSize) / 2, bottomY
									- 10);
					canvas.rotate(-90);
					paint.setColor(0xff938369);
					canvas.drawText(Utils.getShortDateString(getContext(), date),
							0, 0, paint);
					canvas.restore();
				}
			}

			// After a release or tap, the knob slides linearly from lastSelectorX over
			// UPDATE_TIME. Example: delta 80 at 100 ms gives lastSelectorX + 40. While dragging,
			// it steps 30 px toward the target. Setting lastSelectorX = selectorX makes the next
			// frame draw exactly at selectorX.
			if (selectorX != lastSelectorX) {
				float delta = selectorX - lastSelectorX;

				if (!modeSelect
						&& lastDrawTime - pointerUpTime < UPDATE_TIME) {
					selectorDrawX = lastSelectorX + (lastDrawTime - pointerUpTime)
							/ UPDATE_TIME * delta;
					needsRedraw = true;
				} else {
					lastSelectorX = selectorX;
					needsRedraw = true;

					if (!modeSelect) {
						selectorDrawX = lastSelectorX;
					} else if (selectorDrawX < selectorX) {
						selectorDrawX += 30;

						if (selectorDrawX > selectorX) {
							selectorDrawX = selectorX;
						}
					} else {
						selectorDrawX -= 30;

						if (selectorDrawX < selectorX) {
							selectorDrawX = selectorX;
						}
					}
				}
			} else {
				this.selectorDrawX = lastSelectorX;
			}

			float size = Utils.getPixelSize(getContext(), 11);

			this.selector.setBounds((int) (this.selectorDrawX - size + 0.5),
					(int) (selectorCenterY - size + 0.5),
					(int) (this.selectorDrawX + size + 0.5),
					(int) (selectorCenterY + size + 0.5));
			this.selector.draw(canvas);

			// Keeps requesting frames until updateEntry and the knob report that they have
			// settled.
			if (needsRedraw) {
				invalidate();
			}
		}

		/**
		 * Each frame moves scale toward its target by elapsed/UPDATE_TIME of the remaining gap.
		 * Example from scale 0: 50 ms gives 0.25; then 100 ms gives 0.25 + 0.5 × 0.75 = 0.625.
		 * Once UPDATE_TIME has passed, scale snaps to the target. Returns true when scale changed
		 * this frame.
		 */
		private boolean updateEntry(Entry entry, int index) {
			if (selected == index) {
				if (entry.scale < 1) {
					if (lastDrawTime - lastSelectTime < UPDATE_TIME) {
						entry.scale += (lastDrawTime - lastSelectTime)
								/ UPDATE_TIME * (1 - entry.scale);
					} else {
						entry.scale = 1;
					}

					return true;
				}
			} else {
				if (entry.scale > 0) {
					if (lastDrawTime - lastSelectTime < UPDATE_TIME) {
						entry.scale -= (lastDrawTime - lastSelectTime)
								/ UPDATE_TIME * entry.scale;
					} else {
						entry.scale = 0;
					}

					return true;
				}
			}

			return false;
		}

		/**
		 * DOWN enters select mode when it lands on the bottom strip. UP in select mode picks the
		 * nearest column; otherwise it is a tap if horizontal travel is within the slop. MOVE in
		 * select mode drags the knob. Any other case falls through to View handling, so the outer
		 * view can scroll.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				PointF downCoords;

				// PointerCoords needs API 9; older devices read getX/getY instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
					event.getPointerCoords(0, pointerCoords);

					downCoords = new PointF(pointerCoords.x, pointerCoords.y);
				} else {
					downCoords = new PointF(event.getX(0), event.getY(0));
				}

				if (downCoords.y >= getHeight() - selectorHeight
						&& downCoords.y < getHeight()) {
					this.modeSelect = true;
				}

				this.downCoords = downCoords;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (this.modeSelect) {
					handler.removeMessages(MESSAGE_SCROLL);

					this.pointerUpTime = System.currentTimeMillis();
					this.modeSelect = false;

					PointF coords;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
						event.getPointerCoords(0, pointerCoords);

						coords = new PointF(pointerCoords.x, pointerCoords.y);
					} else {
						coords = new PointF(event.getX(0), event.getY(0));
					}

					// Adding the parent's scroll turns the event's viewport x into the inner
					// view's content x.
					int position = getNearestItemPositionByCoords(
							coords.x
									+ ((HorizontalScrollView) getParent())
											.getScrollX(),
							coords.y
									+ ((HorizontalScrollView) getParent())
											.getScrollY());

					if (selected != position) {
						select(position);
					}

					return true;
				} else {
					PointF coords;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
						event.getPointerCoords(0, pointerCoords);

						coords = new PointF(pointerCoords.x, pointerCoords.y);
					} else {
						coords = new PointF(event.getX(0), event.getY(0));
					}

					if (getCoordXDif(coords, this.downCoords) <= CLICK_MAX_COORD_DIF) {
						this.pointerUpTime = System.currentTimeMillis();
						// Starts the knob slide from where it is drawn now, so it does not jump.
						this.lastSelectorX = this.selectorDrawX;

						int position = getItemPositionByCoords(
								coords.x
										+ ((HorizontalScrollView) getParent())
												.getScrollX(),
								coords.y
										+ ((HorizontalScrollView) getParent())
												.getScrollY());

						// A result of -1 (a label column or past the end) or any index outside the
						// list leaves the selection unchanged.
						if (selected != position && position >= 0 && position < getCount()) {
							select(position);
						}

						return true;
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (this.modeSelect) {
					PointF coords;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
						event.getPointerCoords(0, pointerCoords);

						coords = new PointF(pointerCoords.x, pointerCoords.y);
					} else {
						coords = new PointF(event.getX(0), event.getY(0));
					}

					// Within 100 px of either edge, scrolls by half the overshoot. A copy of the
					// event is reposted every INVALIDATE_DELAY ms, so scrolling continues while the
					// finger holds still. A move away from the edges or ACTION_UP removes the
					// pending repost.
					if (coords.x < 100) {
						((HorizontalScrollView) getParent())
								.scrollBy(
										-(int) (100 - coords.x + 0.5) / 2, 0);

						handler.removeMessages(MESSAGE_SCROLL);
						handler.sendMessageDelayed(
								Message.obtain(handler, MESSAGE_SCROLL, MotionEvent.obtain(event)),
								INVALIDATE_DELAY);
					} else if (coords.x > ((HorizontalScrollView) getParent())
							.getWidth() - 100) {
						((HorizontalScrollView) getParent())
								.scrollBy(
										(int) (coords.x - (((HorizontalScrollView) getParent())
												.getWidth() - 100) + 0.5) / 2,
										0);

						handler.removeMessages(MESSAGE_SCROLL);
						handler.sendMessageDelayed(
								Message.obtain(handler, MESSAGE_SCROLL, MotionEvent.obtain(event)),
								INVALIDATE_DELAY);
					} else {
						handler.removeMessages(MESSAGE_SCROLL);
					}

					// Clamps the knob between the first entry column (itemWidth) and 10dp short of
					// the right end.
					selectorX = coords.x
							+ ((HorizontalScrollView) getParent()).getScrollX();

					float selectorRadius = Utils.getPixelSize(getContext(), 10);

					if (selectorX > getWidth() - selectorRadius) {
						selectorX = getWidth() - selectorRadius;
					}

					if (selectorX < itemWidth) {
						selectorX = itemWidth;
					}

					invalidate();

					int position = getItemPositionByCoords(
							selectorX,
							coords.y
									+ ((HorizontalScrollView) getParent())
											.getScrollY());

					if (selected != position && position >= 0 && position < getCount()) {
						select(position);
					}

					return true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				if (this.modeSelect) {
					handler.removeMessages(MESSAGE_SCROLL);
					this.modeSelect = false;
				}
			}

			return super.onTouchEvent(event);
		}

		/**
		 * Returns -1 for label columns and for points past the last column. Example with itemWidth
		 * 40 and days holding 2 and 3 entries: x=60 gives 0, x=150 (day 2's label column) gives
		 * -1, and x=170 gives 2.
		 */
		private int getItemPositionByCoords(float x, float y) {
			int place = (int) (x / itemWidth);
			int position = 0;

			for (Date date : this.items.keySet()) {
				place -= 1;
				List<Entry> dateEntries = this.items.get(date);

				if (place >= dateEntries.size()) {
					place -= dateEntries.size();
					position += dateEntries.size();
				} else {
					return position + place;
				}

				if (place == 0) {
					return -1;
				}
			}

			return -1;
		}

		/**
		 * A label column maps to its day's first entry, and a point past the end maps to the last
		 * entry. With the same days as above, x=150 gives 2. With no items it returns -1.
		 */
		private int getNearestItemPositionByCoords(float x, float y) {
			int place = (int) (x / itemWidth);
			int position = 0;

			for (Date date : this.items.keySet()) {
				if (place == 0) {
					return position;
				}

				place -= 1;
				List<Entry> dateEntries = this.items.get(date);

				if (place >= dateEntries.size()) {
					place -= dateEntries.size();
					position += dateEntries.size();
				} else {
					return position + place;
				}
			}

			return getCount() - 1;
		}

		/**
		 * Repeats onDraw's x walk. With the same days as above, position 2 returns 160, the column
		 * hit-tested at x=170. An unknown position returns 0.
		 */
		private int getItemLeftByPosition(int position) {
			float x = 0;
			int place = 0;

			for (Date date : this.items.keySet()) {
				x += itemWidth;
				List<Entry> dateEntries = this.items.get(date);

				for (Entry entry : dateEntries) {
					if (place == position) {
						return (int) (x + 0.5);
					}

					place++;
					x += itemWidth;
				}
			}

			return 0;
		}

		private float getCoordXDif(PointF p1, PointF p2) {
			return Math.abs(p1.x - p2.x);
		}
	}

	/**
	 * Writes scroll after the superclass state, and the Parcel constructor reads it back in the
	 * same order.
	 */
	private static class SavedState extends BaseSavedState {

		public int scroll;

		public SavedState(Parcel source) {
			super(source);

			scroll = source.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);

			out.writeInt(scroll);
		}

		@Override
		public String toString() {
			return "MoodEntryList.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " scroll=" + scroll + "}";
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<MoodEntryList.SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}

		};

	}

	public MoodEntryList(Context context) {
		super(context);

		init();
	}

	public MoodEntryList(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public MoodEntryList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {
		list = new InnerList(getContext());
		// The child wraps its width so the scroll view can scroll it, and it fills the height used
		// by the bars and the strip.
		addView(list,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		setHorizontalScrollBarEnabled(false);
		scroll = -1;
		setFillViewport(false);
	}

	/**
	 * Both views need new layout because the child's width depends on the entry and day counts.
	 */
	public void setItems(List<MoodEntry> items) {
		list.setItems(items);
		list.requestLayout();
		requestLayout();
	}

	public int getCount() {
		return list.getCount();
	}

	/**
	 * The two reversals cancel, so this returns rawItems.get(position).
	 */
	public MoodEntry getItem(int position) {
		return list.getItem(list.getCount() - position - 1);
	}

	public void setSelectedItemPosition(int position) {
		// Position is counted from the right end. For example, with count 5, position 0 selects
		// internal column 4.
		list.select(list.getCount() - position - 1);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// On first layout, jumps to the newest entries at the right end; later layouts restore the
		// remembered offset.
		if (scroll == -1) {
			fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			scroll = getScrollX();
		} else {
			scrollTo(scroll, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(0x40000000);

		float y = getResources().getDimension(R.dimen.mood_list_text_size)
				+ 10;

		// Splits the area between the text row and the selector strip into 10 bands. The 11 lines
		// mark mood levels 0 to 10, drawn across the visible width at the current scroll offset.
		float h = (getHeight() - getPaddingTop() - getPaddingBottom() - y - getResources()
				.getDimension(R.dimen.mood_list_selector_height)) / 10;

		for (int i = 0; i < 11; i++) {
			canvas.drawLine(getScrollX(), y, getScrollX() + getWidth(), y,
					paint);
			y += h;
		}

		// Children are drawn after this, so the grid lies under the bars.
		super.onDraw(canvas);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		scroll = l;

		// The child culls columns and pins date labels by scroll offset, so it must redraw on
		// every scroll change.
		list.invalidate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		list.onItemClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The scroll view only handles the event when the inner view returns false.
		return list.onTouchEvent(ev) || super.onTouchEvent(ev);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState savedState = new SavedState(super.onSaveInstanceState());

		savedState.scroll = scroll;

		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SavedState) {
			SavedState savedState = (SavedState) state;

			super.onRestoreInstanceState(savedState.getSuperState());

			scroll = savedState.scroll;
		} else {
			super.onRestoreInstanceState(state);
		}
	}

}

/*
 * Draws ten stacked full-width colored bars, one per mood level, and turns touches into a chosen
 * level. onLayout builds the bars from IMoodDataManager colors and strings. onTouchEvent sets each
 * bar's animation mode and shadow flag, then sorts the list. onDraw advances scales and shadow
 * opacities one step per frame and re-posts an invalidate message every 25 ms until nothing is
 * still changing. onLayout must run before drawing or touch handling, since it creates the bar
 * list.
 */
package com.dalvavik.imood.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CaptureView extends View {
	private static final int PADDING_SIZE = 10;
	private static final int MESSAGE_INVALIDATE = 2;
	/**
	 * Milliseconds between animation frames; with SCALE_STEP of 0.01 a bar needs about ten frames,
	 * roughly 250 ms, to go from scale 1.0 to 1.1.
	 */
	private static final int INVALIDATE_DELAY = 25;

	/**
	 * Level marked with a white dot; the default -1 matches no bar because bar ids run 0 to 9, and
	 * the setter takes effect on the next draw.
	 */
	private int selectedMoodLevel = -1;
	private List<MoodView> moods;

	public interface OnCaptureClickListener {
		public void onCaptureClicked(int moodLevel);
	}

	/**
	 * Bound to the looper of the thread that constructs the view, so invalidate runs there; each
	 * redraw lets onDraw decide whether to schedule another frame.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MESSAGE_INVALIDATE) {
				invalidate();
			}
		}
	};
	/**
	 * Bar most recently under the finger, kept after release so onDraw can take the target shadow
	 * opacity from its scale and setShadow can find the bars below it.
	 */
	private MoodView lastSelectedView;
	private OnCaptureClickListener listener;

	/**
	 * MODE_SCALE_DOWN raises scale to SCALE_MAX and then becomes MODE_SCALE_SELECTED.
	 * MODE_SCALE_UP lowers scale to SCALE_MIN and then becomes MODE_SCALE_NORMAL.
	 */
	private class MoodView implements Comparable<MoodView> {
		public int id;
		public int color;
		public String text;
		public float top;
		public float left;
		public float right;
		public float bottom;
		public boolean shadow = false;
		public float shadowOpacity = 0;
		public float scale = 1;
		public int mode = MODE_SCALE_NORMAL;

		public static final float SCALE_MAX = 1.1f;
		public static final float SCALE_MIN = 1.0f;
		public static final float SCALE_STEP = 0.01f;
		public static final float SHADOW_STEP = 0.2f;

		public static final int MODE_SCALE_NORMAL = 0;
		public static final int MODE_SCALE_UP = 1;
		public static final int MODE_SCALE_DOWN = 2;
		public static final int MODE_SCALE_SELECTED = 3;

		/**
		 * Orders by mode, then by scale, so after sorting the growing and selected bars come last
		 * and are drawn over their neighbours; SELECTED (3) against NORMAL (0) gives 3, placing
		 * the selected bar after.
		 */
		@Override
		public int compareTo(MoodView another) {
			int cmp = mode - another.mode;
			return cmp != 0 ? cmp : (int) Math.signum(scale - another.scale);
		}
	}

	public CaptureView(Context context) {
		super(context);
	}

	public CaptureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Rebuilds all ten bars on every layout, so scales, modes and shadows restart at their
		// defaults.
		moods = new ArrayList<MoodView>();
		float padding = Utils.getPixelSize(getContext(), PADDING_SIZE);
		float innerTop = padding;
		float innerBottom = bottom - top - padding;
		// one row for each of the ten mood levels
		float cellHeight = (innerBottom - innerTop) / 10.0f;
		for (int i = 0; i < 10; i++) {
			MoodView mood = new MoodView();
			mood.id = i;
			mood.color = IMoodDataManager.getInstance(getContext())
					.getMoodColor(i);
			mood.text = IMoodDataManager.getInstance(getContext())
					.getMoodString(i);
			mood.top = innerTop;
			mood.left = padding;
			mood.right = padding + (right - left - padding * 2);
			innerTop += cellHeight;
			mood.bottom = innerTop;
			moods.add(mood);
		}
	}

	public void setSelectedMoodLevel(int selectedMoodLevel) {
		this.selectedMoodLevel = selectedMoodLevel;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Forces onLayout, which recreates the bars and so drops any leftover animation state when
		// visibility changes.
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Progress of the last selected bar from 0 at scale 1.0 to 1 at 1.1; scale 1.05 gives 0.5,
		// which caps how dark the shadows below it get.
		float selectedShadowOpacity = 0;
		if (lastSelectedView != null) {
			selectedShadowOpacity = (lastSelectedView.scale - 1)
					/ (MoodView.SCALE_MAX - MoodView.SCALE_MIN);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		float padding = Utils.getPixelSize(getContext(), PADDING_SIZE);
		boolean needMoreRedraws = false;
		for (MoodView mood : moods) {
			float scaleIncrement = (mood.scale - 1)
					/ (MoodView.SCALE_MAX - MoodView.SCALE_MIN);
			float centerX = (mood.left + mood.right) / 2;
			float centerY = (mood.top + mood.bottom) / 2;
			// Width grows by padding times progress and height by scale, both around the cell
			// center: a 40 px tall bar at scale 1.1 is drawn 44 px tall.
			float left = centerX
					- (padding * scaleIncrement + (mood.right - mood.left)) / 2;
			float top = centerY
					- ((mood.bottom - mood.top) * mood.scale) / 2;
			float right = centerX
					+ (padding * scaleIncrement + (mood.right - mood.left)) / 2;
			float bottom = centerY
					+ ((mood.bottom - mood.top) * mood.scale) / 2;
			int color = mood.color;
			float shadowOpacity = 0x70 * mood.shadowOpacity / 0xff;
			// Shadowed bars step up toward the target and the others step down to 0; another frame
			// is requested while the value is still moving.
			if (mood.shadow) {
				if (mood.shadowOpacity < selectedShadowOpacity) {
					mood.shadowOpacity += MoodView.SHADOW_STEP;
					if (mood.shadowOpacity > selectedShadowOpacity) {
						mood.shadowOpacity = selectedShadowOpacity;
					} else {
						needMoreRedraws = true;
					}
				}
			} else {
				mood.shadowOpacity -= MoodView.SHADOW_STEP;
				if (mood.shadowOpacity < 0) {
					mood.shadowOpacity = 0;
				} else {
					needMoreRedraws = true;
				}
			}
			// With s the pre-step opacity times 0x70/0xff (at most about 0.44), each channel
			// blends toward gray 0x66: alpha 255, s = 0.44 and red 200 give 200 × 0.56 + 0.44 ×
			// 102, about 157. Output alpha is always 0xff.
			float colorMultiplier = ((color >> 24) & 0xff) / 255.0f
					- shadowOpacity;
			float colorBaseline = shadowOpacity * 0x66;
			int a = 0xff;
			int r = (int) (((color >> 16) & 0xff) * colorMultiplier + colorBaseline);
			int g = (int) (((color >> 8) & 0xff) * colorMultiplier + colorBaseline);
			int b = (int) (((color >> 0) & 0xff) * colorMultiplier + colorBaseline);
			paint.setColor(Color.argb(a, r, g, b));
			// Blur radius grows from 0 to 3 with scale progress; the layer is cleared right after
			// the rectangle so the label gets no shadow.
			paint.setShadowLayer(
					((mood.scale - 1) / (MoodView.SCALE_MAX - MoodView.SCALE_MIN)) * 3, 0, 2,
					0x80000000);
			canvas.drawRect(left, top, right, bottom, paint);
			paint.setShadowLayer(0, 0, 0, 0x00000000);
			float textSize = Utils.getPixelSize(getContext(), 16,
					TypedValue.COMPLEX_UNIT_SP)
					* mood.scale;
			paint.setTextSize(textSize);
			paint.setColor(Color.WHITE);
			// Baseline sits 0.4 of the text size below the center, which puts the label roughly in
			// the middle of the bar.
			canvas.drawText(mood.text, centerX, centerY + textSize / 2 * 0.8f,
					paint);
			if (mood.mode == MoodView.MODE_SCALE_DOWN) {
				mood.scale += MoodView.SCALE_STEP;
				needMoreRedraws = true;
				if (mood.scale >= MoodView.SCALE_MAX) {
					mood.scale = MoodView.SCALE_MAX;
					mood.mode = MoodView.MODE_SCALE_SELECTED;
				}
			} else if (mood.mode == MoodView.MODE_SCALE_UP) {
				mood.scale -= MoodView.SCALE_STEP;
				needMoreRedraws = true;
				if (mood.scale <= MoodView.SCALE_MIN) {
					mood.scale = MoodView.SCALE_MIN;
					mood.mode = MoodView.MODE_SCALE_NORMAL;
				}
			}
			if (mood.id == selectedMoodLevel) {
				paint.setColor(Color.WHITE);
				float radius = Utils.getPixelSize(getContext(), 5);
				// White dot placed one tenth of the bar width in from the drawn right edge.
				canvas.drawOval(new RectF(right - (mood.right - mood.left)
						* 0.1f - radius, top + (mood.bottom - mood.top) / 2 - radius,
						right - (mood.right - mood.left) * 0.1f + radius, top
								+ (mood.bottom - mood.top) / 2 + radius), paint);
			}
		}
		if (needMoreRedraws) {
			handler.sendMessageDelayed(
					Message.obtain(handler, MESSAGE_INVALIDATE),
					INVALIDATE_DELAY);
		}
	}

	public void setOnCaptureClickListener(OnCaptureClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first pointer is read; older platforms lack getPointerCoords and fall back to
		// getX and getY.
		super.onTouchEvent(event);
		PointF point;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
			event.getPointerCoords(0, coords);
			point = new PointF(coords.x, coords.y);
		} else {
			point = new PointF(event.getX(0), event.getY(0));
		}
		MoodView mood = null;
		// Hit testing uses the unscaled cells in the current sorted order, so a point on a shared
		// edge goes to whichever bar comes first.
		for (MoodView moodView : moods) {
			if (moodView.top <= point.y && moodView.bottom >= point.y
					&& moodView.left <= point.x && moodView.right >= point.x) {
				mood = moodView;
				break;
			}
		}
		// A cancelled gesture selects nothing, so every bar shrinks.
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			mood = null;
		}
		// The touched bar grows and every other bar not at rest shrinks, so a finger sliding
		// across the bars moves the highlight with it.
		setGrowing(mood);
		// On release the bar starts shrinking again; the click sound plays only when a listener is
		// set.
		if (event.getAction() == MotionEvent.ACTION_UP && mood != null) {
			mood.mode = MoodView.MODE_SCALE_UP;
			if (this.listener != null) {
				playSoundEffect(SoundEffectConstants.CLICK);
				this.listener.onCaptureClicked(mood.id);
			}
		}
		Collections.sort(moods);
		if (mood != null) {
			lastSelectedView = mood;
		}
		setShadow();
		// Drops any queued frame so only one redraw chain runs, then starts it at once.
		handler.removeMessages(MESSAGE_INVALIDATE);
		handler.sendMessage(Message.obtain(handler, MESSAGE_INVALIDATE));
		return true;
	}

	private void setGrowing(MoodView mood) {
		for (MoodView moodView : moods) {
			if (moodView == mood) {
				moodView.mode = MoodView.MODE_SCALE_DOWN;
			} else {
				if (moodView.mode != MoodView.MODE_SCALE_NORMAL) {
					moodView.mode = MoodView.MODE_SCALE_UP;
				}
			}
		}
	}

	private void setShadow() {
		// Shadows fall only on bars whose top is at or below the selected bar's bottom, and only
		// while that bar is growing or fully grown; otherwise all of them fade out.
		if (lastSelectedView != null
				&& (lastSelectedView.mode == MoodView.MODE_SCALE_DOWN || lastSelectedView.mode == MoodView.MODE_SCALE_SELECTED)) {
			for (MoodView moodView : moods) {
				if (moodView.top >= lastSelectedView.bottom) {
					moodView.shadow = true;
				} else {
					moodView.shadow = false;
				}
			}
		} else {
			for (MoodView moodView : moods) {
				moodView.shadow = false;
			}
		}
	}
}

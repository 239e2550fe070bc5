package com.dalvavik.imood.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.dalvavik.imood.data.data.MoodTagStat;
import com.dalvavik.imood.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of mood tag items with an alpha / scale animation for showing tag average, etc.
 */
public class TagList extends View {

    /** The Constant UPDATE_TIME. */
    private static final float UPDATE_TIME = 200.0f;

    /** The Constant ITEM_HEIGHT. */
    private static final int ITEM_HEIGHT = 50;

    /** The visible count. */
    private int visibleCount;

    /** The items. */
    private List<MoodTagStat> items = new ArrayList<MoodTagStat>();

    /** The visible items. */
    private List<MoodTagStat> visibleItems = new ArrayList<MoodTagStat>();

    /** Currently shown mood tag views */
    private List<TagView> tags = new ArrayList<TagView>();

    /** The reverse. */
    private boolean reverse;

    /**
     * Instantiates a new tag list.
     * 
     * @param context the context
     */
    public TagList(Context context) {
        super(context);
    }

    /**
     * Instantiates a new tag list.
     * 
     * @param context the context
     * @param attrs the attributes
     */
    public TagList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new tag list.
     * 
     * @param context the context
     * @param attrs the attributes
     * @param defStyle the def style
     */
    public TagList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int desiredWidth = (int) (Utils.getPixelSize(getContext(), 320f));
        // Every item counts, not only the visible ones; each row adds a 1 px divider, and +0.5
        // rounds. With 100 px rows, 3 items and no padding this gives 303.
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + (Utils.getPixelSize(getContext(), ITEM_HEIGHT) + 1.0f) * items.size()
                + 0.5);
        if (widthMode == MeasureSpec.EXACTLY) {
            // parent specified explicit size
            desiredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            desiredWidth = Math.min(desiredWidth, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            // parent specified explicit size
            desiredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            desiredHeight = Math.min(desiredHeight, heightSize);
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int visibleCount;
        // On the first layout, 4 rows beyond those that fit are built. With 505 px of content and
        // 101 px rows that is 9 rows instead of 5.
        if (this.visibleCount == 0) {
            visibleCount = (int) (4
                    + (bottom - top - (getPaddingTop() + getPaddingBottom()))
                    / (1 + Utils.getPixelSize(getContext(), ITEM_HEIGHT)));
        } else {
            visibleCount = (int) ((bottom - top - (getPaddingTop() + getPaddingBottom())) / (1 + Utils.getPixelSize(getContext(), ITEM_HEIGHT)));
        }
        // visibleCount only grows. setItems requests another layout, but that pass computes no
        // larger count, so layout does not loop.
        if (visibleCount > this.visibleCount) {
            this.visibleCount = visibleCount;
            setItems(items, reverse);
        }
        // Rows reaching past the bottom padding fade out, and the others fade in. toggleTime is
        // reset only on a change, so a running fade is not restarted by each layout.
        for (TagView tag : tags) {
            tag.right = right - left - getPaddingRight();
            if (tag.bottom > bottom - getPaddingBottom()) {
                if (tag.visible) {
                    tag.toggleTime = System.currentTimeMillis();
                    tag.visible = false;
                }
            } else {
                if (!tag.visible) {
                    tag.toggleTime = System.currentTimeMillis();
                    tag.visible = true;
                }
            }
        }
    }

    /**
     * Tag view.
     * 
     */
    private class TagView implements Comparable<TagView> {

        /** The Constant MODE_SCALE_UP. */
        public static final int MODE_SCALE_UP = 1;
        /** The Constant MODE_SCALE_DOWN. */
        public static final int MODE_SCALE_DOWN = 2;
        /** The Constant MODE_SCALE_SELECTED. */
        public static final int MODE_SCALE_SELECTED = 3;

        /** The Constant SHADOW_STEP. */
        public static final float SHADOW_STEP = 0.2f;
        /** The Constant SCALE_MIN. */
        public static final float SCALE_MIN = 1.0f;
        /** The Constant SCALE_MAX. */
        public static final float SCALE_MAX = 1.1f;
        /** The Constant MODE_SCALE_NORMAL. */
        public static final int MODE_SCALE_NORMAL = 0;
        /** The Constant SCALE_STEP. */
        public static final float SCALE_STEP = 0.01f;

        /** The tag. */
        public MoodTagStat tag;

        /** The top. */
        public float top, 
        /** The left. */
        left, 
        /** The right. */
        right, 
        /** The bottom. */
        bottom, 
        /** The shadow opacity. */
        shadowOpacity = 0;

        /** The color. */
        public int color;

        /** The visible. */
        public boolean visible;

        /** The mode. */
        public int mode = MODE_SCALE_NORMAL;

        /** The toggle time. */
        public long toggleTime;

        /** The shadow. */
        public boolean shadow = false;

        /** The scale. */
        public float scale = 1.0f;

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(TagView another) {
            // Ascending by mode, then by scale, so the growing or selected row sorts last. onDraw
            // paints in list order, so that row is drawn over its neighbours.
            int diff = mode - another.mode;
            // signum keeps small float differences such as 0.01 from truncating to 0.
            if (diff == 0) { return (int) Math.signum(scale - another.scale); }
            return diff;
        }
    }

    /**
     * Sets the items.
     * 
     * @param items the items
     * @param reverse the reverse
     */
    public void setItems(List<MoodTagStat> items, final boolean reverse) {
        this.reverse = reverse;
        this.items = items;
        // Only the first visibleCount items in the caller's order are kept, and they are then
        // sorted by average. Sorting a subList reorders that range of the caller's list in place,
        // while the copy below leaves the list as it was. Before the first layout visibleCount is
        // 0, so no rows exist yet.
        if (this.items.size() > visibleCount) {
            visibleItems = items.subList(0, visibleCount);
        } else {
            visibleItems = new ArrayList<MoodTagStat>(items);
        }
        Collections.sort(visibleItems, new Comparator<MoodTagStat>() {

            public int compare(MoodTagStat object1, MoodTagStat object2) {
                // Ascending by average, or descending when reverse is set.
                return (int) Math.signum(object1.getTagAverage() - object2.getTagAverage()) * (reverse ? -1 : 1);
            }
        });

        tags.clear();
        // Row coordinates start at 0 without top padding; onDraw adds paddingTop and onTouchEvent
        // subtracts it.
        float top = 0;
        float left = getPaddingLeft();
        float right = getWidth() - (getPaddingLeft() + getPaddingRight());
        float height = Utils.getPixelSize(getContext(), ITEM_HEIGHT);
        for (MoodTagStat item : visibleItems) {
            TagView view = new TagView();
            view.tag = item;
            view.color = Utils.getMoodColor(getContext(), item.getTagAverage());
            view.top = top;
            view.left = left;
            // This ends at width - paddingRight. getWidth() is 0 before layout, but onLayout
            // rewrites right anyway.
            view.right = left + right;
            view.bottom = top + height;
            tags.add(view);
            top = top + 1 + height; // add divider's height
        }

        // Layout recomputes the right edges and the visibility of the new rows.
        requestLayout(); // to trigger reflow and repaint
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        long millis = System.currentTimeMillis();
        float selectedShadowOpacity = 0f;
        // Maps the selected row's scale onto 0..1; a scale of 1.05 gives 0.5. Rows with the shadow
        // flag fade toward this value.
        if (lastSelectedView != null) selectedShadowOpacity = (lastSelectedView.scale - 1) / (TagView.SCALE_MAX - TagView.SCALE_MIN);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        float paddingLeft = getPaddingLeft();
        float paddingTop = getPaddingTop();
        float paddingRight = getPaddingRight();
        boolean redraw = false;
        for (TagView tag : tags) {
            float growth = (tag.scale - 1) / (TagView.SCALE_MAX - TagView.SCALE_MIN);
            float centerX = (tag.left + tag.right) / 2;
            // Tag coordinates exclude the top padding, so it is added here.
            float centerY = (tag.top + tag.bottom + paddingTop * 2) / 2;
            float width = tag.right - tag.left;
            float scaledHeight = (tag.bottom - tag.top) * tag.scale / 2;

            float textSize = Utils.getPixelSize(getContext(), 16f, TypedValue.COMPLEX_UNIT_SP) * tag.scale;

            // As the scale grows, the rectangle spreads into the side padding by up to a quarter
            // of it on each side. With 16 px padding that is 4 px.
            float left = centerX - (width + paddingLeft / 2 * growth) / 2;
            float top = centerY - scaledHeight;
            float right = centerX + (width + paddingRight / 2 * growth) / 2;
            float bottom = centerY + scaledHeight;
            // Time in fade units of UPDATE_TIME (200 ms); 100 ms after a toggle gives 0.5.
            float time = (millis - tag.toggleTime) / UPDATE_TIME;
            if (tag.visible || time < 1.0f) {
                if (time < 1.0f) redraw = true;
                float alpha = Math.min(1.0f, time);
                if (!tag.visible) alpha = 1 - alpha;
                int color = tag.color;
                // Uses the opacity from before this frame's step; at most 112/255, about 0.44.
                float sopacity = tag.shadowOpacity * 112f / 255f;
                if (tag.shadow) {
                    // Opacity moves 0.2 per frame toward its target and is clamped there. Frames
                    // keep being requested until the target is reached.
                    if (tag.shadowOpacity < selectedShadowOpacity) {
                        tag.shadowOpacity += TagView.SHADOW_STEP;
                        if (tag.shadowOpacity > selectedShadowOpacity) {
                            tag.shadowOpacity = selectedShadowOpacity;
                        } else {
                            redraw = true;
                        }
                    }
                } else {
                    tag.shadowOpacity -= TagView.SHADOW_STEP;
                    if (tag.shadowOpacity < 0) {
                        tag.shadowOpacity = 0;
                    } else {
                        redraw = true;
                    }
                }

                // darken the mood color towards gray by the shadow opacity
                float factor = (color >> 24 & 0xFF) / 255f - sopacity;
                // For an opaque colour each channel becomes c*(1-s) + 102*s, which stays within
                // 0..255. With s = 0.44, 200 becomes about 156.
                float shade = 102 * sopacity;
                // The colour's own alpha is replaced by the fade alpha.
                color = (int) (alpha * 255) << 24 | ((int) ((color >> 16 & 0xFF) * factor + shade)) << 16
                        | ((int) ((color >> 8 & 0xFF) * factor + shade)) << 8 | (int) ((color >> 0 & 0xFF) * factor + shade)
                        << 0;
                paint.setColor(color);
                paint.setShadowLayer((tag.scale - 1) / (TagView.SCALE_MAX - TagView.SCALE_MIN) * 3, 0, 2, 0x80000000);
                canvas.drawRect(left, top, right, bottom, paint);
                // Clears the shadow so the text is drawn without one.
                paint.setShadowLayer(0, 0, 0, 0);
                paint.setColor(Color.WHITE);
                paint.setTextSize(textSize);
                float start = left + Utils.getPixelSize(getContext(), 10f);
                paint.setTypeface(Typeface.DEFAULT);
                float baseline = centerY + (textSize / 2f) * 0.8f; // roughly centers the text vertically
                canvas.drawText("#", start, baseline, paint);
                start += paint.measureText("#") + paint.measureText(" ") / 2f;
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(tag.tag.getTag(), start, baseline, paint);
                start += paint.measureText(tag.tag.getTag()) + paint.measureText(" ") * 2.5f;
                paint.setTypeface(Typeface.DEFAULT);
                // Shows 10 minus the average with one decimal, formatted in the default locale.
                canvas.drawText(String.format("%.1f", 10f - tag.tag.getTagAverage()), start, baseline, paint);
                // MODE_SCALE_DOWN grows the row toward SCALE_MAX over UPDATE_TIME from
                // lastSelectTime; 100 ms in, the scale is 1.05. If the row is already ahead of
                // that curve, it still gains 0.01 per frame. At 1.1 the row becomes selected.
                if (tag.mode == TagView.MODE_SCALE_DOWN) {
                    float value = 1 + (millis - lastSelectTime) / UPDATE_TIME * (TagView.SCALE_MAX - TagView.SCALE_MIN);
                    if (tag.scale > value) value = tag.scale + TagView.SCALE_STEP;
                    tag.scale = value;
                    if (tag.scale >= TagView.SCALE_MAX) {
                        tag.scale = TagView.SCALE_MAX;
                        tag.mode = TagView.MODE_SCALE_SELECTED;
                    }
                    redraw = true;
                } else if (tag.mode == TagView.MODE_SCALE_UP) {
                    // The mirror of the branch above: the row shrinks to 1.0 and returns to
                    // normal.
                    float value = TagView.SCALE_MAX - (millis - lastSelectTime) / UPDATE_TIME * (TagView.SCALE_MAX - TagView.SCALE_MIN);
                    if (tag.scale < value) value = tag.scale - TagView.SCALE_STEP;
                    tag.scale = value;
                    if (tag.scale <= TagView.SCALE_MIN) {
                        tag.scale = TagView.SCALE_MIN;
                        tag.mode = TagView.MODE_SCALE_NORMAL;
                    }
                    redraw = true;
                }
            }
        }
        // Frames are requested only while something is still animating.
        if (redraw) invalidate();
    }

    /** The listener. */
    private OnTagItemClickListener listener;

    /** The last select time. */
    private long lastSelectTime;

    /** The last selected view. */
    private TagView lastSelectedView;

    /**
     * Sets the on tag item click listener.
     * 
     * @param listener the new on tag item click listener
     */
    public void setOnTagItemClickListener(OnTagItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The listener interface for receiving onTagItemClick events. The class
     * that is interested in processing a onTagItemClick event implements this
     * interface, and the object created with that class is registered with a
     * component using the component's
     * {@link TagList#setOnTagItemClickListener(OnTagItemClickListener)} method. When the
     * onTagItemClick event occurs, that object's appropriate method is invoked.
     * 
     */
    public interface OnTagItemClickListener {

        /**
         * On tag item clicked.
         * 
         * @param tag the tag
         */
        void onTagItemClicked(MoodTagStat tag);
    }

    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        PointF point;
        // Only the first pointer is read. y is shifted into row coordinates, which exclude the top
        // padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, coords);
            point = new PointF(coords.x, coords.y - getPaddingTop());
        } else {
            point = new PointF(event.getX(0), event.getY(0) - getPaddingTop());
        }
        TagView found = null;
        for (TagView view : tags) {
            // Hit testing uses the unscaled rows, in sorted order, and the first match wins.
            if (view.top <= point.y && view.bottom >= point.y && view.left <= point.x && view.right >= point.x) {
                found = view;
                break;
            }
        }

        // a cancelled gesture selects nothing
        if (event.getAction() == MotionEvent.ACTION_CANCEL) found = null;

        // Runs on every event: the hit row grows, and the other rows that are not at rest shrink
        // back.
        setGrowing(found);
        if (found == null) {
            setShadow(null);
            // Returning false on ACTION_DOWN means this view receives no more events of that
            // gesture.
            return false;
        }

        // Releasing over a row starts its shrink and notifies the listener. The click sound plays
        // only when a listener is set.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            lastSelectTime = System.currentTimeMillis();
            found.mode = TagView.MODE_SCALE_UP;
            if (listener != null) {
                playSoundEffect(SoundEffectConstants.CLICK);
                listener.onTagItemClicked(found.tag);
            }
        }
        // Sorting again puts the growing row last, so it is drawn on top.
        Collections.sort(tags);
        // Reset only when the selection changes or a press starts, so MOVE events do not restart
        // the grow curve.
        if (lastSelectedView != found || event.getAction() == MotionEvent.ACTION_DOWN) lastSelectTime = System.currentTimeMillis();
        lastSelectedView = found;
        setShadow(lastSelectedView);
        invalidate();
        return true;
    }

    /**
     * Sets the growing.
     * 
     * @param found the new growing
     */
    private void setGrowing(TagView found) {
        for (TagView view : tags) {
            if (view != found) {
                if (view.mode != TagView.MODE_SCALE_NORMAL) view.mode = TagView.MODE_SCALE_UP;
            } else {
                view.mode = TagView.MODE_SCALE_DOWN;
            }
        }
    }

    /**
     * Sets the shadow.
     * 
     * @param found the new shadow
     */
    private void setShadow(TagView found) {
        // Shadows appear only while the touched row is growing or selected, and only on the rows
        // at or below its bottom edge.
        if (found == null || (found.mode != TagView.MODE_SCALE_DOWN && found.mode != TagView.MODE_SCALE_SELECTED)) {
            for (TagView view : tags) {
                view.shadow = false;
            }
        } else {
            for (TagView view : tags) {
                view.shadow = view.top >= found.bottom;
            }
        }
    }
}

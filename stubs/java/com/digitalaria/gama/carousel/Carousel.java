/*
 * Stand-in for com.digitalaria.gama.carousel.Carousel, a carousel library that is not served. A
 * Gallery inside a FrameLayout with only the members the app calls. Positions given to
 * setCenterPosition and reported by getSelectedItemPosition and the selection listener count from
 * 1; positions given to the click listener count from 0, as in any AdapterView.
 */
package com.digitalaria.gama.carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;

public class Carousel extends FrameLayout {

    public interface OnItemSelectionUpdatedListener {
        void onItemSelectionUpdated(AdapterView<?> parent, View view, int position);
    }

    private final Gallery gallery;

    public Carousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        gallery = new Gallery(context);
        addView(gallery, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Only type 0, a flat row with the selected item in the middle, is drawn. */
    public void setType(int type) {
    }

    public void setOverScrollBounceEnabled(boolean enabled) {
        gallery.setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    /** The row always ends at its first and last item. */
    public void setInfiniteScrollEnabled(boolean enabled) {
    }

    /** Items always keep their order. */
    public void setItemRearrangeEnabled(boolean enabled) {
    }

    public void setSpacing(int spacing) {
        gallery.setSpacing(spacing);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        gallery.setOnItemClickListener(listener);
    }

    public void setOnItemSelectionUpdatedListener(final OnItemSelectionUpdatedListener listener) {
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelectionUpdated(parent, view, position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public int getSelectedItemPosition() {
        return gallery.getSelectedItemPosition() + 1;
    }

    public void setCenterPosition(int position) {
        gallery.setSelection(Math.max(position, 1) - 1);
    }

    /**
     * Gallery needs its own layout params on each item, so the items are handed on through an
     * adapter that converts them.
     */
    public void setAdapter(final BaseAdapter adapter) {
        final BaseAdapter items = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = adapter.getView(position, convertView, parent);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (!(params instanceof Gallery.LayoutParams)) {
                    view.setLayoutParams(params == null
                            ? new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                            : new Gallery.LayoutParams(params.width, params.height));
                }
                return view;
            }
        };
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                items.notifyDataSetChanged();
            }
        });
        gallery.setAdapter(items);
    }
}

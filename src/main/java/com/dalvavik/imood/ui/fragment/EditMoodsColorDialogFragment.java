/*
 * Lets the user recolor each entry of a color array: a row of swatches picks which index is being
 * edited, and a ColorPicker with an SV bar sets its value. generateView rebuilds the swatch row
 * and points the picker at the selected color. onColorChanged writes each picker change into the
 * array, repaints that swatch and passes the whole array to OnColorChangedListener. The array
 * given to setColors is kept by reference, so the caller's array is changed in place.
 */
package com.dalvavik.imood.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvavik.imood.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Dialog for editing list of colors
 * 
 */
public class EditMoodsColorDialogFragment extends
  DialogFragment implements ColorPicker.OnColorChangedListener {
  
  private int[] colors;
  /**
   * Index of the swatch being edited; generateView clamps it into the array's range.
   */
  private int selected;

  /**
   * Inflated once, then reused by later onCreateView calls and by setColors to rebuild in place.
   */
  private View view;
  
  public interface OnColorChangedListener {
    public void onColorsChanged(int[] colors);
  }
  
  private OnColorChangedListener listener;
  
  private static int dp2;
  private static int dp8;
  private static int dp32;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

    Resources res = getResources();
    // Each dp size is converted with the current display density and rounded to the nearest pixel
    // by adding 0.5 before the cast. These fields are static, so every instance shares the last
    // computed values.
    dp2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics()) + 0.5);
    dp8 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics()) + 0.5);
    dp32 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, res.getDisplayMetrics()) + 0.5);
  }
  
  public void setColors(int[] colors) {
    this.colors = colors;
    // Before the view exists, the colors are only stored, and onCreateView builds from them.
    if (view != null) {
      generateView();
      view.invalidate();
    }
  }
  
  public void setOnColorChangedListener(OnColorChangedListener listener) {
    this.listener = listener;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (view == null) {
      view = inflater.inflate(R.layout.edit_moods_color_dialog, container, false);
    }

    view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    generateView();
    
    return view;
  }
  
  private void generateView() {
    final FragmentActivity activity = getActivity();
    // Returns when the fragment is not attached, since the swatch views need the activity as
    // context.
    if (activity == null) {
      return;
    }
    
    final ColorPicker colorPicker = (ColorPicker) view.findViewById(R.id.color_picker);
    colorPicker.setShowOldCenterColor(false);
    SVBar svBar = (SVBar) view.findViewById(R.id.sv_bar);
    colorPicker.addSVBar(svBar);
    colorPicker.setOnColorChangedListener(this);

    final LinearLayout colorsView = (LinearLayout) view.findViewById(R.id.colors);
    colorsView.removeAllViews();
    // A null or empty array leaves the swatch row empty and the picker's color unchanged.
    if (colors == null || colors.length == 0) {
      return;
    }
    
    // Clamping keeps a stale selection valid when a shorter array arrives; e.g. selected 4 with
    // three colors becomes 2.
    if (selected < 0) {
      selected = 0;
    }
    if (selected >= colors.length) {
      selected = colors.length - 1;
    }
    if (selected < 0 || selected >= colors.length) {
      return;
    }
    
    // Children alternate spacer / swatch, so swatch i sits at index 2 * i + 1
    for (int i = 0; i < colors.length; ++i) {
      final ImageView image = new ImageView(activity);
      image.setImageResource(R.drawable.select_color);
      image.setScaleType(ImageView.ScaleType.FIT_XY);
      image.setBackgroundColor(colors[i]);
      image.setSelected(i == selected);
      final int index = i;
      image.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // Odd children are the swatches, so j / 2 maps a child back to its color index, e.g.
          // child 3 is color 1. Only the tapped swatch ends up marked selected.
          for (int j = 1; j < colorsView.getChildCount(); j += 2) {
            colorsView.getChildAt(j).setSelected(j / 2 == index);
          }
          
          selected = index;
          colorPicker.setColor(colors[selected]);
        }
      });
      
      colorsView.addView(new View(activity), new LinearLayout.LayoutParams(0,0,1));
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp32, dp32);
      layoutParams.setMargins(dp8, dp8, dp8, dp8);
      colorsView.addView(image, layoutParams);
    }
    colorsView.addView(new View(activity), new LinearLayout.LayoutParams(0,0,1));

    colorPicker.setColor(colors[selected]);
  }

  @Override
  public void onColorChanged(int color) {
    if (selected < 0 || selected >= colors.length) {
      return;
    }
    
    // The picker's new color replaces the selected array entry. The swatch at child selected * 2 +
    // 1 is repainted, e.g. child 5 for index 2.
    colors[selected] = color;

    LinearLayout colorsView = (LinearLayout) view.findViewById(R.id.colors);
    View v = colorsView.getChildAt(selected * 2 + 1);
    v.setBackgroundColor(color);
    
    if (listener != null) {
      listener.onColorsChanged(colors);
    }
  }
}

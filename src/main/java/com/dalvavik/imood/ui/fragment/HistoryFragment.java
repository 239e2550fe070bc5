/*
 * Shows mood entries in a MoodEntryList with a detail pane for one selected entry. It lists either
 * every entry or only those carrying the tag passed under TAG_KEY. On each resume, updateData
 * reloads the list from IMoodDataManager, and selectEntry fills the pane with the date, photo
 * thumbnail, edited marker and text with clickable hashtags. curPosition is the selected index
 * shared by these methods and the click handlers, and it is kept across recreation in saved state.
 */
package com.dalvavik.imood.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.ui.EntryByTagActivity;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.ViewPicturesActivity;
import com.dalvavik.imood.ui.view.MoodEntryList;
import com.dalvavik.imood.utils.TagMovementMethod;
import com.dalvavik.imood.utils.TagMovementMethodFroyo;
import com.dalvavik.imood.utils.TagSpan;
import com.dalvavik.imood.utils.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment that contains history list
 * 
 */
public class HistoryFragment extends Fragment implements View.OnClickListener, TagSpan.OnTagClickListener {
  public static final String TAG_KEY = "tag";

  private static final String CURRENT_POSITION_KEY = "currentPosition";
  
  /**
   * Request code for the picture viewer; onActivityResult matches it.
   */
  private final int SHOW_PICTURES = 32;
  
  /**
   * Null selects all entries. Otherwise only entries with this tag are listed, and delete is not
   * offered.
   */
  private String tag;

  private MoodEntryList list;
  private View imageBox;
  private View edited;
  private View edit;
  private ImageView image;
  private TextView text;
  private TextView date;

  private int curPosition = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      if (getArguments().containsKey(TAG_KEY)) {
        tag = getArguments().getString(TAG_KEY);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.history_fragment, null);
    
    return root;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    list = (MoodEntryList) view.findViewById(R.id.mood_list);
    list.setOnItemClickListener(new MoodEntryList.OnItemClickListener() {
      
      @Override
      public void onItemClicked(int position) {
        selectEntry(position);
      }
    });
    imageBox = view.findViewById(R.id.image_box);
    imageBox.setOnClickListener(this);
    edit = view.findViewById(R.id.edit);
    edit.setOnClickListener(this);
    edited = view.findViewById(R.id.edited);
    image = (ImageView) view.findViewById(R.id.image);
    text = (TextView) view.findViewById(R.id.text);
    date = (TextView) view.findViewById(R.id.date);
    
    MovementMethod method;
    // The text gets a movement method so its spans can take touches: TagMovementMethod from API 11
    // (Honeycomb) on, and TagMovementMethodFroyo below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      method = TagMovementMethod.getInstance();
    } else {
      method = TagMovementMethodFroyo.getInstance();
    }
    text.setMovementMethod(method);
    
    if (savedInstanceState != null) {
      // The restored index is only read when onResume calls updateData, and selectEntry clamps it
      // if the list has shrunk.
      curPosition = savedInstanceState.getInt(CURRENT_POSITION_KEY, 0);
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    outState.putInt(CURRENT_POSITION_KEY, curPosition);
  }

  @Override
  public void onResume() {
    super.onResume();
    
    updateData();
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.image_box:
      IMoodDataManager dm = IMoodDataManager.getInstance(getActivity());
      dm.trackFlurryEvent("MoodGallery view did appear");
      
      Intent intent = new Intent(getActivity(), ViewPicturesActivity.class);
      intent.putExtra(ViewPicturesActivity.ENTRY_TYPE_KEY, ViewPicturesActivity.ENTRY_TYPE_TAG);
      // The viewer gets the selected entry's id and the tag type, plus the tag itself on a tag
      // screen.
      intent.putExtra(ViewPicturesActivity.ENTRY_ID_KEY, list.getItem(curPosition).getId());
      if (tag != null) {
        intent.putExtra(ViewPicturesActivity.ENTRY_TAG_KEY, tag);
      }
      startActivityForResult(intent, SHOW_PICTURES);
      break;
      
    case R.id.edit: {
      EditEntryDialogFragment dialog = new EditEntryDialogFragment();
      dialog.setEntry(list.getItem(curPosition));
      // Delete is offered only in the all-entries view: with no tag the mask is 2|1|4 = 7, and
      // with a tag it is 1|4 = 5.
      dialog.setButtons(((tag == null) ? EditEntryDialogFragment.BUTTON_DELETE : 0) | EditEntryDialogFragment.BUTTON_EDIT | EditEntryDialogFragment.BUTTON_SHARE);
      dialog.setListener(new EditEntryDialogFragment.OnDataChangedListener() {

        @Override
        public void onDataChanged() {
          // After a delete the list is reloaded here, and in the all-entries view the host, cast
          // to HomeActivity, is also told.
          updateData();
          if (tag == null) {
            ((HomeActivity) getActivity()).onDataChanged();
          }
        }
      });
      dialog.show(getFragmentManager(), "fragment_edit_dialog");
      break;
    } 
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A successful return from the picture viewer closes the tag screen; in the all-entries view
    // the result is ignored.
    if (tag != null) {
      if (requestCode == SHOW_PICTURES && resultCode == Activity.RESULT_OK) {
        getActivity().finish();
      }
    }
  }

  private void updateData() {
    List<MoodEntry> items;
    if (tag == null) {
      items = IMoodDataManager.getInstance(getActivity()).getAllMoodEntry();
    } else {
      items = IMoodDataManager.getInstance(getActivity()).getMoodEntryByTag(tag);
    }
    list.setItems(items);
    list.setSelectedItemPosition(curPosition);
    // An empty list leaves the screen, through home() on HomeActivity or by finishing the tag
    // screen. selectEntry still runs afterwards and hides the detail pane.
    if (items.size() == 0) {
      if (tag == null) {
        ((HomeActivity) getActivity()).home();
      } else {
        getActivity().finish();
      }
    }
    selectEntry(curPosition);
  }

  private void selectEntry(int position) {
    // Clamps into range: with 5 items, position 7 becomes 4. With no items it becomes -1, then 0,
    // and the third check then hides the pane and leaves curPosition unchanged.
    if (position >= list.getCount()) {
      position = list.getCount() - 1;
    }
    if (position < 0) {
      position = 0;
    }
    if (position >= list.getCount()) {
      edited.setVisibility(View.GONE);
      imageBox.setVisibility(View.GONE);
      date.setText(null);
      text.setText(null);
      edit.setVisibility(View.GONE);
      return;
    }
    
    MoodEntry item = list.getItem(position);
    curPosition = position;
    
    edit.setVisibility(View.VISIBLE);

    if (item.getEdited() != null) {
      edited.setVisibility(View.VISIBLE);
    } else {
      edited.setVisibility(View.INVISIBLE);
    }
    
    // Visibility depends on the photo URI, but the image shown is decoded from the thumbnail URI's
    // file path.
    if (item.getPhotoUri() != null) {
      imageBox.setVisibility(View.VISIBLE);
      Drawable drawable = Drawable.createFromPath(Uri.parse(item.getThumbUri()).getPath());
      image.setImageDrawable(drawable);
    } else {
      imageBox.setVisibility(View.GONE);
    }
    
    date.setText(Utils.getDateTimeString(getActivity(), item.getCreated()));
    SpannableString styledText = new SpannableString(item.getText());
    // Each # followed by word characters, hyphens or apostrophes becomes a TagSpan over the whole
    // match, with the name minus the #. In "feeling #good-day" the span covers 8 to 17 and the tag
    // is good-day.
    Pattern p = Pattern.compile("#([\\w\\-']+)");
    Matcher m = p.matcher(item.getText());
    while (m.find()) {
      int start = m.start(0);
      int end = m.end(0);
      String tagName = m.group(0).substring(1);
      styledText.setSpan(new TagSpan(getActivity(), tagName, this), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    text.setText(styledText);
  }

  @Override
  public void onTagClicked(String clickedTag) {
    // Clicking the tag already shown does nothing. Otherwise a new tag screen opens, and a current
    // tag screen finishes so tag screens do not stack.
    if (clickedTag.equals(tag)) {
      return;
    }
    Intent intent = new Intent(getActivity(), EntryByTagActivity.class).putExtra(HistoryFragment.TAG_KEY, clickedTag);
    startActivity(intent);
    if (tag != null) {
      getActivity().finish();
    }
  }
}

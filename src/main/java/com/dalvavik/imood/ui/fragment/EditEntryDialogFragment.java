/*
 * Builds a small action dialog for one mood entry whose buttons (edit, delete, share) are chosen
 * by a bitmask. onCreateView lays the chosen buttons out two per row through addButton. Each
 * button records an analytics event and dismisses the dialog before acting on the entry. Delete
 * goes through a confirmation in deleteEntry, which removes the entry through IMoodDataManager and
 * then calls OnDataChangedListener. The entry, listener and mask are plain fields that
 * onCreateView and the click handlers read, so the setters are meant to run before show.
 */
package com.dalvavik.imood.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.ui.SelectMoodActivity;
import com.dalvavik.imood.utils.Utils;

/**
 * Dialog fragment with various actions
 * 
 */
public class EditEntryDialogFragment extends DialogFragment {

  /**
   * The flags are distinct bits, so callers OR them into one mask for setButtons; for example
   * BUTTON_EDIT | BUTTON_SHARE is 5.
   */
  public static final int BUTTON_EDIT = 1;
  public static final int BUTTON_DELETE = 2;
  public static final int BUTTON_SHARE = 4;

  private MoodEntry entry;
  private OnDataChangedListener listener;
  private int buttons;
  /**
   * Five density-independent pixels rounded to whole pixels, set in onCreate and used for row and
   * button margins.
   */
  private int dp5;
  
  public interface OnDataChangedListener {
    public void onDataChanged();
  }
  
  public void setButtons(int buttons) {
    this.buttons = buttons;
  }
  
  public void setEntry(MoodEntry entry) {
    this.entry = entry;
  }
  
  public void setListener(OnDataChangedListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

    // Adding 0.5 before the int cast rounds a non-negative pixel size to the nearest whole pixel,
    // e.g. 7.5 becomes 8.
    dp5 = (int) (Utils.getPixelSize(getActivity(), 5) + 0.5);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Dismisses on every pause. Nothing here is kept in arguments or saved state, so the entry,
    // listener and mask would not survive the dialog being recreated.
    dismiss();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = View.inflate(getActivity(), R.layout.edit_entry_dialog, null);
    
    LinearLayout buttonsLayout = new LinearLayout(getActivity());
    buttonsLayout.setOrientation(LinearLayout.VERTICAL);
    ViewGroup content = (ViewGroup) root.findViewById(R.id.content);
    content.addView(buttonsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    
    // Buttons are laid out two per row; curButtons is the row that still has room, or null
    LinearLayout curButtons = null;
    // The edit button, when present, always opens the first row and leaves it with room for one
    // more button.
    if ((buttons & BUTTON_EDIT) != 0) {
      curButtons = new LinearLayout(getActivity());
      curButtons.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams initLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      initLayoutParams.setMargins(dp5, dp5, dp5, dp5);
      buttonsLayout.addView(curButtons, initLayoutParams);

      addButton(curButtons, R.drawable.edit_icon, R.string.edit, new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          IMoodDataManager dm = IMoodDataManager.getInstance(getActivity());
          dm.trackFlurryEvent("MoodRecord edit");
          // The dialog is dismissed before the null check, so a tap with no entry still closes it.
          dismiss();
          if (entry == null) {
            return;
          }
          startActivity(new Intent(getActivity(), SelectMoodActivity.class).putExtra(SelectMoodActivity.ENTRY_ID_KEY, entry.getId()));
        }
      });
    }
    
    if ((buttons & BUTTON_DELETE) != 0) {
      LinearLayout nextButtons;
      // If no row has room, a new row is opened and remembered in nextButtons so the following
      // button can share it. If a row had room, this button fills it and nextButtons is null, so
      // the next button opens a new row. With all three flags, edit and delete share row one and
      // share starts row two.
      if (curButtons == null) {
        curButtons = new LinearLayout(getActivity());
        curButtons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams initLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initLayoutParams.setMargins(dp5, dp5, dp5, dp5);
        buttonsLayout.addView(curButtons, initLayoutParams);
        nextButtons = curButtons;
      } else {
        nextButtons = null;
      }
      
      addButton(curButtons, R.drawable.delete_icon, R.string.delete, new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          IMoodDataManager dm = IMoodDataManager.getInstance(getActivity());
          dm.trackFlurryEvent("MoodRecord delete");
          dismiss();
          if (entry == null) {
            return;
          }

          deleteEntry(entry, listener);
        }
      });
      curButtons = nextButtons;
    }
    
    if ((buttons & BUTTON_SHARE) != 0) {
      LinearLayout nextButtons;
      if (curButtons == null) {
        curButtons = new LinearLayout(getActivity());
        curButtons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams initLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initLayoutParams.setMargins(dp5, dp5, dp5, dp5);
        buttonsLayout.addView(curButtons, initLayoutParams);
        nextButtons = curButtons;
      } else {
        nextButtons = null;
      }

      addButton(curButtons, R.drawable.share_icon, R.string.share, new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          IMoodDataManager dm = IMoodDataManager.getInstance(getActivity());
          dm.trackFlurryEvent("MoodRecord share", new Pair<String, String>("with image", entry.getPhotoUri() != null ? "Yes" : "No"));
          dismiss();
          if (entry == null) {
            return;
          }
          
          Intent intent = new Intent(Intent.ACTION_SEND);
          // A JPEG stream is attached only when both the photo and thumbnail URIs are set;
          // otherwise the share is plain text. In both cases the entry text fills the text, title
          // and subject extras.
          if (entry.getPhotoUri() != null && entry.getThumbUri() != null) {
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(entry.getPhotoUri()));
          } else {
            intent.setType("text/plain");
          }
          intent.putExtra(Intent.EXTRA_TEXT, entry.getText());
          intent.putExtra(Intent.EXTRA_TITLE, entry.getText());
          intent.putExtra(Intent.EXTRA_SUBJECT, entry.getText());
          startActivity(intent);
        }
      });
      curButtons = nextButtons;
    }
    
    // A row left holding a single button gets a weight-1 empty view, so that button takes half the
    // row instead of all of it; with mask 7, share sits alone in row two.
    if (curButtons != null) {
      View space = new View(getActivity());
      curButtons.addView(space, new LinearLayout.LayoutParams(0, 0, 1));
    }
    
    root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    
    return root;
  }
  
  private void addButton(LinearLayout container, int imageId, int textId, View.OnClickListener listener) {
    View button = View.inflate(getActivity(), R.layout.edit_dialog_item, null);
    ImageView image = (ImageView) button.findViewById(R.id.image);
    image.setImageResource(imageId);
    TextView text = (TextView) button.findViewById(R.id.text);
    text.setText(textId);

    button.setOnClickListener(listener);
    // Zero width with weight 1 makes the buttons in a row share its width equally.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    layoutParams.setMargins(dp5, 0, dp5, 0);
    container.addView(button, layoutParams);
  }
  
  private void deleteEntry(final MoodEntry entry, final OnDataChangedListener listener) {
    // entry and listener arrive as final parameters so the confirmation's click handler uses the
    // values captured when delete was tapped.
    new AlertDialog.Builder(getActivity())
      .setTitle(R.string.delete_entry_title)
      .setMessage(R.string.delete_entry)
      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Only yes removes the entry and then notifies the listener; cancel has no handler and
          // just closes the confirmation.
          IMoodDataManager.getInstance(getActivity()).removeEntry(entry);
          if (listener != null) {
            listener.onDataChanged();
          }
        }
      })
      .setNegativeButton(R.string.cancel, null)
      .show();
  }
}

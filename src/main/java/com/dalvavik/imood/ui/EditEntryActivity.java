/*
 * Lets the user write or edit a mood journal entry: free text with #tag autocompletion, an
 * attached photo and a chosen date, for a mood level passed in the launching intent. onCreate
 * reads the intent and any saved state, wires the views, and fills them from a stored entry when
 * an entry id was given. Photos go from a chooser dialog to a pick or camera request, then to a
 * crop request, all handled in onActivityResult. Text and selection changes drive checkText, which
 * shows or hides the tag suggestion list. The done action saves through the data manager, while
 * home and back ask before leaving.
 */
package com.dalvavik.imood.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.data.data.MoodTag;
import com.dalvavik.imood.ui.view.DateTimePickerDialog;
import com.dalvavik.imood.ui.view.LinedEditText;
import com.dalvavik.imood.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EditEntryActivity extends SecureActivity implements
		LinedEditText.OnSelectionChangedListener, AdapterView.OnItemClickListener, View.OnClickListener,
		TextWatcher {

	/**
	 * Intent extra keys: the mood level is required, and the entry id is optional and selects an
	 * existing entry to edit.
	 */
	public static final String ENTRY_ID_KEY = "entryId";
	public static final String MOOD_LEVEL_KEY = "moodLevel";

	/**
	 * Bundle keys for state kept across recreation; onSaveInstanceState writes them and both
	 * onCreate and onRestoreInstanceState read them.
	 */
	private static final String TAGS_LIST_VISIBILITY_KEY = "tagsListVisibility";

	private static final String IMAGE_CAPTURE_URI = "imageCaptureUri";
	private static final String IMAGE_CROP_URI = "imageCropUri";
	private static final String IMAGE_PICTURE_URI = "imagePictureUri";
	private static final String IMAGE_THUMB_URI = "imageThumbUri";
	private static final String IMAGE_MODIFIED = "imageModified";
	private static final String DATE_KEY = "date";

	/**
	 * Request codes that onActivityResult uses to tell the pick, camera and crop steps apart.
	 */
	private static final int PICK_IMAGE = 4;
	private static final int CAPTURE_IMAGE = 5;
	private static final int CROP_IMAGE = 6;

	private int moodLevel;

	/**
	 * Stays -1 when no entry id extra was passed, and is handed to editMoodEntry as is on save.
	 */
	private int entryId = -1;

	private LinedEditText text;

	private ListView tagList;

	private TagsAdapter adapter;

	/**
	 * Shown and hidden together with the tag list; showList reveals it only once the slide-in
	 * animation ends.
	 */
	private View dummy;
	private ImageView image;

	/**
	 * Temporary full-size image file for the pick or camera step; it is cleared when a step is
	 * cancelled or fails and after the crop step ends.
	 */
	private Uri captureUri;
	/**
	 * Output file for the crop step, which becomes thumbUri on success.
	 */
	private Uri cropUri;
	/**
	 * Files currently attached to the entry: the resized full picture and the cropped thumbnail,
	 * saved as strings by save().
	 */
	private Uri pictureUri;
	private Uri thumbUri;

	private boolean tagsVisible = false;

	/**
	 * True once pictureUri and thumbUri point at files created during this session, so only those
	 * files are deleted when replaced or reverted and an existing entry's stored files are kept.
	 */
	private boolean modified = false;

	private Date date;
	private TextView dateText;

	/**
	 * Finishes at once if there are no extras, no mood level, or an entry id that matches no
	 * stored entry. Saved state is read before the views are set up because tagsVisible, date and
	 * thumbUri decide how those views start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent().getExtras() != null) {
			MoodEntry entry = null;
			if (getIntent().getExtras().containsKey(MOOD_LEVEL_KEY)) {
				moodLevel = getIntent().getExtras().getInt(MOOD_LEVEL_KEY);
				if (getIntent().getExtras().containsKey(ENTRY_ID_KEY)) {
					entryId = getIntent().getExtras().getInt(ENTRY_ID_KEY);
					entry = IMoodDataManager.getInstance(this).getMoodEntry(
							entryId);
					if (entry == null) {
						finish();
						return;
					}
				}
			} else {
				finish();
				return;
			}

			setContentView(R.layout.edit_entry_activity);

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(IMAGE_CAPTURE_URI)) {
				captureUri = Uri.parse(savedInstanceState
						.getString(IMAGE_CAPTURE_URI));
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(IMAGE_CROP_URI)) {
				cropUri = Uri.parse(savedInstanceState
						.getString(IMAGE_CROP_URI));
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(IMAGE_PICTURE_URI)) {
				pictureUri = Uri.parse(savedInstanceState
						.getString(IMAGE_PICTURE_URI));
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(IMAGE_THUMB_URI)) {
				thumbUri = Uri.parse(savedInstanceState
						.getString(IMAGE_THUMB_URI));
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(IMAGE_MODIFIED)) {
				modified = savedInstanceState.getBoolean(IMAGE_MODIFIED);
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(TAGS_LIST_VISIBILITY_KEY)) {
				tagsVisible = savedInstanceState
						.getBoolean(TAGS_LIST_VISIBILITY_KEY);
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(DATE_KEY)) {
				date = new Date(savedInstanceState.getLong(DATE_KEY));
			}

			findViewById(R.id.image_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Item 0 picks from the library and item 1 takes a photo; both first
							// reserve a capture file in the image directory.
							new AlertDialog.Builder(EditEntryActivity.this)
									.setItems(
											new CharSequence[] {
													getString(R.string.choose_from_library),
													getString(R.string.take_photo) },
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													boolean pick = (which == 0);
													File path = IMoodDataManager
															.getInstance(
																	EditEntryActivity.this)
															.getImageDirPath();
													// A null image directory means there is nowhere to
													// put the file, so the choice is dropped with a
													// message.
													if (path == null) {
														Toast.makeText(
																EditEntryActivity.this,
																R.string.create_dir_error,
																Toast.LENGTH_SHORT)
																.show();
														return;
													}
													// Named by the current time down to milliseconds,
													// e.g. 20240101_093005123.jpg, so each capture gets
													// a distinct file.
													captureUri = Uri
															.withAppendedPath(
																	Uri.fromFile(path),
																	new SimpleDateFormat(
																			"yyyyMMdd_HHmmssSSS")
																			.format(new Date())
																			+ ".jpg");
													// A picked image is copied into captureUri later in
													// onActivityResult, while the camera writes straight
													// to captureUri through EXTRA_OUTPUT.
													if (pick) {
														Intent i = new Intent(
																Intent.ACTION_PICK);
														i.setType("image/*");
														startActivityForResult(
																i, PICK_IMAGE);
													} else {
														Intent i = new Intent(
																MediaStore.ACTION_IMAGE_CAPTURE);
														i.putExtra(
																MediaStore.EXTRA_OUTPUT,
																captureUri);
														i.putExtra(
																"return-data",
																false);
														i.putExtra(
																"outputFormat",
																Bitmap.CompressFormat.JPEG
																		.toString());

														startActivityForResult(
																i,
																CAPTURE_IMAGE);
													}
												}
											})
									.setNegativeButton(R.string.cancel, null)
									.show();

						}
					});

			tagList = (ListView) findViewById(R.id.list);
			adapter = new TagsAdapter(this);
			tagList.setAdapter(adapter);
			tagList.setOnItemClickListener(this);
			dummy = findViewById(R.id.dummy);

			// Restores the suggestion list's visibility without animation; hideList and showList
			// animate only later changes.
			if (tagsVisible) {
				tagList.setVisibility(View.VISIBLE);
				dummy.setVisibility(View.VISIBLE);
			} else {
				tagList.setVisibility(View.GONE);
				dummy.setVisibility(View.GONE);
			}

			image = (ImageView) findViewById(R.id.image);

			text = (LinedEditText) findViewById(R.id.text);
			text.addOnSelectionChangedListener(this);
			text.addTextChangedListener(this);

			dateText = (TextView) findViewById(R.id.date);
			dateText.setOnClickListener(this);

			if (entry != null) {
				// A stored photo is used only when both the full picture and the thumbnail are
				// present.
				if (entry.getPhotoUri() != null && entry.getThumbUri() != null) {
					this.pictureUri = Uri.parse(entry.getPhotoUri());
					this.thumbUri = Uri.parse(entry.getThumbUri());
				}
				text.setText(entry.getText());
			}

			// A date restored from saved state wins; otherwise an existing entry keeps its
			// creation date and a new one starts at the current time.
			if (date == null) {
				if (entry != null) {
					date = entry.getCreated();
				} else {
					date = new Date();
				}
			}

			dateText.setText(Utils.getDateTimeString(this, date));

			if (this.thumbUri != null)
				setMoodImage(this.thumbUri);

			getSupportActionBar().setTitle(
					IMoodDataManager.getInstance(this).getMoodString(moodLevel));
			// A rectangle filtered with SRC mode and the mood color paints the whole action bar in
			// that solid color.
			ShapeDrawable background = new ShapeDrawable();
			background.setShape(new RectShape());
			background.setColorFilter(new PorterDuffColorFilter(IMoodDataManager
					.getInstance(this).getMoodColor(moodLevel),
					PorterDuff.Mode.SRC));
			getSupportActionBar().setBackgroundDrawable(background);

		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recycles the shown bitmap so its pixel memory is released with the activity; image is null
	 * when onCreate finished early.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (image != null && image.getDrawable() != null) {
			Bitmap shownBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
			if (!shownBitmap.isRecycled()) {
				shownBitmap.recycle();
			}
			image.setImageBitmap(null);
		}
	}

	/**
	 * Reads the same keys as onCreate, so the fields hold the saved values again after the base
	 * class restores view state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		if (state != null && state.containsKey(IMAGE_CAPTURE_URI)) {
			captureUri = Uri.parse(state.getString(IMAGE_CAPTURE_URI));
		}

		if (state != null && state.containsKey(IMAGE_CROP_URI)) {
			cropUri = Uri.parse(state.getString(IMAGE_CROP_URI));
		}

		if (state != null && state.containsKey(IMAGE_PICTURE_URI)) {
			pictureUri = Uri.parse(state.getString(IMAGE_PICTURE_URI));
		}

		if (state != null && state.containsKey(IMAGE_THUMB_URI)) {
			thumbUri = Uri.parse(state.getString(IMAGE_THUMB_URI));
		}

		if (state != null && state.containsKey(IMAGE_MODIFIED)) {
			modified = state.getBoolean(IMAGE_MODIFIED);
		}

		if (state != null && state.containsKey(TAGS_LIST_VISIBILITY_KEY)) {
			tagsVisible = state.getBoolean(TAGS_LIST_VISIBILITY_KEY);
		}

		if (state != null && state.containsKey(DATE_KEY)) {
			date = new Date(state.getLong(DATE_KEY));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Request chain: PICK_IMAGE copies the chosen file into captureUri, and PICK_IMAGE and
	 * CAPTURE_IMAGE both start a crop of captureUri into a new cropUri. CROP_IMAGE then attaches
	 * the results. A cancelled or failed step clears captureUri so no stale capture file is
	 * reused.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selected = data.getData();
				// Only a plain filesystem path can be copied, so a URI that getPath cannot resolve
				// is reported as a copy error.
				String path = getPath(selected);
				if (path == null) {
					Toast.makeText(EditEntryActivity.this,
							R.string.copy_file_error, Toast.LENGTH_SHORT)
							.show();
					this.captureUri = null;
					return;
				}
				try {
					Utils.copyFile(path, this.captureUri.getPath());
				} catch (IOException e) {
					Toast.makeText(EditEntryActivity.this,
							R.string.copy_file_error, Toast.LENGTH_SHORT)
							.show();
					this.captureUri = null;
					return;
				}

				// Asks the crop activity for a square 1:1 crop scaled to 212 by 212 and written as
				// JPEG to cropUri rather than returned as data.
				Intent i = new Intent("com.android.camera.action.CROP");
				i.setDataAndType(this.captureUri, "image/*");
				i.putExtra("outputX", 212);
				i.putExtra("outputY", 212);
				i.putExtra("aspectX", 1);
				i.putExtra("aspectY", 1);
				i.putExtra("scale", true);
				i.putExtra("return-data", false);

				File dir = IMoodDataManager.getInstance(EditEntryActivity.this)
						.getImageDirPath();
				if (dir == null) {
					Toast.makeText(EditEntryActivity.this,
							R.string.create_dir_error, Toast.LENGTH_SHORT)
							.show();
					this.captureUri = null;
					return;
				}
				this.cropUri = Uri.withAppendedPath(Uri.fromFile(dir),
						new SimpleDateFormat("yyyyMMdd_HHmmssSSS")
								.format(new Date()) + ".jpg");

				i.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
				i.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());

				startActivityForResult(i, CROP_IMAGE);
			} else {
				this.captureUri = null;
			}

		} else if (requestCode == CAPTURE_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {

				Intent i = new Intent("com.android.camera.action.CROP");
				i.setDataAndType(this.captureUri, "image/*");
				i.putExtra("outputX", 212);
				i.putExtra("outputY", 212);
				i.putExtra("aspectX", 1);
				i.putExtra("aspectY", 1);
				i.putExtra("scale", true);
				i.putExtra("return-data", false);

				File dir = IMoodDataManager.getInstance(EditEntryActivity.this)
						.getImageDirPath();
				if (dir == null) {
					Toast.makeText(EditEntryActivity.this,
							R.string.create_dir_error, Toast.LENGTH_SHORT)
							.show();
					this.captureUri = null;
					return;
				}
				this.cropUri = Uri.withAppendedPath(Uri.fromFile(dir),
						new SimpleDateFormat("yyyyMMdd_HHmmssSSS")
								.format(new Date()) + ".jpg");

				i.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
				i.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());

				startActivityForResult(i, CROP_IMAGE);
			} else {
				this.captureUri = null;
			}

		} else if (requestCode == CROP_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				// Both in-flight URIs are needed here; they can be missing if the activity was
				// recreated without them.
				if (this.captureUri == null || this.cropUri == null) {
					Toast.makeText(this, R.string.strange_error,
							Toast.LENGTH_SHORT).show();
				} else {
					// Deletes the previous picture and thumbnail only if this session created
					// them.
					if (this.modified && this.pictureUri != null) {
						new File(this.pictureUri.getPath()).delete();
					}
					if (this.modified && this.thumbUri != null) {
						new File(this.thumbUri.getPath()).delete();
					}
					int w;
					int h;
					Display display = getWindowManager().getDefaultDisplay();
					// Display.getSize exists from HONEYCOMB_MR2 on; older systems use the getWidth
					// and getHeight calls instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Point size = new Point();
						display.getSize(size);
						w = size.x;
						h = size.y;
					} else {
						w = display.getWidth();
						h = display.getHeight();
					}
					// The full picture is resized to fit the screen dimensions, reading from and
					// writing to the capture file, and the crop output becomes the thumbnail.
					this.pictureUri = Utils.adjustPictureSize(this.captureUri,
							this.captureUri, w, h);
					this.thumbUri = this.cropUri;
					this.modified = true;
					setMoodImage(this.thumbUri);
				}
			} else {
				new File(captureUri.getPath()).delete();
			}
			// The in-flight URIs are cleared after every crop result, whether it succeeded or not.
			this.captureUri = null;
			this.cropUri = null;
		}

	}

	/**
	 * Turns a content or file URI into an absolute filesystem path. For content URIs it reads the
	 * first row's _data column and accepts it only if it starts with "/". Any other scheme, an
	 * empty result or an exception gives null, and exceptions are logged. The cursor is closed in
	 * every case.
	 */
	public String getPath(Uri uri) {
		try {
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				String[] projection = { "_data" };
				Cursor cursor = null;

				try {
					cursor = getContentResolver().query(uri, projection, null,
							null, null);
					if (cursor == null)
						return null;
					int column_index = cursor.getColumnIndexOrThrow("_data");
					if (cursor.moveToFirst()) {
						String path = cursor.getString(column_index);
						if (path != null && path.startsWith("/"))
							return path;
						return null;
					}
				} catch (Exception e) {
					Log.w("iMoodJournal-" + getClass().getSimpleName(),
							e.getLocalizedMessage(), e);
				} finally {
					if (cursor != null)
						cursor.close();
				}
			} else if ("file".equalsIgnoreCase(uri.getScheme())) {
				return uri.getPath();
			}
		} catch (Exception e) {
			Log.w("iMoodJournal-" + getClass().getSimpleName(),
					e.getLocalizedMessage(), e);
		}
		return null;
	}

	/**
	 * URIs are stored only when set, so a missing key leaves the field null on restore; the flags
	 * and date are always stored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.captureUri != null) {
			outState.putString(IMAGE_CAPTURE_URI, captureUri.toString());
		}

		if (this.cropUri != null) {
			outState.putString(IMAGE_CROP_URI, cropUri.toString());
		}

		if (this.pictureUri != null) {
			outState.putString(IMAGE_PICTURE_URI, pictureUri.toString());
		}
		if (this.thumbUri != null) {
			outState.putString(IMAGE_THUMB_URI, thumbUri.toString());
		}
		outState.putBoolean(IMAGE_MODIFIED, modified);
		outState.putBoolean(TAGS_LIST_VISIBILITY_KEY, tagsVisible);
		outState.putLong(DATE_KEY, date.getTime());
	}

	/**
	 * Shows the image as a square thumbnail rotated by -6 degrees, and does nothing if the bitmap
	 * cannot be loaded.
	 */
	private void setMoodImage(Uri uri) {
		Bitmap originalImage = null;
		try {
			originalImage = MediaStore.Images.Media.getBitmap(
					getContentResolver(), uri);
		} catch (IOException e) {
			Log.e("iMoodJournal-" + getClass().getSimpleName(),
					e.getLocalizedMessage(), e);
		}
		if (originalImage == null) {
			return;
		}
		int w = originalImage.getWidth();
		int h = originalImage.getHeight();

		// The larger of the two ratios maps the shorter side to px. For a 400 by 300 image the
		// scale is px/300, and the centered 300 by 300 square starting at x 50, y 0 comes out px
		// wide before rotation.
		float px = Utils.getPixelSize(this, 100);
		float scaleWidth = px / w;
		float scaleHeight = px / h;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth > scaleHeight ? scaleWidth : scaleHeight,
				scaleWidth > scaleHeight ? scaleWidth : scaleHeight);
		matrix.postRotate(-6);
		Bitmap bitmap = Bitmap.createBitmap(originalImage, w < h ? 0
				: (w - h) / 2, w <= h ? (h - w) / 2 : 0,
				(w > h ? h : w), (w > h ? h : w), matrix, true);

		// createBitmap may return its source unchanged, so the original is recycled only when a
		// new bitmap was made.
		if (bitmap != originalImage) {
			originalImage.recycle();
		}

		// The bitmap being replaced is recycled before the new one is set, so repeated photo
		// changes don't build up unused bitmaps.
		if (image.getDrawable() != null
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
			Bitmap shownBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
			if (!shownBitmap.isRecycled()) {
				shownBitmap.recycle();
			}
		}
		image.setImageBitmap(bitmap);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_entity_menu, menu);
		return true;
	}

	/**
	 * Home and back both go through the confirmation dialog, while done saves and finishes without
	 * asking.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			exitWithoutSave();
			return true;
		case R.id.menu_done:
			save();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Passes null for a picture or thumbnail that isn't attached.
	 */
	private void save() {
		IMoodDataManager
				.getInstance(this)
				.editMoodEntry(entryId, moodLevel, text.getText().toString(),
						pictureUri != null ? pictureUri.toString() : null,
						thumbUri != null ? thumbUri.toString() : null, date);
	}

	@Override
	public void onBackPressed() {
		exitWithoutSave();
	}

	/**
	 * On confirmation revert deletes files made in this session before finishing; choosing no
	 * keeps the user editing.
	 */
	private void exitWithoutSave() {
		new AlertDialog.Builder(this).setTitle(R.string.edit_mood_exit)
				.setMessage(R.string.edit_mood_exit_message)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						revert();
						finish();
					}
				}).show();
	}

	private void revert() {
		if (this.modified && this.pictureUri != null) {
			new File(this.pictureUri.getPath()).delete();
		}
		if (this.modified && this.thumbUri != null) {
			new File(this.thumbUri.getPath()).delete();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		checkText();
	}

	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		checkText();
	}

	// Shows tag suggestions while the cursor follows a partially typed #tag.
	private void checkText() {
		int pos = text.getSelectionStart();
		if (text.getSelectionEnd() != pos || pos == 0) {
			hideList();
			return;
		}
		String txt = text.getText().toString();
		int tagPointer = txt.lastIndexOf("#", pos);
		if (tagPointer == -1 || tagPointer == pos) {
			hideList();
			return;
		}
		String tag = txt.substring(tagPointer + 1, pos);
		// Word characters, hyphens and apostrophes only, so a space between the '#' and the
		// cursor, as in "#hap py", ends the suggestion.
		if (!tag.matches("([\\w\\-']*)")) {
			hideList();
			return;
		}
		List<MoodTag> tags = IMoodDataManager.getInstance(this)
				.getTagsStartsWith(tag);
		// Removes the first tag equal to what is already typed, so a finished tag isn't offered
		// back to the user.
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i).getTag().equals(tag)) {
				tags.remove(i);
				break;
			}
		}
		if (tags.size() == 0) {
			hideList();
		} else {
			showList();
			adapter.setItems(tags);
		}
	}

	/**
	 * Returns early if already hidden so the slide-out animation isn't restarted on every
	 * keystroke.
	 */
	private void hideList() {
		if (tagList.getVisibility() == View.GONE) {
			return;
		}
		tagsVisible = false;
		Animation slide = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_bottom);
		tagList.setAnimation(slide);
		tagList.setVisibility(View.GONE);
		dummy.setVisibility(View.GONE);
	}

	/**
	 * Returns early if already visible; the dummy view appears only after the slide-in ends,
	 * whereas hideList hides both at once.
	 */
	private void showList() {
		if (tagList.getVisibility() == View.VISIBLE) {
			return;
		}
		tagsVisible = true;
		Animation slide = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_bottom);
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dummy.setVisibility(View.VISIBLE);
			}
		});
		tagList.setAnimation(slide);
		tagList.setVisibility(View.VISIBLE);
	}

	/**
	 * Lists the suggested tags with their counts; it reports zero rows until setItems is first
	 * called.
	 */
	private class TagsAdapter extends BaseAdapter {

		private Context context;
		private List<MoodTag> tags;

		public TagsAdapter(Context context) {
			this.context = context;
		}

		public void setItems(List<MoodTag> tags) {
			this.tags = tags;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tags == null ? 0 : tags.size();
		}

		@Override
		public MoodTag getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return tags.get(position).getId();
		}

		/**
		 * Reuses convertView when given and inflates a row only when there is none.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.tag_list_item,
						null);
			}
			MoodTag tag = getItem(position);
			TextView tagView = (TextView) convertView.findViewById(R.id.tag);
			tagView.setText(tag.getTag());
			TextView countView = (TextView) convertView.findViewById(R.id.count);
			countView.setText(String.valueOf(tag.getCount()));
			return convertView;
		}
	}

	/**
	 * Replaces the partial tag before the cursor with the chosen tag and a space. For "#hap" with
	 * the cursor at 4, characters 1 to 4 become "happy ", giving "#happy ".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String txt = text.getText().toString();
		String tag = txt.substring(
				txt.lastIndexOf("#", text.getSelectionStart()) + 1,
				text.getSelectionStart());
		text.getText().replace(text.getSelectionStart() - tag.length(),
				text.getSelectionStart(),
				adapter.getItem(position).getTag() + " ");
	}

	/**
	 * Only the date label is handled; the picker opens at the current date, and its callback
	 * updates both the field and the label.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.date) {
			new DateTimePickerDialog(this,
					new DateTimePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, Date newDate) {
							date = newDate;
							dateText.setText(Utils.getDateTimeString(
									EditEntryActivity.this, date));
						}
					}, date).show();
		}
	}

	/**
	 * A session is started through the data manager on each start and ended on the matching stop.
	 */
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
}

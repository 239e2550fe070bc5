/*
 * Lets the user choose an optional date range, export the mood entries in it as a CSV file or a
 * PDF report, and hand that file to another app through a send intent. The two bounds live in
 * exportFrom and exportTo. Date pickers set them, the instance-state bundle keeps them across
 * recreation, and both exporters pass them to the data manager query. CSV export runs directly in
 * a click handler. PDF export runs exportPdf on a background task, which adds the title page, the
 * entries table, the charts and the tag tables in that order, and returns null on success or an
 * error message. Both exporters write to the shared file field, which a returning share or a
 * cancelled PDF task later clears.
 */
package com.dalvavik.imood.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.data.data.MoodTag;
import com.dalvavik.imood.data.data.MoodTagStat;
import com.dalvavik.imood.utils.Utils;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfWriter;

import harmony.java.awt.Color;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the export flow from the click handlers set up in onCreate and from the nested
 * ExportPdfTask.
 */
public class ExportActivity extends SecureActivity {
	/**
	 * Number of tag rows per column in the PDF tag tables. Longer stat lists are cut to this many,
	 * and getTagTable pads shorter ones with blank rows up to it so both columns end level.
	 */
	private final static int MAX_EXPORT_TAGS = 5;
	/**
	 * Font paths given to BaseFont.createFont in exportPdf, which loads them into the fonts array
	 * in this order: fonts[0] regular, fonts[1] bold, fonts[2] italic, fonts[3] bold italic. The
	 * add methods choose a style by these indices.
	 */
	public final static String FONT_NORMAL = "fonts/Roboto-Regular.ttf";
	public final static String FONT_BOLD = "fonts/Roboto-Bold.ttf";
	public final static String FONT_ITALIC = "fonts/Roboto-Italic.ttf";
	public final static String FONT_BOLDITALIC = "fonts/Roboto-BoldItalic.ttf";

	/**
	 * Request code for the send intents; onActivityResult matches it to drop the file reference
	 * once the share activity returns.
	 */
	public final static int SHARE = 2;
	/**
	 * Bundle keys under which onSaveInstanceState stores the two bounds and onCreate reads them
	 * back.
	 */
	public final static String EXPORT_FROM = "exportFrom";
	public final static String EXPORT_TO = "exportTo";

	/**
	 * Lower bound in epoch milliseconds. 0 means no lower bound and is shown as the start label;
	 * the picker's neutral button resets it to 0.
	 */
	private long exportFrom = 0;
	/**
	 * Upper bound in epoch milliseconds. Long.MAX_VALUE means no upper bound and is shown as the
	 * today label, so an untouched screen queries from time 0 to the largest representable date.
	 */
	private long exportTo = Long.MAX_VALUE;
	/**
	 * Last exported file, written by exportCsv or exportPdf. It is read to build the share URI and
	 * the reported size, deleted when the PDF task is cancelled, and set to null after a share
	 * returns.
	 */
	private File file;
	private TextView exportFromView;
	private TextView exportToView;

	/**
	 * Wires the two date pickers, restores the bounds and attaches the export buttons. The text
	 * views are looked up after the picker listeners are created; this works because the listeners
	 * only touch them later, when a date is chosen. Without saved state the fields keep their
	 * defaults and the views keep the layout's text.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.export_activity);
		findViewById(R.id.export_from).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar cal = Calendar.getInstance();
				// A bound of 0 means no start date, so in that case the picker opens on today
				// rather than on the epoch.
				if (exportFrom != 0) {
					cal.setTimeInMillis(exportFrom);
				}
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog datePickerDialog = new DatePickerDialog(ExportActivity.this, new DatePickerDialog.OnDateSetListener() {
					// Stores the start of the chosen day in local time. Picking 5 March while it
					// is 14:30 gives 5 March 00:00:00.000, so entries from early that day are
					// included.
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.MILLISECOND, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						exportFrom = cal.getTimeInMillis();
						exportFromView.setText(Utils.getDateString(ExportActivity.this, cal.getTime()));
					}
				}, year, month, day);
				// The neutral button clears the lower bound back to 0 and shows the start label
				// instead of a date.
				datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.export_start), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exportFrom = 0;
						exportFromView.setText(R.string.export_start);
					}
				});
				datePickerDialog.show();
			}
		});

		findViewById(R.id.export_to).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar cal = Calendar.getInstance();
				// Long.MAX_VALUE means no end date, so in that case the picker opens on today.
				if (exportTo != Long.MAX_VALUE) {
					cal.setTimeInMillis(exportTo);
				}
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog datePickerDialog = new DatePickerDialog(ExportActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The bound is the end of the chosen day, so that day's entries are exported.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.MILLISECOND, 999);
						cal.set(Calendar.SECOND, 59);
						cal.set(Calendar.MINUTE, 59);
						cal.set(Calendar.HOUR_OF_DAY, 23);
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						exportTo = cal.getTimeInMillis();
						exportToView.setText(Utils.getDateString(ExportActivity.this, cal.getTime()));
					}
				}, year, month, day);
				// The neutral button removes the upper bound by restoring Long.MAX_VALUE and shows
				// the today label.
				datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.export_today), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exportTo = Long.MAX_VALUE;
						exportToView.setText(R.string.export_today);
					}
				});
				datePickerDialog.show();
			}
		});
		exportFromView = (TextView) findViewById(R.id.export_from_text);
		exportToView = (TextView) findViewById(R.id.export_to_text);

		// Restores the bounds saved by onSaveInstanceState; the sentinels 0 and Long.MAX_VALUE are
		// shown as labels rather than as dates.
		if (savedInstanceState != null) {
			exportFrom = savedInstanceState.getLong(EXPORT_FROM);
			exportTo = savedInstanceState.getLong(EXPORT_TO);

			if (exportFrom != 0) {
				exportFromView.setText(Utils.getDateString(ExportActivity.this, new Date(exportFrom)));
			} else {
				exportFromView.setText(R.string.export_start);
			}
			if (exportTo != Long.MAX_VALUE) {
				exportToView.setText(Utils.getDateString(ExportActivity.this, new Date(exportTo)));
			} else {
				exportToView.setText(R.string.export_today);
			}
		}
		findViewById(R.id.export_pdf).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Building the PDF runs in an AsyncTask behind a progress dialog; the null
				// argument only fills the varargs parameter.
				new ExportPdfTask().execute((Void) null);
			}
		});
		findViewById(R.id.export_csv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CSV is written synchronously in this click handler and then shared.
				exportCsv();
			}
		});
		findViewById(R.id.export_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Saves both bounds, sentinels included, so a recreated screen keeps the chosen range.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(EXPORT_FROM, exportFrom);
		outState.putLong(EXPORT_TO, exportTo);
	}

	/**
	 * The action bar home button, enabled in onCreate, simply closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Any return from a share request drops the reference to the exported file; the file itself
	 * stays on disk.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SHARE) {
			file = null;
		}
	}

	/**
	 * Writes the entries in the selected range to a CSV file in the data manager's temp directory
	 * and offers it through a send intent. The columns are date, weekday, hour, minute, level,
	 * level text and comment, then one column per known tag giving how often that tag occurs in
	 * the entry's text. On an IOException it logs, shows an error toast and returns without
	 * sharing.
	 */
	private void exportCsv() {
		List<MoodEntry> entries = IMoodDataManager.getInstance(this).getMoodEntryByPeriod(new Date(exportFrom), new Date(exportTo));
		// Both exporters reverse the query result the same way, so CSV rows and PDF entries share
		// one order.
		Collections.reverse(entries);
		// Every stored tag gets a column whether or not it appears in the range, so every export
		// from one database has the same header columns.
		List<MoodTag> tags = IMoodDataManager.getInstance(this).getAllTags();
		try {
			file = new File(IMoodDataManager.getInstance(this).getTempDirPath(), "iMoodJournal.csv");
			// Opening the stream truncates any earlier export with the same name.
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			try {
				// BOM
				os.write((byte) 0xEF);
				os.write((byte) 0xBB);
				os.write((byte) 0xBF);
				// Each header cell is quoted and cells are separated by commas; header texts are
				// written as they are, without quote doubling.
				os.write("\"".getBytes());
				os.write(getString(R.string.share_date).getBytes());
				os.write("\"".getBytes());
				os.write(",".getBytes());
				os.write("\"".getBytes());
				os.write(getString(R.string.share_week).getBytes());
				os.write("\"".getBytes());
				os.write(",".getBytes());
				os.write("\"".getBytes());
				os.write(getString(R.string.share_hour).getBytes());
				os.write("\"".getBytes());
				os.write(",".getBytes());
				os.write("\"".getBytes());
				os.write(getString(R.string.share_minute).getBytes());
				os.write("\"".getBytes());
				os.write(",".getBytes());
				os.write("\"".getBytes());
				os.write(getString(R.string.share_level).getBytes());
				os.write("\"".getBytes());
				os.write(",".getBytes());
				os.write("\"".getBytes());
				os.write(getString(R.string.share_level_text).getBytes());
				os.write("\"".getBytes());
				os.write(",".getBytes());
				os.write("\"".getBytes());
				os.write(getString(R.string.share_comment).getBytes());
				os.write("\"".getBytes());
				// The header follows the order of the tags list, and each data row below loops
				// over the same list, so counts line up under their headers.
				for (MoodTag tag : tags) {
					os.write(",".getBytes());
					os.write("\"".getBytes());
					os.write(tag.getTag().getBytes());
					os.write("\"".getBytes());
				}
				os.write("\n".getBytes());
				// The date column uses the device's long date format. Weekday, hour and minute use
				// fixed patterns, and HH is a 24-hour clock, so an entry at 9:05 PM gives 21 and
				// 05.
				DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
				DateFormat weekFormat = new SimpleDateFormat("EEE");
				DateFormat hourFormat = new SimpleDateFormat("HH");
				DateFormat minuteFormat = new SimpleDateFormat("mm");
				for (MoodEntry entry : entries) {
					os.write("\"".getBytes());
					os.write(dateFormat.format(entry.getCreated()).getBytes());
					os.write("\"".getBytes());
					os.write(",".getBytes());
					os.write("\"".getBytes());
					os.write(weekFormat.format(entry.getCreated()).getBytes());
					os.write("\"".getBytes());
					os.write(",".getBytes());
					os.write("\"".getBytes());
					os.write(hourFormat.format(entry.getCreated()).getBytes());
					os.write("\"".getBytes());
					os.write(",".getBytes());
					os.write("\"".getBytes());
					os.write(minuteFormat.format(entry.getCreated()).getBytes());
					os.write("\"".getBytes());
					os.write(",".getBytes());
					os.write("\"".getBytes());
					// The stored level is inverted for output: a stored 3 is written as 7. The PDF
					// applies the same inversion to levels and tag averages.
					os.write(String.valueOf(10 - entry.getMoodLevel()).getBytes());
					os.write("\"".getBytes());
					os.write(",".getBytes());
					os.write("\"".getBytes());
					// Doubling quotes keeps a quote inside the text from ending the quoted field:
					// say "hi" becomes say ""hi"". Backslashes are doubled as well.
					os.write(IMoodDataManager.getInstance(this).getMoodString(entry.getMoodLevel()).replace("\\", "\\\\").replace("\"", "\"\"").getBytes());
					os.write("\"".getBytes());
					os.write(",".getBytes());
					os.write("\"".getBytes());
					os.write(entry.getText().replace("\\", "\\\\").replace("\"", "\"\"").getBytes());
					os.write("\"".getBytes());
					// Counts are looked up by the tag text as stored. A tag absent from this entry
					// gets 0, and count cells are not quoted.
					Map<String, Integer> tagCounts = getTagCounts(entry.getText());
					for (MoodTag tag : tags) {
						os.write(",".getBytes());
						Integer count = tagCounts.get(tag.getTag());
						os.write(String.valueOf(count != null ? count : 0).getBytes());
					}
					os.write("\n".getBytes());
				}
				// Flushing sends buffered bytes to the file. The finally block closes the stream
				// even when a write fails, and the IOException then reaches the handler below.
				os.flush();
			} finally {
				os.close();
			}
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
			Toast.makeText(ExportActivity.this, R.string.strange_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Reports the size of the file written.
		IMoodDataManager.getInstance(ExportActivity.this).trackFlurryEvent("MoodExport created CSV", new Pair<String, String>("size", Utils.getSizeString(file.length())));
		// Shares the file through a file URI. The SHARE request code makes onActivityResult clear
		// the file field when that activity returns. If no app handles the intent, the failure is
		// only logged.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/comma-separated-values");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		try {
			startActivityForResult(intent, SHARE);
		} catch (ActivityNotFoundException e) {
			Log.d("iMoodJournal", "cant share csv");
		}
	}

	/**
	 * Builds the PDF report for the selected range and reports the outcome as a string: null on
	 * success, otherwise the localized error text that onPostExecute shows in a toast. It runs on
	 * the task's background thread. Fonts are loaded first, so a font failure returns before any
	 * file is created.
	 */
	private String exportPdf() {
		List<MoodEntry> entries = IMoodDataManager.getInstance(this).getMoodEntryByPeriod(new Date(exportFrom), new Date(exportTo));
		Collections.reverse(entries);
		BaseFont[] fonts = new BaseFont[4];
		try {
			// IDENTITY_H with embedding lets any glyph of the font be written and puts the font
			// into the PDF, so a reader needs no copy of it.
			fonts[0] = BaseFont.createFont(FONT_NORMAL, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			fonts[1] = BaseFont.createFont(FONT_BOLD, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			fonts[2] = BaseFont.createFont(FONT_ITALIC, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			fonts[3] = BaseFont.createFont(FONT_BOLDITALIC, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		} catch (IOException e) {
			Log.e("iMoodJournal", e.getLocalizedMessage(), e);
			return getString(R.string.strange_error);
		} catch (DocumentException e) {
			Log.e("iMoodJournal", e.getLocalizedMessage(), e);
			return getString(R.string.strange_error);
		}
		try {
			// Same temp directory as the CSV but a different name, so the two exports do not
			// overwrite each other.
			file = new File(IMoodDataManager.getInstance(ExportActivity.this).getTempDirPath(), "iMoodJournal.pdf");
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			// Zero margins on every side let the title banner and the page headers reach the page
			// edges.
			Document document = new Document(PageSize.A4, 0, 0, 0, 0);
			// The writer is bound to the document before open(), and everything added afterwards
			// is streamed to os.
			PdfWriter documentWriter = PdfWriter.getInstance(document, os);
			boolean closed = false;
			try {
				document.open();
				// Content streams are written without compression.
				documentWriter.setCompressionLevel(PdfStream.NO_COMPRESSION);
				// Interval text for the title page. With two or more entries it spans the first
				// and last dates of the reversed list in the long format. With exactly one it is
				// that entry's short date, and with none it is empty, so the list is never indexed
				// when empty.
				String intervalText = entries.size() > 1 ? getString(
						R.string.pdf_time_interval,
						android.text.format.DateFormat.getLongDateFormat(this).format(entries.get(0).getCreated()),
						android.text.format.DateFormat.getLongDateFormat(this).format(entries.get(entries.size() - 1).getCreated())) : (entries.size() == 1 ? Utils.getShortDateString(this, entries.get(0).getCreated()) : "");
				// Order matters. The title page is added while no header is set. The entries
				// header is then set before newPage so it appears on the following pages, and the
				// bottom margin of 36 also applies from the next page on.
				addTitlePage(intervalText, document, fonts);
				String entriesHeader = getString(R.string.pdf_entries_header);
				addPageHeader(entriesHeader, document, fonts);
				document.setMargins(0, 0, 0, 36);
				document.newPage();
				addEntries(entries, document, fonts);
				// The summary header replaces the entries header before the next newPage, so the
				// chart and tag pages carry it while the entries pages keep theirs.
				String summaryHeader = getString(R.string.pdf_summary_header);
				addPageHeader(summaryHeader, document, fonts);
				document.newPage();
				addChart(entries, document, fonts);
				// This call takes no date bounds, only a flag: true for the positive list and
				// false for the negative list.
				List<MoodTagStat> positiveStats = IMoodDataManager.getInstance(this).getTagStatByMood(true);
				List<MoodTagStat> negativeStats = IMoodDataManager.getInstance(this).getTagStatByMood(false);
				addTags(positiveStats, negativeStats, document, fonts);
			} finally {
				// close() finishes the PDF and, through the writer, closes os. Its errors are only
				// logged here so they do not replace an exception already thrown from the try
				// block; otherwise they fail the export below.
				try {
					document.close();
					closed = true;
				} catch (Exception e) {
					Log.e("iMoodJournal", e.getLocalizedMessage(), e);
				}
			}
			// A failed close leaves the PDF incomplete, so it is reported as an error instead of
			// being shared.
			if (!closed) {
				return getString(R.string.strange_error);
			}
		} catch (IOException e) {
			Log.e("iMoodJournal", e.getLocalizedMessage(), e);
			return getString(R.string.strange_error);
		} catch (DocumentException e) {
			Log.e("iMoodJournal", e.getLocalizedMessage(), e);
			return getString(R.string.strange_error);
		}
		// Reached only after a successful close, so the reported size is that of the finished
		// file.
		IMoodDataManager.getInstance(ExportActivity.this).trackFlurryEvent("MoodExport created PDF", new Pair<String, String>("size", Utils.getSizeString(file.length())));
		return null;
	}

	/**
	 * Counts repeats: if Utils.getTags returns [a, b, a], the result is {a=2, b=1}. Keys are in
	 * lower case, as the database stores tags. Empty text gives an empty map.
	 */
	private Map<String, Integer> getTagCounts(String text) {
		List<String> tags = Utils.getTags(text);
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (String tag : tags) {
			tag = tag.toLowerCase();
			Integer count = result.get(tag);
			if (count == null) {
				count = 1;
			} else {
				count = count + 1;
			}
			result.put(tag, count);
		}
		return result;
	}

	/**
	 * Fills the first page with a full-width two-column table whose columns are in the ratio 2 to
	 * 7. A borderless spacer row 330 points tall pushes the content down. Next comes an 85-point
	 * banner row on a solid fill, holding the icon and the title in white 40-point bold. Last, the
	 * interval text in 30-point italic spans both columns, 80 points below the banner.
	 */
	private void addTitlePage(String intervalText, Document document, BaseFont[] fonts) throws IOException, DocumentException {
		PdfPTable titleTable = new PdfPTable(new float[] { 2, 7 });
		titleTable.setWidthPercentage(100);
		{
			PdfPCell cell = new PdfPCell();
			cell.setPadding(0);
			cell.setBorderWidth(0);
			cell.setColspan(2);
			cell.setFixedHeight(330);
			titleTable.addCell(cell);
		}
		{
			// Image.getInstance is given bytes here, so the raw resource is copied into memory in
			// 1024-byte reads until read returns -1.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream inputStream = getResources().openRawResource(R.drawable.pdf_icon);
			byte[] buf = new byte[1024];
			int read = 0;
			while ((read = inputStream.read(buf)) != -1) {
				baos.write(buf, 0, read);
			}
			inputStream.close();
			baos.close();
			PdfPCell cell = new PdfPCell(Image.getInstance(baos.toByteArray()));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setPadding(10);
			cell.setPaddingLeft(30);
			cell.setFixedHeight(85);
			cell.setBackgroundColor(new Color(0xFFEE8D2C, true));
			cell.setBorderWidth(0);
			titleTable.addCell(cell);
		}
		{
			Phrase phrase = new Phrase(getString(R.string.pdf_title), new Font(fonts[1], 40, Font.NORMAL, new Color(0xFFFFFFFF, true)));
			PdfPCell cell = new PdfPCell(phrase);
			cell.setPadding(0);
			cell.setPaddingTop(20);
			cell.setPaddingLeft(25);
			cell.setFixedHeight(85);
			cell.setBackgroundColor(new Color(0xFFEE8D2C, true));
			cell.setBorderWidth(0);
			titleTable.addCell(cell);
		}
		{
			Phrase phrase = new Phrase(intervalText, new Font(fonts[2], 30, Font.NORMAL, new Color(0xFF000000, true)));
			PdfPCell cell = new PdfPCell(phrase);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setPadding(10);
			cell.setPaddingTop(80);
			cell.setColspan(2);
			cell.setBorderWidth(0);
			titleTable.addCell(cell);
		}
		document.add(titleTable);
	}

	/**
	 * Builds a two-column banner, an icon cell and a title cell, each 70 points tall, and installs
	 * it as the document's running header. HeaderFooter takes a Phrase, so the table is wrapped in
	 * one. Only pages begun after this call carry the new header.
	 */
	private void addPageHeader(String headerText, Document document, BaseFont[] fonts) throws IOException, BadElementException {
		PdfPTable header = new PdfPTable(new float[] { 2, 7 });
		header.setWidthPercentage(100);
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream inputStream = getResources().openRawResource(R.drawable.pdf_small_icon);
			byte[] buf = new byte[1024];
			int read = 0;
			while ((read = inputStream.read(buf)) != -1) {
				baos.write(buf, 0, read);
			}
			inputStream.close();
			baos.close();
			PdfPCell cell = new PdfPCell(Image.getInstance(baos.toByteArray()));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setPadding(11);
			cell.setPaddingLeft(15);
			cell.setFixedHeight(70);
			cell.setBackgroundColor(new Color(0xFFEE8D2C, true));
			cell.setBorderWidth(0);
			header.addCell(cell);
		}
		{
			Phrase phrase = new Phrase(headerText, new Font(fonts[1], 30, Font.NORMAL, new Color(0xFFFFFFFF, true)));
			PdfPCell cell = new PdfPCell(phrase);
			cell.setVerticalAlignment(Element.ALIGN_CENTER);
			cell.setPadding(0);
			cell.setPaddingTop(20);
			cell.setPaddingLeft(25);
			cell.setFixedHeight(70);
			cell.setBackgroundColor(new Color(0xFFEE8D2C, true));
			cell.setBorderWidth(0);
			header.addCell(cell);
		}
		Phrase headerPhrase = new Phrase();
		headerPhrase.add(header);
		HeaderFooter pageHeader = new HeaderFooter(headerPhrase, null);
		// A zero border width keeps any border line from being drawn around the header.
		pageHeader.setBorderWidth(0);
		document.setHeader(pageHeader);
	}

	/**
	 * Lays out each entry as one row of a three-column table, 85 percent of the page width, with
	 * columns 1:4:1 for picture, text and level. Each row relies on getMoodCells returning exactly
	 * three cells; any other count would shift later cells into the wrong columns. All borders are
	 * cleared, and each row after the first gets a 1-point top border as a separator.
	 */
	private void addEntries(List<MoodEntry> entries, Document document, BaseFont[] fonts) throws DocumentException, IOException {
		PdfPTable entriesTable = new PdfPTable(new float[] { 1, 4, 1 });
		entriesTable.setWidthPercentage(85);
		boolean first = true;
		for (MoodEntry entry : entries) {
			List<PdfPCell> cells = getMoodCells(entry, fonts);
			for (PdfPCell cell : cells) {
				cell.setBorderWidth(0);
				if (!first) {
					cell.setBorderWidthTop(1);
				}
				entriesTable.addCell(cell);
			}
			first = false;
		}

		document.add(entriesTable);
	}

	/**
	 * Returns the three cells of one entry row. The first holds the rounded thumbnail or is empty.
	 * The second holds the date and time in grey italic above the entry text in bold. The third
	 * holds the inverted level in large type over the mood label, both in the level's colour.
	 */
	private List<PdfPCell> getMoodCells(MoodEntry entry, BaseFont[] fonts) throws IOException, BadElementException {
		List<PdfPCell> cells = new ArrayList<PdfPCell>();
		Image image = getEntryImage(entry);
		PdfPCell cell;
		// With true, the cell scales the image to fit its width.
		if (image != null) {
			cell = new PdfPCell(image, true);
		} else {
			cell = new PdfPCell();
		}
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setPadding(5);
		cells.add(cell);

		Phrase phrase = new Phrase();
		String text = android.text.format.DateFormat.getLongDateFormat(ExportActivity.this).format(entry.getCreated()) + " ";
		text += android.text.format.DateFormat.getTimeFormat(ExportActivity.this).format(entry.getCreated());
		phrase.add(new Phrase(text, new Font(fonts[2], 15, Font.NORMAL, new Color(0xFF666666, true))));
		phrase.add(Chunk.NEWLINE);
		phrase.add(Chunk.NEWLINE);
		phrase.add(new Phrase(entry.getText(), new Font(fonts[1], 15, Font.NORMAL, new Color(0xFF000000, true))));
		cell = new PdfPCell(phrase);
		cell.setPadding(5);
		cells.add(cell);

		phrase = new Phrase();
		int color = IMoodDataManager.getInstance(ExportActivity.this).getMoodColor(entry.getMoodLevel());
		// Same inversion as the CSV: a stored level of 2 is shown as 8.
		phrase.add(new Phrase(String.valueOf(10 - entry.getMoodLevel()), new Font(fonts[1], 30, Font.NORMAL, new Color(color, true))));
		phrase.add(Chunk.NEWLINE);
		phrase.add(new Phrase(IMoodDataManager.getInstance(ExportActivity.this).getMoodString(entry.getMoodLevel()), new Font(fonts[1], 15, Font.NORMAL,
				new Color(color, true))));
		cell = new PdfPCell(phrase);
		cell.setPadding(5);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cells.add(cell);

		return cells;
	}

	/**
	 * Returns a square PNG thumbnail of the entry for the PDF. It returns null when the entry has
	 * no thumbnail URI, when it has a thumbnail URI but no photo URI, or when the thumbnail bitmap
	 * cannot be loaded. The thumbnail is read through the content resolver, centre-cropped, scaled
	 * so its side matches getPixelSize of 64, and given rounded corners by Utils.roundCorners.
	 */
	private Image getEntryImage(MoodEntry entry) throws IOException, BadElementException {
		if (entry.getThumbUri() != null) {
			if (entry.getPhotoUri() == null) {
				return null;
			}
			Bitmap image = null;
			try {
				image = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(entry.getThumbUri()));
			} catch (IOException e) {
				Log.e("iMoodJournal-" + this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
			}
			if (image == null) {
				return null;
			}
			int width = image.getWidth();
			int height = image.getHeight();
			// The larger of the two scales is applied to both axes, which brings the shorter side
			// to size. If size were 128, a 200x100 bitmap gives scales 0.64 and 1.28, so 1.28 is
			// used.
			float size = Utils.getPixelSize(ExportActivity.this, 64);
			float scaleWidth = size / width;
			float scaleHeight = size / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			if (scaleWidth > scaleHeight) {
				matrix.postScale(scaleWidth, scaleWidth);
			} else {
				matrix.postScale(scaleHeight, scaleHeight);
			}
			// "RECREATE" THE NEW BITMAP
			Bitmap newImage = Bitmap.createBitmap(image, width < height ? 0 : (width - height) / 2, width > height ? 0 : (height - width) / 2, width > height ? height : width, width > height ? height : width, matrix, true);
			// createBitmap can return the source bitmap itself, so the source is recycled only
			// when a new bitmap was made.
			if (newImage != image) {
				image.recycle();
			}
			newImage = Utils.roundCorners(newImage);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect. The bitmap is recycled once
			// its bytes are captured, since only the byte array is used afterwards.
			newImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
			baos.close();
			newImage.recycle();
			return Image.getInstance(baos.toByteArray());

		}
		return null;
	}

	/**
	 * Adds a table at 70 percent width with three rows, total, weekly and daily trend in that
	 * order. Each row has the chart image on the left and a bold title above its explanation on
	 * the right, in the ratio 2 to 3. Each bitmap is recycled right after its PNG bytes are taken.
	 */
	private void addChart(List<MoodEntry> entries, Document document, BaseFont[] fonts) throws IOException, DocumentException {
		// Only the bitmap of each pair is placed in the PDF, at 180x138.
		Pair<Bitmap, Integer> day_trend = Utils.drawDayTrend(this, entries, 180, 138);
		Pair<Bitmap, Integer> week_trend = Utils.drawWeekTrend(this, entries, 180, 138);
		Pair<Bitmap, Integer> total_trend = Utils.drawTotalTrend(this, entries, 180, 138);

		PdfPTable chartTable = new PdfPTable(new float[] { 2, 3 });
		chartTable.setWidthPercentage(70);
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			total_trend.first.compress(Bitmap.CompressFormat.PNG, 100, baos);
			baos.close();
			total_trend.first.recycle();
			PdfPCell cell = new PdfPCell(Image.getInstance(baos.toByteArray()), true);
			cell.setBorderWidth(0);
			cell.setPadding(10);
			chartTable.addCell(cell);
			Phrase phrase = new Phrase();
			phrase.add(new Phrase(getString(R.string.chart_info_title_0), new Font(fonts[1], 16, Font.NORMAL, new Color(0xFF000000, true))));
			phrase.add(Chunk.NEWLINE);
			phrase.add(Chunk.NEWLINE);
			phrase.add(new Phrase(getString(R.string.chart_info_0), new Font(fonts[0], 10, Font.NORMAL, new Color(0xFF000000, true))));
			cell = new PdfPCell(phrase);
			cell.setBorderWidth(0);
			cell.setPadding(10);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			chartTable.addCell(cell);
		}
		{

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			week_trend.first.compress(Bitmap.CompressFormat.PNG, 100, baos);
			baos.close();
			week_trend.first.recycle();
			PdfPCell cell = new PdfPCell(Image.getInstance(baos.toByteArray()), true);
			cell.setBorderWidth(0);
			cell.setPadding(10);
			chartTable.addCell(cell);

			Phrase phrase = new Phrase();
			phrase.add(new Phrase(getString(R.string.chart_info_title_1), new Font(fonts[1], 16, Font.NORMAL, new Color(0xFF000000, true))));
			phrase.add(Chunk.NEWLINE);
			phrase.add(Chunk.NEWLINE);
			phrase.add(new Phrase(getString(R.string.chart_info_1), new Font(fonts[0], 10, Font.NORMAL, new Color(0xFF000000, true))));
			cell = new PdfPCell(phrase);
			cell.setBorderWidth(0);
			cell.setPadding(10);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			chartTable.addCell(cell);
		}

		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			day_trend.first.compress(Bitmap.CompressFormat.PNG, 100, baos);
			baos.close();
			day_trend.first.recycle();
			PdfPCell cell = new PdfPCell(Image.getInstance(baos.toByteArray()), true);
			cell.setBorderWidth(0);
			cell.setPadding(10);
			chartTable.addCell(cell);

			Phrase phrase = new Phrase();
			phrase.add(new Phrase(getString(R.string.chart_info_title_2), new Font(fonts[1], 16, Font.NORMAL, new Color(0xFF000000, true))));
			phrase.add(Chunk.NEWLINE);
			phrase.add(Chunk.NEWLINE);
			phrase.add(new Phrase(getString(R.string.chart_info_2), new Font(fonts[0], 10, Font.NORMAL, new Color(0xFF000000, true))));
			cell = new PdfPCell(phrase);
			cell.setBorderWidth(0);
			cell.setPadding(10);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			chartTable.addCell(cell);
		}
		document.add(chartTable);
	}

	/**
	 * Adds the tag summary: a header row with the positive and negative titles over a 1-point top
	 * rule, then one cell per column holding a nested tag table. Each column shows at most
	 * MAX_EXPORT_TAGS stats, taken from the front of its list.
	 */
	private void addTags(List<MoodTagStat> positiveStats, List<MoodTagStat> negativeStats, Document document, BaseFont[] fonts) throws DocumentException {
		PdfPTable tagsTable = new PdfPTable(new float[] { 1, 1 });
		tagsTable.setWidthPercentage(70);
		{
			PdfPCell cell = new PdfPCell(new Phrase(getString(R.string.pdf_tags_positive), new Font(fonts[1], 16, Font.NORMAL, new Color(0xFF000000, true))));
			cell.setBorderWidth(0);
			cell.setBorderWidthTop(1);
			cell.setPadding(10);
			cell.setPaddingTop(30);
			cell.setPaddingRight(20);
			tagsTable.addCell(cell);
			cell = new PdfPCell(new Phrase(getString(R.string.pdf_tags_negative), new Font(fonts[1], 16, Font.NORMAL, new Color(0xFF000000, true))));
			cell.setBorderWidth(0);
			cell.setBorderWidthTop(1);
			cell.setPadding(10);
			cell.setPaddingTop(30);
			cell.setPaddingLeft(20);
			tagsTable.addCell(cell);
		}
		{
			{
				// With more than five stats, the first five are taken as a subList view, so the
				// sort below reorders those entries inside positiveStats itself. With five or
				// fewer, the empty copy is filled with all of them, so an empty input stays empty.
				List<MoodTagStat> stats = positiveStats.size() > MAX_EXPORT_TAGS ? positiveStats.subList(0, MAX_EXPORT_TAGS) : new ArrayList<MoodTagStat>();
				if (stats.size() == 0) {
					stats.addAll(positiveStats);
				}
				// Sorts ascending by average. Shown values are 10 minus the average, so averages
				// 2.0 and 4.5 are displayed as 8.0 then 5.5. signum keeps small differences: 0.3
				// cast straight to int would be 0, but signum gives 1.
				Collections.sort(stats, new Comparator<MoodTagStat>() {
					@Override
					public int compare(MoodTagStat object1, MoodTagStat object2) {
						return (int) Math.signum(object1.getTagAverage() - object2.getTagAverage());
					}
				});
				PdfPTable columnTable = getTagTable(stats, MAX_EXPORT_TAGS, fonts);
				PdfPCell cell = new PdfPCell(columnTable);
				cell.setBorderWidth(0);
				cell.setPadding(10);
				cell.setPaddingRight(20);
				tagsTable.addCell(cell);
			}
			{
				List<MoodTagStat> stats = negativeStats.size() > MAX_EXPORT_TAGS ? negativeStats.subList(0, MAX_EXPORT_TAGS) : new ArrayList<MoodTagStat>();
				if (stats.size() == 0) {
					stats.addAll(negativeStats);
				}
				Collections.sort(stats, new Comparator<MoodTagStat>() {
					@Override
					public int compare(MoodTagStat object1, MoodTagStat object2) {
						// Sorts descending by average, the reverse of the positive column, so the
						// lowest displayed values come first.
						return -(int) Math.signum(object1.getTagAverage() - object2.getTagAverage());
					}
				});
				PdfPTable columnTable = getTagTable(stats, MAX_EXPORT_TAGS, fonts);
				PdfPCell cell = new PdfPCell(columnTable);
				cell.setBorderWidth(0);
				cell.setPadding(10);
				cell.setPaddingLeft(20);
				tagsTable.addCell(cell);
			}
		}
		document.add(tagsTable);
	}

	/**
	 * Builds a two-column table, ratio 3 to 1, with one row per stat: the tag with a leading # and
	 * the inverted average to one decimal, both white on the colour Utils.getMoodColor gives for
	 * that average. Blank rows of the same height then pad the table up to the rows argument, so 3
	 * stats with rows 5 get two blank rows. Stats beyond rows are still all shown.
	 */
	private PdfPTable getTagTable(List<MoodTagStat> stats, int rows, BaseFont[] fonts) {
		PdfPTable table = new PdfPTable(new float[] { 3, 1 });
		table.setWidthPercentage(100);
		// i is declared outside the loop so that the padding loop continues from the number of
		// stats.
		int i = 0;
		for (i = 0; i < stats.size(); i++) {
			MoodTagStat stat = stats.get(i);
			int color = Utils.getMoodColor(ExportActivity.this, stat.getTagAverage());
			PdfPCell cell = new PdfPCell(new Phrase("#" + stat.getTag(), new Font(fonts[1], 14, Font.NORMAL, new Color(0xFFFFFFFF, true))));
			cell.setBorderWidth(0);
			cell.setBorderWidthBottom(1);
			cell.setBorderColor(new Color(0x00FFFFFF, true));
			cell.setFixedHeight(30);
			cell.setBackgroundColor(new Color(color, true));
			cell.setPadding(8);
			table.addCell(cell);
			// An average of 2.3 is shown as 7.7.
			cell = new PdfPCell(new Phrase(String.format("%.1f", 10.0f - stat.getTagAverage()), new Font(fonts[0], 14, Font.NORMAL, new Color(0xFFFFFFFF,
					true))));
			cell.setBorderWidth(0);
			cell.setBorderWidthBottom(1);
			cell.setBorderColor(new Color(0x00FFFFFF, true));
			cell.setFixedHeight(30);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setBackgroundColor(new Color(color, true));
			cell.setPadding(8);
			table.addCell(cell);
		}
		for (; i < rows; i++) {
			PdfPCell cell = new PdfPCell();
			cell.setBorderWidth(0);
			cell.setBorderWidthBottom(1);
			cell.setBorderColor(new Color(0x00FFFFFF, true));
			cell.setFixedHeight(30);
			cell.setBackgroundColor(new Color(0x00FFFFFF, true));
			cell.setPadding(8);
			table.addCell(cell);
			cell = new PdfPCell();
			cell.setBorderWidth(0);
			cell.setBorderWidthBottom(1);
			cell.setBorderColor(new Color(0x00FFFFFF, true));
			cell.setFixedHeight(30);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setBackgroundColor(new Color(0x00FFFFFF, true));
			cell.setPadding(8);
			table.addCell(cell);
		}
		return table;
	}

	/**
	 * Runs exportPdf off the main thread behind a progress dialog and shares the result when done.
	 * Cancelling the dialog calls cancel(false), which does not interrupt the work. exportPdf runs
	 * to its end, then onCancelled runs in place of onPostExecute.
	 */
	private class ExportPdfTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ExportActivity.this);
			dialog.setMessage(getString(R.string.pdf_generating));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(false);
				}
			});
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			return exportPdf();
		}

		/**
		 * Runs on the main thread in place of onPostExecute after a cancel. The PDF written by
		 * exportPdf is deleted and the field cleared, so a cancelled export is never shared.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			IMoodDataManager.getInstance(ExportActivity.this).trackFlurryEvent("MoodExport canceled");
			if (file != null) {
				file.delete();
			}
			file = null;
		}

		/**
		 * A null result means exportPdf succeeded and file holds the PDF, which is offered through
		 * a send intent with the SHARE request code. Any other result is the error text, shown in
		 * a toast.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result == null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/pdf");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				try {
					startActivityForResult(intent, SHARE);
				} catch (ActivityNotFoundException e) {
					Log.d("iMoodJournal", "cant share pdf");
				}
			} else {
				Toast.makeText(ExportActivity.this, result, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The data manager's session start and end calls are paired with onStart and onStop, so each
	 * visible period of this screen is one session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IMoodDataManager.getInstance(ExportActivity.this).startFlurrySession();
	}

	@Override
	protected void onStop() {
		super.onStop();
		IMoodDataManager.getInstance(ExportActivity.this).endFlurrySession();
	}
}

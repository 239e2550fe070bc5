/*
 * Static helpers for a mood journal: date labels relative to today, blended mood colours, hashtag
 * extraction, trend-chart bitmaps, zip backup and restore, photo thumbnails and reminder alarms.
 * Each public chart method paints a gradient background and passes the entries to drawTrend.
 * drawTrend fits a wrapped cubic B-spline by truncated SVD (fitData, fitCenteredData, bSpline,
 * evalResult) and draws the curve, an error band and the points; the chart method then adds axis
 * labels and rounds the corners. archiveData writes backup.json, moods.json and imageStore
 * entries, and restoreData reads those same names back from the temporary directory. The class
 * keeps no mutable fields; data and settings come through IMoodDataManager.getInstance on each
 * call.
 */
package com.dalvavik.imood.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.Toast;

import ch.akuhn.edu.mit.tedlab.DMat;
import ch.akuhn.edu.mit.tedlab.SVDRec;
import ch.akuhn.edu.mit.tedlab.Svdlib;

import com.dalvavik.imood.R;
import com.dalvavik.imood.ReminderReceiver;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.data.data.MoodTag;
import com.dalvavik.imood.data.data.Notification;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Number of points at which drawTrend evaluates the fitted curve and the error band across the
	 * chart width; with 10 coefficients the step between them is 10/99.
	 */
	private final static int N_SAMPLES = 100;
	private final static int CHART_DETAIL_LEVEL = 10;
	/**
	 * Chunk size for the stream copies in archiveData, restoreData, moveFile and copyStreams.
	 */
	private final static int BUFFER_SIZE = 8192;
	
	/**
	 * Treats size as density-independent pixels, so on a screen with display density 2.0 a size of
	 * 10 gives 20.
	 */
	public static float getPixelSize( Context context, float size ) {
		return getPixelSize( context, size, TypedValue.COMPLEX_UNIT_DIP );
	}
	
	/**
	 * dimension is one of the TypedValue COMPLEX_UNIT_* constants, and the conversion uses the
	 * current display metrics.
	 */
	public static float getPixelSize( Context context, float size, int dimension ) {
		return TypedValue.applyDimension( dimension, size, context.getResources().getDisplayMetrics() );
	}
	
	/**
	 * Builds "<today or yesterday label> <time>" for dates on the current or previous day, and
	 * "<short date> <time>" for all other dates. Days are compared by day of year within the same
	 * year, so a date on 31 December, seen on 1 January, gets the full form. A later day of the
	 * current year also fails the currentDay >= dateDay test and gets the full form.
	 */
	public static String getDateTimeString( Context context, Date date ) {
		StringBuilder builder = new StringBuilder();
		// The current year and day must be read before setTime reuses this same calendar for the
		// given date.
		Calendar currentCalendar = Calendar.getInstance();
		int currentYear = currentCalendar.get( Calendar.YEAR );
		int currentDay = currentCalendar.get( Calendar.DAY_OF_YEAR );
		currentCalendar.setTime( date );
		int dateYear = currentCalendar.get( Calendar.YEAR );
		int dateDay = currentCalendar.get( Calendar.DAY_OF_YEAR );
		// Example: today is day 120 and the date is day 119, so the difference is 1 and the
		// yesterday label is used; day 118 gives 2 and falls through to the else branch.
		if( currentYear == dateYear && currentDay >= dateDay && currentDay - dateDay <= 1 ) {
			if( currentDay == dateDay ) {
				builder.append( context.getResources().getString( R.string.today ) );
			} else {
				builder.append( context.getResources().getString( R.string.yesterday ) );
			}
			builder.append( " " );
			builder.append( DateFormat.getTimeFormat( context ).format( date ) );
		} else {
			builder.append( DateFormat.getDateFormat( context ).format( date ) );
			builder.append( " " );
			builder.append( DateFormat.getTimeFormat( context ).format( date ) );
		}
		return builder.toString();
	}
	
	public static String getDateString( Context context, Date date ) {
		return DateFormat.getDateFormat( context ).format( date );
	}
	
	/**
	 * Uses the same today/yesterday rule as getDateTimeString, but older dates take the long date
	 * format.
	 */
	public static String getFullDateTimeString( Context context, Date date ) {
		StringBuilder builder = new StringBuilder();
		Calendar currentCalendar = Calendar.getInstance();
		int currentYear = currentCalendar.get( Calendar.YEAR );
		int currentDay = currentCalendar.get( Calendar.DAY_OF_YEAR );
		currentCalendar.setTime( date );
		int dateYear = currentCalendar.get( Calendar.YEAR );
		int dateDay = currentCalendar.get( Calendar.DAY_OF_YEAR );
		if( currentYear == dateYear && currentDay >= dateDay && currentDay - dateDay <= 1 ) {
			if( currentDay == dateDay ) {
				builder.append( context.getResources().getString( R.string.today ) );
			} else {
				builder.append( context.getResources().getString( R.string.yesterday ) );
			}
			builder.append( " " );
			builder.append( DateFormat.getTimeFormat( context ).format( date ) );
		} else {
			builder.append( DateFormat.getLongDateFormat( context ).format( date ) );
			builder.append( " " );
			builder.append( DateFormat.getTimeFormat( context ).format( date ) );
		}
		return builder.toString();
	}
	
	/**
	 * Like getFullDateTimeString but with no time part: only the label for today or yesterday, or
	 * the long date otherwise.
	 */
	public static String getShortDateString( Context context, Date date ) {
		StringBuilder builder = new StringBuilder();
		Calendar currentCalendar = Calendar.getInstance();
		int currentYear = currentCalendar.get( Calendar.YEAR );
		int currentDay = currentCalendar.get( Calendar.DAY_OF_YEAR );
		currentCalendar.setTime( date );
		int dateYear = currentCalendar.get( Calendar.YEAR );
		int dateDay = currentCalendar.get( Calendar.DAY_OF_YEAR );
		if( currentYear == dateYear && currentDay >= dateDay && currentDay - dateDay <= 1 ) {
			if( currentDay == dateDay ) {
				builder.append( context.getResources().getString( R.string.today ) );
			} else {
				builder.append( context.getResources().getString( R.string.yesterday ) );
			}
		} else {
			builder.append( DateFormat.getLongDateFormat( context ).format( date ) );
		}
		return builder.toString();
	}
	
	/**
	 * DateFormat.getTimeFormat follows the device's 12- or 24-hour setting, so the same time can
	 * format differently on different devices.
	 */
	public static String getTimeString( Context context, Date date ) {
		return DateFormat.getTimeFormat( context ).format( date );
	}
	
	/**
	 * Linearly blends the colours of the two integer levels around level. Example: for level 3.25,
	 * low is 3, high is 4, b is 0.25 and a is 0.75, so each channel is 0.75 times colour 3 plus
	 * 0.25 times colour 4. For a whole-number level low equals high, b is 0, and the stored colour
	 * comes back unchanged apart from alpha.
	 */
	public static int getMoodColor( Context context, float level ) {
		int low = (int)Math.floor( level );
		int high = (int)Math.ceil( level );
		int color1 = IMoodDataManager.getInstance( context ).getMoodColor( low );
		int color2 = IMoodDataManager.getInstance( context ).getMoodColor( high );
		float b = level - low;
		float a = 1 - b;
		// Alpha is forced to fully opaque whatever the stored colours hold; only red, green and
		// blue are blended.
		int finalColor = 0xff << 24;
		// Red
		finalColor |= (int)( (( color1 >> 16 ) & 0xff) * a + (( color2 >> 16 ) & 0xff) * b ) << 16;
		// Green
		finalColor |= (int)( (( color1 >> 8 ) & 0xff) * a + (( color2 >> 8 ) & 0xff) * b ) << 8;
		// Blue
		finalColor |= (int)( (( color1 >> 0 ) & 0xff) * a + (( color2 >> 0 ) & 0xff) * b ) << 0;
		return finalColor;
	}
	
	/**
	 * Returns the distinct hashtags in order of first appearance, without the leading '#'. A tag
	 * runs over word characters, hyphens and apostrophes, so "#work #gym-day, #work" gives [work,
	 * gym-day]. Duplicates are found with String.equals, so "#Work" and "#work" count as two tags.
	 */
	public static List<String> getTags( String comment ) {
		List<String> tags = new ArrayList<String>();
		Pattern p = Pattern.compile( "#([\\w\\-']+)" );
		Matcher m = p.matcher( comment );
		while( m.find() ) {
			// group(0) includes the '#', which substring(1) removes; the result equals the text of
			// capture group 1.
			String tag = m.group( 0 ).substring( 1 );
			if( !tags.contains( tag ) ) {
				tags.add( tag );
			}
		}
		return tags;
	}
	
	/**
	 * Charts every entry over the span from the first to the last item of the list, so the list is
	 * expected in ascending creation order. Returns the rounded bitmap and the number of SVD
	 * components drawTrend kept.
	 */
	public static Pair<Bitmap, Integer> drawTotalTrend( Context context, List<MoodEntry> moods, int width, int height ) {
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		drawBackground( context, canvas );
		Date firstDate = null;
		Date lastDate = null;
		if( moods.size() > 0 ) {
			// Moving the first date back by 1 ms and the last forward by 1 ms, plus the extra 2 ms
			// added to the span below, keeps every x strictly inside [0, 15). Example: for entries
			// 1000 ms apart the span is 1004 ms, so the newest entry maps to 1001/1004 × 15, which
			// is about 14.96.
			firstDate = new Date( moods.get( 0 ).getCreated().getTime() - 1 );
		} else {
			// With no entries both labels show the current day, and drawTrend returns 0 without
			// drawing, so only the background and the labels appear.
			firstDate = new Date();	
		}
		if( moods.size() > 0 ) {
			lastDate = new Date( moods.get( moods.size() - 1 ).getCreated().getTime() + 1 );
		} else {
			lastDate = firstDate;
		}
		// Uses 15 coefficients and no folding: times are only scaled into the span, not wrapped.
		int rank = drawTrend( canvas, moods, firstDate, lastDate.getTime() - firstDate.getTime() + 2, 15, false, width, height );
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor( 0xffc7ca9d );
		paint.setStyle( Paint.Style.FILL );
		paint.setStrokeCap( Paint.Cap.ROUND );
		paint.setStrokeWidth( 0.3f );
		paint.setTextAlign( Paint.Align.LEFT );
		// Label text height is 1/20 of the bitmap height, and labels sit 5 px in from the bottom
		// corners.
		paint.setTextSize( height / 20.0f );
		canvas.drawText( getShortDateString( context, firstDate ), 5, canvas.getHeight() - 5, paint );
		paint.setTextAlign( Paint.Align.RIGHT );
		canvas.drawText( getShortDateString( context, lastDate ), canvas.getWidth() - 5, canvas.getHeight() - 5, paint );
		// roundCorners recycles the bitmap drawn here and returns a new one, so only the returned
		// bitmap may be used.
		return new Pair<Bitmap, Integer>( roundCorners( bitmap ), rank );
	}
	
	/**
	 * Charts the current week from midnight on the locale's first day of the week. Entries from
	 * any week are folded onto their time of week, because drawTrend is called with periodic set.
	 */
	public static Pair<Bitmap, Integer> drawWeekTrend( Context context, List<MoodEntry> moods, int width, int height ) {
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		drawBackground( context, canvas );
		Calendar calendar = Calendar.getInstance();
		// Setting DAY_OF_WEEK moves the calendar within the current week to its first day; the
		// following sets clear the time to midnight.
		calendar.set( Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() );
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		int rank = drawTrend( canvas, moods, calendar.getTime(), DateUtils.WEEK_IN_MILLIS, 10, true, width, height );
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor( 0xffc7ca9d );
		paint.setStyle( Paint.Style.FILL );
		paint.setStrokeCap( Paint.Cap.ROUND );
		paint.setStrokeWidth( 0.3f );
		paint.setTextAlign( Paint.Align.CENTER );
		paint.setTextSize( height / 20.0f );
		// "EEE" gives abbreviated day names in the default locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "EEE" );
		// Seven columns: separator lines at 1/7 to 6/7 of the width and each day name centred in
		// its column. Example: at width 700 the first label is centred at x 50. The calendar moves
		// one day per column, starting on the first day of the week.
		for( int i = 1; i <= 7; i++ ) {
			int x = canvas.getWidth() * i / 7;
			if( i != 7 ) {
				canvas.drawLine( x, 0, x, canvas.getHeight(), paint );
			}
			int sx = canvas.getWidth() * (i - 1) / 7;
			sx = (x + sx) / 2;
			canvas.drawText( simpleDateFormat.format( calendar.getTime() ), sx, canvas.getHeight() - 5, paint );
			
			calendar.add( Calendar.DATE, 1 );
		}
		return new Pair<Bitmap, Integer>( roundCorners( bitmap ), rank );
	}
	
	/**
	 * The chart covers 06:00 today to 06:00 tomorrow. Entries fold onto their time of day, so an
	 * entry at 03:00 is 21 hours into the window and maps to x = 21/24 × 10 = 8.75.
	 */
	public static Pair<Bitmap, Integer> drawDayTrend( Context context, List<MoodEntry> moods, int width, int height ) {
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		drawBackground( context, canvas );
		Calendar calendar = Calendar.getInstance();
		calendar.set( Calendar.HOUR_OF_DAY, 6 );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		int rank = drawTrend( canvas, moods, calendar.getTime(), DateUtils.DAY_IN_MILLIS, 10, true, width, height );
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor( 0xffc7ca9d );
		paint.setStyle( Paint.Style.FILL );
		paint.setStrokeCap( Paint.Cap.ROUND );
		paint.setStrokeWidth( 0.3f );
		paint.setTextAlign( Paint.Align.LEFT );
		paint.setTextSize( height / 20.0f );
		// Eight 3-hour columns. The calendar is advanced before formatting, so the line at width ×
		// i / 8 is labelled 06:00 plus 3i hours: 09:00 at the first line and 06:00 at the right
		// edge. Each label is rotated to read upward, 5 px left of its line and 5 px above the
		// bottom.
		for( int i = 1; i <= 8; i++ ) {
			int x = canvas.getWidth() * i / 8;
			if( i != 8 ) {
				canvas.drawLine( x, 0, x, canvas.getHeight(), paint );
			}
			calendar.add( Calendar.HOUR_OF_DAY, 3 );
			String time = getTimeString( context, calendar.getTime() );
			canvas.save();
			canvas.translate( x - 5, canvas.getHeight() - 5 );
			canvas.rotate( -90 );
			canvas.drawText( time, 0, 0, paint );
			canvas.restore();
		}
		return new Pair<Bitmap, Integer>( roundCorners( bitmap ), rank );
	}
	
	/**
	 * Draws a rounded rectangle with a 5 px corner radius, then draws the source with SRC_IN, so
	 * the source survives only inside that shape and the corners stay transparent. The input
	 * bitmap is recycled, so callers must not use it afterwards.
	 */
	public static Bitmap roundCorners( Bitmap bitmap ) {
		Bitmap output = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( output );
		final Paint paint = new Paint();
		final Rect rect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
		final RectF rectF = new RectF( rect );
		final float roundPx = 5;
		paint.setAntiAlias( true );
		canvas.drawARGB( 0, 0, 0, 0 );
		paint.setColor( 0xFF424242 );
		canvas.drawRoundRect( rectF, roundPx, roundPx, paint );
		// SRC_IN keeps source pixels only where the rounded rectangle already set alpha; the grey
		// colour itself never shows.
		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
		canvas.drawBitmap( bitmap, rect, rectF, paint );
		bitmap.recycle();
		return output;
	}
	
	/**
	 * Fills the canvas with a vertical gradient through the ten mood colours, evenly spaced
	 * because the positions are null: colour 0 at the top and colour 9 at the bottom. drawTrend
	 * plots level L at (10 − L − 0.5)/10 of the height, measured from the bottom, so each point
	 * sits over the band of its own colour.
	 */
	private static void drawBackground( Context context, Canvas canvas ) {
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		int grad[] = new int[10];
		for( int i = 0; i < 10; i++ ) {
			grad[i] = IMoodDataManager.getInstance( context ).getMoodColor( i );
		}
		LinearGradient gradient = new LinearGradient( 0, 0, 0, canvas.getHeight(), grad, null, Shader.TileMode.REPEAT );
		paint.setDither( true );
		paint.setShader( gradient );
		Rect rect = new Rect( 0, 0, canvas.getWidth(), canvas.getHeight() );
		canvas.drawRect( rect, paint );
		paint.setDither( false );
		paint.setShader( null );
	}
	
	/**
	 * Draws the fitted curve, an error band and the raw points, and returns the number of SVD
	 * components used for the curve (0 for an empty list). Time is mapped to x in coefficient
	 * units [0, nCoefs) using zeroDate and span in milliseconds. With periodic set, times outside
	 * the span are folded back into it.
	 */
	private static int drawTrend( Canvas canvas, List<MoodEntry> moods, Date zeroDate, long span, int nCoefs, boolean periodic, int width, int height ) {
		// An empty list draws nothing and reports a rank of 0; fitData divides by size, so it must
		// not receive zero entries.
		int size = moods.size();
		if( size < 1 )
			return 0;
		List<Pair<Double, Double>> samples = new ArrayList<Pair<Double, Double>>( size );
		for( MoodEntry mood : moods ) {
			// x is the fraction of the span since zeroDate. Java's % keeps the sign of the
			// dividend, so a time a quarter span before zeroDate gives -0.25, and adding 1 folds
			// it to 0.75.
			double x = (double)(mood.getCreated().getTime() - zeroDate.getTime()) / span;
			if( periodic ) {
				x %= 1;
				if( x < 0 )
					x += 1;
			}
			x = x * nCoefs;
			// For levels 0 to 9, y runs from 0.95 (level 0) down to 0.05 (level 9); the canvas is
			// flipped later, so y is measured up from the bottom.
			samples.add( new Pair<Double, Double>( x, (10 - mood.getMoodLevel() - 0.5) / 10 ) );
		}
		Collections.sort( samples, new Comparator<Pair<Double, Double>>() {
			@Override
			public int compare( Pair<Double, Double> lhs, Pair<Double, Double> rhs ) {
				return lhs.first.compareTo( rhs.first );
			}
		} );
		// Copies the sorted pairs into parallel arrays, so x[i] and y[i] still belong to the same
		// entry for the fit and for the drawn points.
		double x[] = new double[size];
		double y[] = new double[size];
		for( int i = 0; i < samples.size(); i++ ) {
			Pair<Double, Double> sample = samples.get( i );
			x[i] = sample.first;
			y[i] = sample.second;
		}
		
		double coefs[] = new double[nCoefs];
		// fitData fits the data after subtracting their mean and returns the number of components
		// kept together with that mean; evalResult adds the mean back as shift.
		Pair<Integer, Double> result = fitData( size, x, y, nCoefs, coefs );
		int diag = result.first;
		double shift = result.second;
		
		// The absolute residuals are fitted again, without centring, to give a smooth estimate of
		// local error that sets the half-width of the band around the curve.
		double errors[] = new double[size];
		for( int i = 0; i < size; i++ ) {
			double data = y[i];
			double fit = evalResult( x[i], nCoefs, coefs, shift );
			errors[i] = Math.abs( data - fit );
		}
		double errCoefs[] = new double[nCoefs];
		fitCenteredData( size, x, errors, nCoefs, errCoefs );
		
		double curve[] = new double[N_SAMPLES];
		double bandWidths[] = new double[N_SAMPLES];
		// Samples run from x = 0 to about x = nCoefs. Because bSpline wraps modulo nCoefs, the
		// curve's last point matches its first.
		double stepX = (double)nCoefs / (N_SAMPLES - 1);
		double evalX = 0;
		for( int i = 0; i < N_SAMPLES; i++ ) {
			curve[i] = evalResult( evalX, nCoefs, coefs, shift );
			bandWidths[i] = positiveFilter( evalResult( evalX, nCoefs, errCoefs, 0 ) ); // Keeps the error band positive and never zero.
			evalX += stepX;
		}
		
		// kX turns coefficient units into pixels, and kY turns the 0–1 y range into the bitmap
		// height.
		double kX = (double)width / nCoefs;
		double kY = height;
		// A negative padding places the closing corners 100 px outside the bitmap. After the flip,
		// errorPath1 encloses everything above curve + band, and errorPath2 encloses everything
		// below curve − band.
		float padding = -100;
		Path errorPath1 = new Path();
		errorPath1.moveTo( padding, height - padding );
		evalX = 0;
		for( int i = 0; i < N_SAMPLES; i++ ) {
			errorPath1.lineTo( (float)(evalX * kX), (float)(kY * (curve[i] + bandWidths[i])) );
			evalX += stepX;
		}
		errorPath1.lineTo( width - padding, height - padding );
		errorPath1.close();
		Path errorPath2 = new Path();
		errorPath2.moveTo( padding, padding );
		evalX = 0;
		for( int i = 0; i < N_SAMPLES; i++ ) {
			errorPath2.lineTo( (float)(evalX * kX), (float)(kY * (curve[i] - bandWidths[i])) );
			evalX += stepX;
		}
		errorPath2.lineTo( width - padding, padding );
		errorPath2.close();
		Path path = new Path();
		path.moveTo( 0, (float)(kY * curve[0]) );
		evalX = stepX;
		for( int i = 1; i < N_SAMPLES; i++ ) {
			path.lineTo( (float)(evalX * kX), (float)(kY * curve[i]) );
			evalX += stepX;
		}
		
		// Flipping the y axis puts y = 0 at the bottom, matching the level mapping used for the
		// samples.
		canvas.save();
		canvas.translate( 0, height );
		canvas.scale( 1, -1 );
		
		Paint paint = new Paint();
		paint.setStrokeCap( Paint.Cap.ROUND );
		paint.setAntiAlias( true );
		paint.setStrokeWidth( 0.3f );
		paint.setColor( 0xffffffff );
		paint.setStyle( Paint.Style.STROKE );
		canvas.drawPath( errorPath1, paint );
		canvas.drawPath( errorPath2, paint );
		paint.setStrokeWidth( 1.2f );
		canvas.drawPath( path, paint );
		paint.setStyle( Paint.Style.FILL );
		// Shading both paths with translucent black darkens everything outside the error band,
		// leaving the band itself at the gradient's full brightness.
		paint.setColor( 0x10000000 );
		canvas.drawPath( errorPath1, paint );
		canvas.drawPath( errorPath2, paint );
		paint.setColor( 0xffffffff );
		// The raw entries are drawn with the same kX and kY mapping, so each point lies on the
		// curve's coordinate system.
		for( int i = 0; i < size; i++ ) {
			double px = kX * x[i];
			double py = kY * y[i];
			canvas.drawCircle( (float)px, (float)py, 1.5f, paint );
		}
		canvas.restore();
		return diag;
	}

	/**
	 * Values of 0.02 and above pass through unchanged. Below that, 0.0004/(0.04 − x) takes over:
	 * it equals 0.02 with slope 1 at x = 0.02, which joins the two pieces smoothly. It gives 0.01
	 * at x = 0 and shrinks towards zero, while staying positive, as x becomes more negative.
	 */
	private static double positiveFilter( double x ) {
		return x < 0.02 ? 0.0004 / (0.04 - x) : x;
	}

	/**
	 * Centres y on its mean, fits the centred values into coefs, and returns the kept component
	 * count with the mean. Callers must pass size > 0.
	 */
	private static Pair<Integer, Double> fitData( int size, double x[], double y[], int nCoefs, double coefs[] ) {
		double avg = 0;
		for( int i = 0; i < size; i++ ) {
			avg += y[i];
		}
		avg = avg / size;
		double centered[] = new double[size];
        for (int i = 0; i < size; i++) centered[i] = y[i] - avg;
		int diag = fitCenteredData( size, x, centered, nCoefs, coefs );
        return new Pair<Integer, Double>( diag, avg );
	}

	/**
	 * Sums nCoefs basis functions shifted by 0 to nCoefs − 1 and weighted by coefs, then adds
	 * shift. Each basis wraps with period nCoefs, so the curve is periodic over [0, nCoefs).
	 */
	private static double evalResult( double evalX, int nCoefs, double[] coefs, double shift ) {
		double evalY = shift;
		for( int j = 0; j < nCoefs; j++ ) {
			evalY += bSpline( evalX - j, nCoefs ) * coefs[j];
		}
		return evalY;
	}

	/**
	 * Builds a size × nCoefs matrix of basis values and takes its SVD. Components whose singular
	 * value is at most 20% of S[0] are dropped, because dividing by small singular values would
	 * blow up the coefficients when data are sparse. coefs becomes V times (Uᵀy / S) over the kept
	 * components, a truncated least-squares solution. Example: singular values 5, 3 and 0.8 give a
	 * limit of 1.0, so two are kept and 2 is returned.
	 */
	private static int fitCenteredData( int size, double x[], double y[], int nCoefs, double coefs[] ) {
		DMat mat = new DMat( size, nCoefs );
		for( int i = 0; i < size; i++ ) {
			double valX = x[i];
			for( int j = 0; j < nCoefs; j++ ) {
				mat.value[i][j] = bSpline( valX - j, nCoefs );
			}
		}
		SVDRec result = new Svdlib().svdLAS2A( SvdHelper.svdConvertDtoS( mat ), 0 );
		double limit = result.S[0] * 0.2;
		// Entries of d for dropped components stay 0, so those components add nothing to the
		// coefficients.
		double d[] = new double[result.d];
		int diag = 0;
		for( int j = 0; j < result.d; j++ ){
			if( result.S[j] > limit ){
				d[j] = SvdHelper.svd_ddot( size, result.Ut.value[j], 1, y, 1 );
				d[j] = d[j] / result.S[j];
				diag++;
			}
		}
		// V is formed from Vt so that row i, dotted with d, gives coefficient i.
		mat = SvdHelper.svdTransposeD( result.Vt );
		for( int i = 0; i < nCoefs; i++ ) {
			coefs[i] = SvdHelper.svd_ddot( result.d, mat.value[i], 1, d, 1 );
		}
        return diag;
	}

	/**
	 * Unnormalised cubic B-spline with support [0, 4]: its value is 0 at 0 and at 4, 1 at 1 and at
	 * 3, and 4 at its peak at 2. x is first wrapped into [0, nCoefs). Example with 10 coefficients
	 * at x = 2.5: the four overlapping bases give 0.125, 2.875, 2.875 and 0.125, which sum to 6.
	 */
	private static double bSpline( double x, int nCoefs ) {
		x = (x % nCoefs);
		if( x < 0 ) x = x + nCoefs;
		if( x > 4 ) return 0;
		// The curve is symmetric about 2, so values above 2 are mirrored, and only the two
		// polynomial pieces on [0, 2] are needed.
		if( x > 2 ) x = 4 - x;

		if( x < 1 ) return x * x * x;
		return (((12 - x * 3) * x) - 12) * x + 4;
	}
	
	/**
	 * archiveData reports pictures done against the picture count; copyStreams reports bytes
	 * copied so far with a total of 0.
	 */
	public static interface ProgressListener {
		abstract void onProgress( int progress, int total );
	}
	
	/**
	 * Polled between units of work: once per picture in archiveData and once per chunk in
	 * copyStreams.
	 */
	public static interface CancelListener {
		abstract boolean isCanceled();
	}
	
	/**
	 * Writes a zip named "backup" in the temporary directory holding backup.json, moods.json and
	 * one imageStore/<name> entry for each picture file, and returns it. The leading "/" in entry
	 * names still resolves inside the temporary directory when restoreData joins it with new
	 * File(dir, name).
	 */
	public static File archiveData( Context context, CancelListener listener, ProgressListener progressListener ) throws IOException {
		IMoodDataManager dataManager = IMoodDataManager.getInstance( context );
		File file = new File( dataManager.getTempDirPath(), "backup" );
		ZipOutputStream output = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( file ) ) );
		try {
			output.putNextEntry( new ZipEntry( "/backup.json" ) );
			String json = generateEntriesJson( context );
			// The JSON is encoded with the platform default charset, which restoreData also uses
			// when it decodes the text.
			InputStream input = new ByteArrayInputStream( json.getBytes() );
			byte buffer[] = new byte[BUFFER_SIZE];
			int count = 0;
			while( (count = input.read( buffer )) != -1 ) {
				output.write( buffer, 0, count );
			}
			output.closeEntry();
			output.putNextEntry( new ZipEntry( "/moods.json" ) );
			json = generateLabelsJson( context );
			input = new ByteArrayInputStream( json.getBytes() );
			while( (count = input.read( buffer )) != -1 ) {
				output.write( buffer, 0, count );
			}
			output.closeEntry();
			List<File>files = dataManager.getPictureFiles();
			int index = 1;
			int total = files.size();
			// Progress starts at 1 before the first picture and then goes up by one after each
			// picture.
			progressListener.onProgress( 1, total );
			for( File pictureFile : files ) {
				// After cancellation the loop stops, and the zip holding the entries written so
				// far is still closed and returned.
				if( listener.isCanceled() )
					break;
				output.putNextEntry( new ZipEntry( "/imageStore/" + pictureFile.getName() ) );
				try {
					InputStream inputStream = new FileInputStream( pictureFile );
					try {
						while( (count = inputStream.read( buffer )) != -1 ) {
							output.write( buffer, 0, count );
						}
					} finally {
						inputStream.close();
					}
				} catch( IOException e ) {
					Log.w( "iMoodJournal", e.getLocalizedMessage(), e );
				}
				output.closeEntry();
				progressListener.onProgress( ++index, total );
			}
		} catch( IOException e ) {
			if( file.exists() ) {
				file.delete();
			}
			throw e;
		} finally {
			output.close();
		}
		return file;
	}
	
	/**
	 * Unzips the backup into the temp directory. It then reads moods.json, which must hold
	 * exactly 10 labels with 3-part colours. Next it replaces all entries from backup.json, applies
	 * the labels and colours and replaces the picture folder with imageStore. Any format error
	 * deletes the extracted files and throws IOException with the localized message.
	 */
	public static void restoreData( Context context, File file ) throws IOException {
		IMoodDataManager dataManager = IMoodDataManager.getInstance( context );
		ZipInputStream in = new ZipInputStream( new FileInputStream( file ) );
		File tempDir = dataManager.getTempDirPath();
		List<File> files = new ArrayList<File>();
		try {
			// Each entry is written to tempDir/<entry name>, creating parent directories as
			// needed. Every extracted path is kept in files, so the later steps can delete the
			// files or move them into place.
			while( true ) {
				ZipEntry entry = in.getNextEntry();
				if( entry == null ) {
					break;
				}
				File unzippedFile = new File( tempDir, entry.getName() );
				// Skip entries that would end up outside the temporary directory
				if( tempDir != null && !unzippedFile.getCanonicalPath().startsWith( tempDir.getCanonicalPath() + File.separator ) ) {
					in.closeEntry();
					continue;
				}
				files.add( unzippedFile );
				File dirs = new File( unzippedFile.getParent() );
				if( !dirs.exists() ) {
					dirs.mkdirs();
				}
				OutputStream out = new BufferedOutputStream( new FileOutputStream( unzippedFile ) );
				try {
					byte buffer[] = new byte[BUFFER_SIZE];
					int count = 0;
					while( (count = in.read( buffer )) != -1 ) {
						out.write( buffer, 0, count );
					}
				} finally {
					out.close();
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
		
		// moods.json is read and checked first, so a bad label file aborts the restore before any
		// stored entries change.
		File moodsFile = new File( dataManager.getTempDirPath(), "moods.json" );
		if( !moodsFile.exists() ) {
			deleteFiles( files );
			throw new IOException( context.getString( R.string.backup_invalid_format ) );
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = new FileInputStream( moodsFile );
			try {
				byte buffer[] = new byte[BUFFER_SIZE];
				int count = 0;
				while( (count = is.read( buffer )) != -1 ) {
					baos.write( buffer, 0, count );
				}
			} finally {
				baos.close();
			}
		} finally {
			if( is != null ) {
				is.close();
			}
		}
		String json = new String( baos.toByteArray() );
		List<Pair<String, Integer>> moodLabels = new ArrayList<Pair<String, Integer>>();
		try {
			JSONArray array = new JSONArray( json );
			// Exactly 10 labels are needed, each with a three-part color1. Each component is
			// masked to 0–255, so 300 becomes 44, and alpha is forced opaque.
			if( array.length() == 10 ) {
				for( int i = 0; i < 10; i++ ) {
					JSONObject entryJson = array.getJSONObject( i );
					JSONArray colorJson = entryJson.getJSONArray( "color1" );
					if( colorJson.length() == 3 ) {
						int color = 0xff << 24;
						color |= (colorJson.getInt( 0 ) & 0xff) << 16;
						color |= (colorJson.getInt( 1 ) & 0xff) << 8;
						color |= (colorJson.getInt( 2 ) & 0xff) << 0;
						moodLabels.add( new Pair<String, Integer>( entryJson.getString( "text" ), color ) );
					} else {
						// Throwing JSONException sends this case to the same
						// cleanup-and-IOException path as a malformed document.
						throw new JSONException( "" );
					}
				}
			} else {
				throw new JSONException( "" );
			}
		} catch( JSONException e ) {
			deleteFiles( files );
			throw new IOException( context.getString( R.string.backup_invalid_format ) );
		}
		File entriesFile = new File( dataManager.getTempDirPath(), "backup.json" );
		if( !entriesFile.exists() ) {
			deleteFiles( files );
			throw new IOException( context.getString( R.string.backup_invalid_format ) );
		}
		baos = new ByteArrayOutputStream();
		is = null;
		try {
			is = new FileInputStream( entriesFile );
			try {
				byte buffer[] = new byte[BUFFER_SIZE];
				int count = 0;
				while( (count = is.read( buffer )) != -1 ) {
					baos.write( buffer, 0, count );
				}
			} finally {
				baos.close();
			}
		} finally {
			if( is != null ) {
				is.close();
			}
		}
		json = new String( baos.toByteArray() );
		// Any conversion problem comes back as an IOException carrying the invalid-format message.
		List<MoodEntry> entries = parseEntriesJson( context, json );
		// A false result from updateEntries removes the extracted files and reports the backup as
		// invalid.
		if( !dataManager.updateEntries( entries ) ) {
			deleteFiles( files );
			throw new IOException( context.getString( R.string.backup_invalid_format ) );
		}
		// The labels and colours are applied only once the entries were accepted.
		for( int i = 0; i < 10; i++ ) {
			dataManager.setMoodString( i, moodLabels.get(i).first );
			dataManager.setMoodColor( i, moodLabels.get(i).second );
		}
		
		// The current picture files are deleted before the restored ones arrive. Extracted files
		// whose parent directory is named imageStore are moved in; everything else, including both
		// JSON files, is deleted from the temporary directory.
		File pictDir = dataManager.getImageDirPath();
		deleteFiles( Arrays.asList( pictDir.listFiles() ) );
		for( File extractedFile : files ) {
			if( extractedFile.getParentFile().getName().equals( "imageStore" ) ) {
				moveFile( extractedFile, new File( pictDir, extractedFile.getName() ) );
			} else {
				extractedFile.delete();
			}
		}
	}
	
	/**
	 * Each deletion is attempted; a failure is not reported.
	 */
	private static void deleteFiles( List<File> files ) {
		for( File file : files ) {
			file.delete();
		}
	}

	/**
	 * Serialises every entry for backup.json. Dates use an English 12-hour pattern with an AM/PM
	 * marker, which parseEntriesJson reads back with the same pattern whatever the device locale.
	 * Mood levels are stored as 10 − level, so level 3 is written as 7. Tags come from the comment
	 * text, and cachedLevelSum uses the same inversion: a count of 3 with a level sum of 12 gives
	 * 18. On a JSONException the array built so far is returned.
	 */
	private static String generateEntriesJson( Context context ) {
		IMoodDataManager dataManager = IMoodDataManager.getInstance( context );
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH );
		JSONArray jsonArray = new JSONArray();
		try {
			List<MoodEntry> entries = dataManager.getAllMoodEntry();
			for( MoodEntry entry : entries ) {
				JSONObject entryJson = new JSONObject();
				entryJson.put( "date", simpleDateFormat.format( entry.getCreated() ) );
				entryJson.put( "moodLevel", 10 - entry.getMoodLevel() );
				JSONObject descriptionJson = new JSONObject();
				descriptionJson.put( "comment", entry.getText() );
				// File names are written only when both the photo and the thumbnail are set;
				// restore rebuilds full paths under the current image directory.
				if( entry.getThumbUri() != null && entry.getPhotoUri() != null ) {
					descriptionJson.put( "thumbName", new File( Uri.parse( entry.getThumbUri() ).getPath() ).getName() );
					descriptionJson.put( "photoName", new File( Uri.parse( entry.getPhotoUri() ).getPath() ).getName() );
				}
				descriptionJson.put( "wasEdited", entry.getEdited() == null ? 0 : 1 );
				entryJson.put( "moodDescription", descriptionJson );
				List<String> entryTags = getTags( entry.getText() );
				if( entryTags.size() > 0 ) {
					JSONArray tagsJson = new JSONArray();
					for( String tag : entryTags ) {
						MoodTag moodTag = dataManager.getTag( tag );
						JSONObject tagJson = new JSONObject();
						tagJson.put( "tagName", tag );
						tagJson.put( "frequency", moodTag.getCount() );
						tagJson.put( "cachedLevelSum", moodTag.getCount() * 10 - moodTag.getSumMoodLevel() );
						tagsJson.put( tagJson );
					}
					entryJson.put( "moodTags", tagsJson );
				}
				jsonArray.put( entryJson );
			}
		} catch( JSONException e ) {
		}
		return jsonArray.toString();
	}

	/**
	 * Writes the ten labels as {text, color1: [r, g, b]}, the exact shape that restoreData checks
	 * for.
	 */
	private static String generateLabelsJson( Context context ) {
		IMoodDataManager dataManager = IMoodDataManager.getInstance( context );
		JSONArray jsonArray = new JSONArray();
		try {
			for( int i = 0; i < 10; i++ ) {
				JSONObject moodJson = new JSONObject();
				moodJson.put( "text", dataManager.getMoodString( i ) );
				JSONArray colorJson = new JSONArray();
				int color = dataManager.getMoodColor( i );
				colorJson.put( (color >> 16) & 0xff );
				colorJson.put( (color >> 8) & 0xff );
				colorJson.put( (color >> 0) & 0xff );
				moodJson.put( "color1", colorJson );
				jsonArray.put( moodJson );
			}
		} catch( JSONException e ) {
		}
		return jsonArray.toString();
	}

	/**
	 * Turns backup.json into new MoodEntry objects, undoing the 10 − level inversion. A missing
	 * comment becomes "", while a missing wasEdited or date fails. Since no edit time is stored,
	 * an edited entry gets its creation date as its edit date. Every failure is logged and turned
	 * into an IOException with the invalid-format message.
	 */
	private static List<MoodEntry> parseEntriesJson( Context context, String json ) throws IOException {
		try {
			List<MoodEntry> newEntries = new ArrayList<MoodEntry>();
			File pictureDir = IMoodDataManager.getInstance( context ).getImageDirPath();
			if( pictureDir == null ) {
				Toast.makeText( context, R.string.create_dir_error, Toast.LENGTH_SHORT ).show();
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH );
			JSONArray jsonArray = new JSONArray( json );
			for( int i = 0; i < jsonArray.length(); i++ ) {
				JSONObject entryJson = jsonArray.getJSONObject( i );
				MoodEntry newEntry = new MoodEntry();
				Date created = simpleDateFormat.parse( entryJson.getString( "date" ) );
				newEntry.setCreated( created );
				newEntry.setMoodLevel( 10 - entryJson.getInt( "moodLevel" ) );
				JSONObject descriptionJson = entryJson.getJSONObject( "moodDescription" );
				newEntry.setText( descriptionJson.optString( "comment", "" ) );
				newEntry.setEdited( descriptionJson.getInt( "wasEdited" ) == 0 ? null : created );
				String photoName = descriptionJson.optString( "photoName", null );
				String thumbName = descriptionJson.optString( "thumbName", null );
				if( photoName != null && thumbName != null ) {
					// Photo and thumbnail URIs point into the current image directory, where
					// restoreData moves the imageStore files.
					newEntry.setPhotoUri( Uri.fromFile( new File( pictureDir, photoName ) ).toString() );
					newEntry.setThumbUri( Uri.fromFile( new File( pictureDir, thumbName ) ).toString() );
				}
				newEntries.add( newEntry );
			}
			return newEntries;
		} catch( Exception e ) {
			Log.w( "iMoodJournal", e.getLocalizedMessage(), e );
			throw new IOException( context.getString( R.string.backup_invalid_format ) );
		}
	}
	
	/**
	 * Copies the file and then deletes the source, so the source is removed only after both
	 * streams closed without an exception.
	 */
	private static void moveFile( File srcFile, File destFile ) throws IOException {
		InputStream is = new FileInputStream( srcFile );
		try {
			OutputStream os = new FileOutputStream( destFile );
			try {
				byte buffer[] = new byte[BUFFER_SIZE];
				int count = 0;
				while( (count = is.read( buffer )) != -1 ) {
					os.write( buffer, 0, count );
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
		srcFile.delete();
	}
	
	/**
	 * Copies until end of stream and returns true. After each chunk is written, a cancellation
	 * check returns false, leaving that chunk already in the output. Neither stream is closed
	 * here.
	 */
	public static boolean copyStreams( InputStream is, OutputStream os, CancelListener listener, ProgressListener progressListener ) throws IOException {
		byte buf[]= new byte[BUFFER_SIZE];
		int len;
		int total = 0;
		while( true ) {
			len = is.read( buf );
			if( len == -1 ) {
				break;
			}
			os.write( buf, 0, len );
			total += len;
			if( listener.isCanceled() ) {
				return false;
			}
			progressListener.onProgress( total, 0 );
		}
		return true;
	}

	/**
	 * Writes a JPEG thumbnail of the photo at uri into thumbUri, fitted within thumbWidth ×
	 * thumbHeight with its aspect ratio kept and rotated for EXIF orientations 90 and 270. A
	 * missing orientation counts as normal. IOExceptions are logged, and the original uri is
	 * returned in every case.
	 */
	public static Uri adjustPictureSize( Uri uri, Uri thumbUri, int thumbWidth, int thumbHeight ) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface( uri.getPath() );
			
			int thumbOrientation = ExifInterface.ORIENTATION_UNDEFINED;
			String orientation = exif.getAttribute( ExifInterface.TAG_ORIENTATION );
			if( orientation == null ) {
				thumbOrientation = ExifInterface.ORIENTATION_NORMAL;
			} else {
				thumbOrientation = Integer.valueOf( orientation );
			}

            Matrix matrix = new Matrix();

            switch( thumbOrientation ) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate( 90f );
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate( 180f );
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate( 270f );
                    break;
            }
			
			InputStream in = new FileInputStream( uri.getPath() );
			BitmapFactory.Options options = null;
			try {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, only the photo's size is read; the stream is then
				// reopened for the real decode.
				BitmapFactory.decodeStream( in, null, options );
			} finally {
				in.close();
			}
			in = new FileInputStream( uri.getPath() );
			Bitmap bitmap;
			try {
				int photoWidth = options.outWidth;
				int photoHeight = options.outHeight;
				// For 90 and 270 the box is swapped before scaling, because the bitmap is rotated
				// afterwards; the final thumbnail then fits the box as requested.
				if( (thumbOrientation == ExifInterface.ORIENTATION_ROTATE_90) || (thumbOrientation == ExifInterface.ORIENTATION_ROTATE_270) ) {
					int swap = thumbWidth;
					thumbWidth = thumbHeight;
					thumbHeight = swap;
				}
				// Integer subsampling factor: a 4000 × 3000 photo and a 400 × 300 box give 10. A
				// photo smaller than the box gives 0, which the decoder treats like 1.
				int scaling = Math.max( photoWidth / thumbWidth, photoHeight / thumbHeight );
				options = new BitmapFactory.Options();
				options.inSampleSize = scaling;
				Bitmap bitmapPreview = BitmapFactory.decodeStream( in, null, options );
				photoWidth = options.outWidth;
				photoHeight = options.outHeight;
				float scaledWidth = thumbWidth;
				// Fits width first, then caps height. A decoded 300 × 400 bitmap in a 200 × 200
				// box first gets height 266.7, so it becomes 150 × 200.
				float scaledHeight = thumbWidth * (float)photoHeight / photoWidth;
				if( scaledHeight > thumbHeight ) {
					scaledWidth = photoWidth * (float)thumbHeight / photoHeight;
					scaledHeight = thumbHeight;
				}
				bitmap = Bitmap.createScaledBitmap( bitmapPreview, (int)scaledWidth, (int)scaledHeight, false );
				// createScaledBitmap can return its input when no scaling is needed, so the
				// preview is recycled only when a new bitmap was made.
				if( bitmap != bitmapPreview ) {
					bitmapPreview.recycle();
				}
				if( (thumbOrientation == ExifInterface.ORIENTATION_ROTATE_90) || (thumbOrientation == ExifInterface.ORIENTATION_ROTATE_270) ) {
					Bitmap bitmapRotated = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
					if( bitmapRotated != bitmap ) {
						bitmap.recycle();
					}
					bitmap = bitmapRotated;
				}
			} finally {
				in.close();
			}
			OutputStream out = new FileOutputStream( thumbUri.getPath() );
			try {
				bitmap.compress( Bitmap.CompressFormat.JPEG, 100, out );
			} finally {
				bitmap.recycle();
				out.close();
			}
		} catch( IOException e ) {
			Log.w( "iMoodJournal", e.getLocalizedMessage(), e );
		}
		return uri;
	}
	
	/**
	 * Copies source to target in 2 KB chunks; target is created or overwritten.
	 */
	public static void copyFile( String source, String target ) throws IOException {
		FileInputStream in = new FileInputStream( source );
		try {
			FileOutputStream out = new FileOutputStream( target );
			try {
				byte buf[] = new byte[2048];
				int len;
				while( (len = in.read( buf )) != -1 ) {
					out.write( buf, 0, len );
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Formats a size as a power-of-two bucket. The size is divided by 1024 while it is above 1024,
	 * so exactly 1024 stays in Bytes. The bucket is floor(log2(size)) − 2, clamped to 0–7.
	 * Examples: 100 gives "64 - 128 Bytes"; 5,000,000 reduces to 4 Mb, giving "1 - 8 Mb". Zero
	 * gives a negative logarithm and falls into "1 - 8 Bytes".
	 */
	public static String getSizeString( long size ) {
		String sizeRanges[] = {"1 - 8", "8 - 16", "16 - 32", "32 - 64", "64 - 128", "128 - 256", "256 - 512", "512 - 1024"};
		String sizeMeasurements[] = {"Bytes", "Kb", "Mb", "Gb", "Tb"};
		int currentMeasurementIndex = 0;
		while( size > 1024 && currentMeasurementIndex < sizeMeasurements.length - 1 ) {
			currentMeasurementIndex++;
			size /= 1024;
		}
		int rangeIndex = (int)(Math.log( size ) / Math.log( 2 ));
		if( rangeIndex < 2 ) {
			rangeIndex = 0;
		}
		if( rangeIndex >= 2 ) {
			rangeIndex -= 2;
		}
		if( rangeIndex > 7 ) {
			rangeIndex = 7;
		}
		return sizeRanges[rangeIndex] + " " + sizeMeasurements[currentMeasurementIndex];
	}

	/**
	 * Schedules hour:min today, or tomorrow if that time is not at least 30 s away. Example: at
	 * 20:59:45 a target of 21:00 is before the 21:00:15 threshold, so it moves to the next day.
	 */
	public static Notification generateSingleNotification( int hour, int min, String message ) {
		Date minDate = new Date( System.currentTimeMillis() + 30000 );
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( minDate );
		calendar.set( Calendar.HOUR_OF_DAY, hour );
		calendar.set( Calendar.MINUTE, min );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		Date date = calendar.getTime();
		if( minDate.after( date ) ) {
			calendar.add( Calendar.DATE, 1 );
			date = calendar.getTime();
		}
		return new Notification( date.getTime(), message );
	}

    /**
     * Places number reminders evenly, starting at the next end time hour2:min2 and stepping
     * backward; each step that lands before the 30 s threshold moves one day ahead. An end at or
     * before the start adds 24 hours, so an equal start and end covers a whole day. Example:
     * 09:00–21:00 with 4 reminders gives a step of 240 minutes: 21:00, 17:00, 13:00, 09:00. A
     * single reminder goes to the midpoint, 15:00.
     */
    public static List<Notification> generatePeriodNotification( int hour1, int min1, int hour2, int min2, int number, String message ) {
        List<Notification>notifications = new ArrayList<Notification>();
        Date minDate = new Date( System.currentTimeMillis() + 30000 );
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime( minDate );
        currentCalendar.set( Calendar.HOUR_OF_DAY, hour2 );
        currentCalendar.set( Calendar.MINUTE, min2 );
        currentCalendar.set( Calendar.SECOND, 0 );
        currentCalendar.set( Calendar.MILLISECOND, 0 );
        if( minDate.after( currentCalendar.getTime() ) ) {
            currentCalendar.add( Calendar.DATE, 1 );
        }
        if( hour2 < hour1 || (hour2 == hour1 && min2 <= min1) ) {
            hour2 += 24;
        }
        int windowMinutes = (hour2 - hour1) * 60 + (min2 - min1);
        if( number != 1 ) {
            int step = windowMinutes / (number - 1);
            for( int i = 0; i < number; i++ ) {
                Notification notification = new Notification( currentCalendar.getTimeInMillis(), message );
                notifications.add( notification );

                currentCalendar.add( Calendar.MINUTE, -step );
                if( minDate.after( currentCalendar.getTime() ) ) {
                    currentCalendar.add( Calendar.DATE, 1 );
                }
            }
        } else {
            currentCalendar.add( Calendar.MINUTE, -windowMinutes / 2 );
            if( minDate.after( currentCalendar.getTime() ) ) {
                currentCalendar.add( Calendar.DATE, 1 );
            }
            Notification notification = new Notification( currentCalendar.getTimeInMillis(), message );
            notifications.add( notification );
        }
        // The list is built from the end time backward; reversing it puts the slots in
        // start-to-end order.
        Collections.reverse( notifications );
        return notifications;
    }

    /**
     * Splits the window into number equal slots and picks a random time in each slot, keeping 5%
     * clear at each slot edge. A number of 0 returns an empty list.
     */
    public static List<Notification> generateRandomNotification( int hour1, int min1, int hour2, int min2, int number, String message ) {
        List<Notification>notifications = new ArrayList<Notification>();
        Date minDate = new Date( System.currentTimeMillis() + 30000 );
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime( minDate );
        currentCalendar.set( Calendar.HOUR_OF_DAY, hour1 );
        currentCalendar.set( Calendar.MINUTE, min1 );
        currentCalendar.set( Calendar.SECOND, 0 );
        currentCalendar.set( Calendar.MILLISECOND, 0 );
        // After this loop and the one-day step back, date is the latest start time hour1:min1
        // before now + 30 s, so the window may already be in progress.
        while( minDate.after( currentCalendar.getTime() ) ) {
            currentCalendar.add( Calendar.DATE, 1 );
        }
        currentCalendar.add( Calendar.DATE, -1 );
        long date = currentCalendar.getTimeInMillis();
        if( hour2 < hour1  || (hour2 == hour1 && min2 <= min1) ) {
            hour2 += 24;
        }
        long windowMinutes = (hour2 - hour1) * 60 + (min2 - min1);
        for( int i = 0; i < number; i++ ) {
            // windowMinutes is long, so i * windowMinutes / number is whole minutes in long
            // arithmetic. 09:00-21:00 with 4 reminders gives 180-minute slots, the first between
            // 09:09 and 11:51.
            long slotStart = date + i * windowMinutes / number * 60 * 1000;
            long slotEnd = date + (i + 1) * windowMinutes / number * 60 * 1000;
            long rangeStart = (long)(slotStart + (slotEnd - slotStart) * 0.05);
            long rangeEnd = (long)(slotEnd - (slotEnd - slotStart) * 0.05);
            long time = (long)(rangeStart + Math.random() * (rangeEnd - rangeStart));
            // A slot that is already past moves one day ahead, so the returned times need not be
            // in ascending order.
            if( minDate.after( new Date( time ) ) ) {
                time += DateUtils.DAY_IN_MILLIS;
            }
            Notification notification = new Notification( time, message );
            notifications.add( notification );
        }
        return notifications;
    }

	/**
	 * Every alarm uses request code -1, so the id in the data URI is what keeps each
	 * notification's PendingIntent distinct. cancelNotification builds the same URI to match it.
	 * From KitKat, setWindow with a one-minute window is used; older versions use set.
	 */
	public static void setupNotification( Context context, Notification notification ) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		if( alarmManager != null ) {
			Intent intent = new Intent( context.getApplicationContext(), ReminderReceiver.class ).setData( Uri.parse( "reminder://imoodjournal/" + notification.getId() ) );
			PendingIntent pendingIntent = PendingIntent.getBroadcast( context.getApplicationContext(), -1, intent, 0 );
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
				alarmManager.setWindow( AlarmManager.RTC_WAKEUP, notification.getTimestamp(), DateUtils.MINUTE_IN_MILLIS, pendingIntent );
			} else {
				alarmManager.set( AlarmManager.RTC_WAKEUP, notification.getTimestamp(), pendingIntent );
			}
		} else {
			Log.w( "iMoodJournal", "Can't create AlarmManager" );
		}
	}

	/**
	 * The intent must match the one built in setupNotification, with the same receiver and data
	 * URI, for the cancel to find the scheduled alarm.
	 */
	public static void cancelNotification( Context context, Notification notification ) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		if( alarmManager != null ) {
			Intent intent = new Intent( context, ReminderReceiver.class ).setData( Uri.parse( "reminder://imoodjournal/" + notification.getId() ) );
			PendingIntent pendingIntent = PendingIntent.getBroadcast( context, -1, intent, 0 );
			alarmManager.cancel( pendingIntent );
		} else {
			Log.w( "iMoodJournal", "Can't create AlarmManager" );
		}
	}

    /**
     * Buckets a length into a fixed label: 150 gives "101 to 200", 1000 gives "501 to 1000", and
     * 1001 gives "1000 to 9000". A negative length passes the <= 25 test and gets "1 to 25".
     */
    public static String getLengthString(int length) {
        String message = "";
        if( length == 0 ) {
            message = "Empty";
        } else if( length <= 25 ) {
            message = "1 to 25";
        } else if( length <= 100 ) {
            message = "26 to 100";
        } else if( length <= 200 ) {
            message = "101 to 200";
        } else if( length <= 500 ) {
            message = "201 to 500";
        } else if( length <= 1000 ) {
            message = "501 to 1000";
        } else if( length <= 9000 ) {
            message = "1000 to 9000";
        } else {
            message = "Over 9000";
        }
        return message;
    }
}

/*
 * Robolectric tests of the tutorial and FAQ. On a first start Home opens the tutorial for a
 * result. Pressing back before the last page finishes Home and keeps the first-load flag. Done,
 * shown only on the seventh page, clears the flag so later starts skip the tutorial. Opened from
 * Info, the tutorial has an up arrow and no Done, and the FAQ loads the English asset even under a
 * Japanese default locale. showPage checks each page's text and picture, and reads the selected
 * dot from how Robolectric records the draws on the dot strip's bitmap.
 */
package com.dalvavik.imood;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.ui.FAQActivity;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.InfoActivity;
import com.dalvavik.imood.ui.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial on a first start, the Info screen's tutorial and FAQ. */
public class FirstRunTest extends AppTest {

    /**
     * Indexed by page number: entry k is the text or picture that page k must show, for the seven
     * pages the pager holds.
     */
    private static final int[] TEXTS = {R.string.tutorial_0, R.string.tutorial_1, R.string.tutorial_2,
            R.string.tutorial_3, R.string.tutorial_4, R.string.tutorial_5, R.string.tutorial_6};
    private static final int[] PICTURES = {R.drawable.tutorial_0, R.drawable.tutorial_1, R.drawable.tutorial_2,
            R.drawable.tutorial_3, R.drawable.tutorial_4, R.drawable.tutorial_5, R.drawable.tutorial_6};

    @Test
    public void firstStartShowsTutorialUntilDone() {
        HomeActivity home = startApp();
        // Home starts the tutorial for a result. The tutorial's result code is later passed back
        // with receiveResult so Home can react to it.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        TutorialActivity tutorial = open(started.intent, TutorialActivity.class);
        // Opened on first run, the tutorial offers no way up.
        assertFalse(upArrow(tutorial));
        showPage(tutorial, 3);
        assertNull(doneItem(tutorial));

        // Back before the last page closes the app, and the tutorial comes again on the next start.
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(tutorial).getResultCode(), null);
        assertTrue(home.isFinishing());
        // The flag stays set because the tutorial was left unfinished.
        assertTrue(IMoodDataManager.getInstance(home).isFirstLoad());

        home = startApp();
        started = shadowOf(home).getNextStartedActivityForResult();
        tutorial = open(started.intent, TutorialActivity.class);
        assertEquals(7, ((ViewPager) tutorial.findViewById(R.id.pager)).getAdapter().getCount());
        for (int page = 0; page < 7; page++) {
            showPage(tutorial, page);
            // Only the last page, index 6, offers Done.
            assertEquals(page == 6, doneItem(tutorial) != null);
        }
        assertTrue(shadowOf(tutorial).clickMenuItem(R.id.menu_done));
        assertTrue(tutorial.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(tutorial).getResultCode(), null);
        assertFalse(home.isFinishing());
        assertFalse(IMoodDataManager.getInstance(home).isFirstLoad());

        // The next start opens nothing over Home: the last activity started is Home itself.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(startApp()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void infoOpensTutorialAndFaq() {
        HomeActivity home = startApp();
        home.findViewById(R.id.info).performClick();
        InfoActivity info = next(home, InfoActivity.class);

        info.findViewById(R.id.tutorial).performClick();
        TutorialActivity tutorial = next(info, TutorialActivity.class);
        // Opened from Info, the tutorial has an up arrow, and even its last page shows no Done.
        assertTrue(upArrow(tutorial));
        showPage(tutorial, 6);
        assertNull(doneItem(tutorial));
        // android.R.id.home is the menu id the up arrow sends.
        assertTrue(shadowOf(tutorial).clickMenuItem(android.R.id.home));
        assertTrue(tutorial.isFinishing());

        info.findViewById(R.id.faq).performClick();
        assertEquals("file:///android_asset/faq_en.html", faqUrl(next(info, FAQActivity.class)));
        Locale locale = Locale.getDefault();
        try {
            // Under a Japanese default locale the FAQ still loads the English file. The finally
            // block restores the default so later tests see the usual locale.
            Locale.setDefault(Locale.JAPANESE);
            info.findViewById(R.id.faq).performClick();
            assertEquals("file:///android_asset/faq_en.html", faqUrl(next(info, FAQActivity.class)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private <T extends Activity> T open(Intent intent, Class<T> type) {
        // The test fails here if the intent targets another class, before Robolectric builds and
        // runs the activity through setup().
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String faqUrl(FAQActivity faq) {
        return shadowOf((WebView) faq.findViewById(R.id.web)).getLastLoadedUrl();
    }

    private static MenuItem doneItem(Activity activity) {
        // Idling first lets any pending menu rebuild run. An activity with no options menu counts
        // as having no Done.
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu == null ? null : menu.findItem(R.id.menu_done);
    }

    private static boolean upArrow(TutorialActivity tutorial) {
        // The up arrow is shown only when the DISPLAY_HOME_AS_UP bit is set in the action bar's
        // options.
        return (tutorial.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** Turns to the page, then checks its text and picture and that only its dot is selected. */
    private static void showPage(TutorialActivity tutorial, int page) {
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        idle();
        // Pages are tagged with their position, so the boxed page number finds the view the pager
        // created for it.
        View view = pager.findViewWithTag(page);
        assertNotNull(view);
        assertEquals(Html.fromHtml(tutorial.getString(TEXTS[page])).toString(),
                ((TextView) view.findViewById(R.id.text)).getText().toString());
        assertEquals(PICTURES[page],
                shadowOf(((ImageView) view.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        // All dots are drawn into one bitmap shown by a single ImageView, so their states are read
        // from its recorded draws.
        Bitmap strip = ((BitmapDrawable) ((ImageView) tutorial.findViewById(R.id.dots)).getDrawable()).getBitmap();
        String[] dots = dots(strip);
        assertEquals(7, dots.length);
        for (int k = 0; k < 7; k++) {
            assertEquals("dot " + k + " on page " + page, k == page ? "dot_selected" : "dot_normal", dots[k]);
        }
    }

    /** The picture last drawn at each place of the dot strip, as Robolectric's canvas records the draws. */
    private static String[] dots(Bitmap strip) {
        int size = strip.getHeight();
        // Each dot takes a square as wide as the strip is high. For example, a strip of height 20
        // and width 140 has 7 slots, and a draw at (40,0) lands in slot 2.
        String[] dots = new String[strip.getWidth() / size];
        Matcher draw = Pattern.compile("drawable/(\\w+) at \\((\\d+),0\\)").matcher(shadowOf(strip).getDescription());
        // Later draws at the same place overwrite earlier ones, so each slot holds the last
        // picture drawn there. A slot never drawn stays null.
        while (draw.find()) {
            dots[Integer.parseInt(draw.group(2)) / size] = draw.group(1);
        }
        return dots;
    }
}

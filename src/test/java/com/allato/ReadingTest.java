/*
 * Drives an opened book as a reader would under Robolectric. It turns pages by swipe, seek bar and
 * volume keys, toggles the bars by tapping, and saves bookmarks by button, on pause and through
 * the back dialog. It also covers night mode, the settings panel, landscape pairs, finishing a
 * partial download and stopping one. Every test starts from a book of numbered paragraphs on the
 * local site and reads results from the activity's fields, the pager and the preferences.
 */
package com.allato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

@SuppressWarnings("deprecation")
public class ReadingTest extends OnBookSite
{
    /**
     * Sends a touch down at x=300, then ten moves of 25 pixels each to x=50 over 100 ms, then an
     * up. This 250-pixel leftward drag is fast enough for the pager to move to the next item.
     */
    static void swipeLeft(ViewPager pager)
    {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for(int i = 1; i <= 10; i++)
        {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 200, 0));
    }

    @Test
    public void turnsPages() throws Exception
    {
        book("7", 60);
        BookActivity activity = open("7");
        ViewPager pager = pager(activity);
        int last = pager.getAdapter().getCount() - 1;
        // 60 paragraphs give at least four items, so items 0 to 3 exist for the steps below.
        assertTrue(last >= 3);

        View page = pager.getChildAt(0);
        page.performClick();
        // A tap on the page shows both bars, and a second tap hides them again.
        assertEquals(View.VISIBLE, activity.topBar.getVisibility());
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
        page.performClick();
        assertEquals(View.INVISIBLE, activity.topBar.getVisibility());

        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", activity.tvCur.getText().toString());
        // Turning a page records the new page's pos as the reading position.
        assertEquals(activity.mPagination.get(1).pos, activity.startText);

        // Seek bar progress counts from one: progress 3 selects item 2, shown as page 3.
        shadowOf(activity.sbPages).getOnSeekBarChangeListener().onProgressChanged(activity.sbPages, 3, true);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3", activity.tvCur.getText().toString());

        // Volume up goes forward one item and volume down goes back one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, pager.getCurrentItem());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, pager.getCurrentItem());

        shadowOf(activity.sbPages).getOnSeekBarChangeListener().onProgressChanged(activity.sbPages, last + 1, true);
        idle();
        // At the last item volume up stays put, and at item 0 volume down does, so neither key
        // runs past the ends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(last, pager.getCurrentItem());
        shadowOf(activity.sbPages).getOnSeekBarChangeListener().onProgressChanged(activity.sbPages, 1, true);
        idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1", activity.tvCur.getText().toString());
    }

    @Test
    public void keepsBookmarks() throws Exception
    {
        book("7", 60);
        ActivityController<BookActivity> controller = start("7");
        BookActivity activity = controller.get();
        waitFor(() -> pager(activity).getAdapter() != null);
        String key = String.format(util.KEY_BOOK_MARK, "7");
        int last = activity.mPagination.size() - 1;

        pager(activity).setCurrentItem(2);
        // The bookmark button stores the current page's pos under the book's bookmark key.
        activity.btnBookmark.performClick();
        assertEquals(activity.mPagination.get(2).pos, activity.mPreferences.getInt(key, -1));

        pager(activity).setCurrentItem(last);
        // Pausing also saves the current page as the bookmark, and the next open starts on it.
        controller.pause();
        assertEquals(activity.mPagination.get(last).pos, activity.mPreferences.getInt(key, -1));
        assertEquals(last, pager(open("7")).getCurrentItem());

        // A bookmark one character into page 1 still opens page 1, the page that holds that
        // offset.
        activity.mPreferences.edit().putInt(key, activity.mPagination.get(1).pos + 1).commit();
        assertEquals(1, pager(open("7")).getCurrentItem());

        // leaving before the pages are laid out keeps the bookmark
        start("7").pause();
        // The value read is the bookmark set above, left unchanged by the early pause.
        assertEquals(activity.mPagination.get(1).pos + 1, activity.mPreferences.getInt(key, -1));
    }

    @Test
    public void asksForBookmarkOnBackAfterReadingOn() throws Exception
    {
        book("7", 60);
        BookActivity activity = open("7");
        String key = String.format(util.KEY_BOOK_MARK, "7");
        pager(activity).setCurrentItem(2);

        // Having read on past the bookmark, pressing back asks whether to add one.
        activity.onBackPressed();
        assertEquals("Добавить закладку?", message(dialog()));
        // The neutral button dismisses the question and leaves the screen open.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Declining finishes the screen and stores no bookmark, so the default -1 comes back.
        assertEquals(-1, activity.mPreferences.getInt(key, -1));

        BookActivity again = open("7");
        pager(again).setCurrentItem(2);
        again.onBackPressed();
        // Accepting stores page 2's pos before the screen finishes.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        assertEquals(again.mPagination.get(2).pos, again.mPreferences.getInt(key, -1));
    }

    static int created(Drawable drawable)
    {
        // Returns the resource id the drawable was inflated from, so backgrounds and icons can be
        // compared by resource.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void switchesNightMode() throws Exception
    {
        book("7", 25);
        BookActivity activity = open("7");
        ViewPager pager = pager(activity);

        // Night mode swaps the button icon and restyles every page view the pager holds, not only
        // the one in view.
        activity.btnNight.performClick();
        assertEquals(R.drawable.btn_sun, created(activity.btnNight.getDrawable()));
        for(int i = 0; i < pager.getChildCount(); i++)
        {
            assertEquals(0xff202020, ((ColorDrawable) pager.getChildAt(i).getBackground()).getColor());
            assertEquals(0xfff0f0f0, ((TextView) pager.getChildAt(i).findViewById(R.id.tvPageContent)).getCurrentTextColor());
        }

        activity.btnNight.performClick();
        // Leaving night mode restores the icon, the first background and the day text colour.
        assertEquals(R.drawable.btn_night, created(activity.btnNight.getDrawable()));
        assertEquals(R.drawable.bg_text1, created(pager.getChildAt(0).getBackground()));
        assertEquals(0xff202020, ((TextView) pager.getChildAt(0).findViewById(R.id.tvPageContent)).getCurrentTextColor());
    }

    @Test
    public void appliesReadingSettings() throws Exception
    {
        book("7", 25);
        BookActivity activity = open("7");
        SharedPreferences prefs = activity.mPreferences;
        String other = String.format(util.KEY_BOOK_STATE, "9");
        // A layout saved for another book must be wiped when the settings are applied.
        prefs.edit().putString(other, "0,5").commit();

        activity.btnSet.performClick();
        assertEquals(View.VISIBLE, activity.setBar.getVisibility());
        activity.btnBG3.performClick();
        assertEquals(R.drawable.btn_bg3, created(activity.txtSample.getBackground()));
        // Two steps up reach size 16, which the sample shows before anything is applied.
        activity.btnTextUp.performClick();
        activity.btnTextUp.performClick();
        assertEquals(16f, activity.txtSample.getTextSize(), 0.01f);
        // The two font choices are exclusive: selecting the second clears the first.
        activity.txtFont2.performClick();
        assertTrue(activity.txtFont2.isSelected());
        assertFalse(activity.txtFont1.isSelected());

        Object before = pager(activity).getAdapter();
        // Applying a size or font change clears every saved layout and lays the book out again,
        // which shows as a new adapter.
        activity.btnApply.performClick();
        assertEquals(View.INVISIBLE, activity.setBar.getVisibility());
        assertEquals("", prefs.getString(other, ""));
        waitFor(() -> pager(activity).getAdapter() != before);
        TextView page = pager(activity).getChildAt(0).findViewById(R.id.tvPageContent);
        assertEquals(16f, page.getTextSize(), 0.01f);
        assertEquals(R.drawable.bg_text3, created(pager(activity).getChildAt(0).getBackground()));

        BookActivity again = open("7");
        // A fresh screen reads the applied size, font index and background back from preferences.
        assertEquals(16, again.textSize);
        assertEquals(1, again.textType);
        assertEquals(3, again.textBG);

        // a new background alone restyles the pages shown and lays nothing out again
        Pagination kept = again.mPagination;
        again.btnSet.performClick();
        again.btnBG2.performClick();
        again.btnApply.performClick();
        assertEquals(R.drawable.bg_text2, created(pager(again).getChildAt(0).getBackground()));
        assertSame(kept, again.mPagination);

        // Cancel keeps nothing; the size stops at 8
        again.btnSet.performClick();
        for(int i = 0; i < 20; i++) again.btnTextDown.performClick();
        assertEquals(8f, again.txtSample.getTextSize(), 0.01f);
        again.btnCancel.performClick();
        assertEquals(View.INVISIBLE, again.setBar.getVisibility());
        // Cancel hides the panel and leaves the stored size at the applied 16, not the 8 shown in
        // the sample.
        assertEquals(16, prefs.getInt(again.KEY_SET_SIZE, 0));
    }

    @Test
    public void readsTwoPagesSideBySideInLandscape() throws Exception
    {
        book("7", 60);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(util.KEY_SET_ORIENT, true).commit();
        BookActivity asking = start("7").get();
        // With the orientation setting on, the screen asks for landscape as it opens.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, asking.getRequestedOrientation());

        // Android recreates the screen in landscape, keeping the orientation that it asked for
        RuntimeEnvironment.setQualifiers("+land");
        // The recreated screen reuses the first screen's intent, so it opens the same book.
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, asking.getIntent());
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        BookActivity activity = controller.setup().get();
        waitFor(() -> pager(activity).getAdapter() != null);

        int pages = activity.mPagination.size();
        int pairs = (pages + 1) / 2;
        // Each item holds two pages, rounded up, e.g. 7 pages make 4 items, and the page counter
        // shows the same count.
        assertEquals(pairs, pager(activity).getAdapter().getCount());
        assertEquals("" + pairs, activity.tvMax.getText().toString());
        View pair = pager(activity).getChildAt(0);
        // In a pair the single-page view is hidden, and the two side views hold pages 0 and 1 as
        // laid out.
        assertEquals(View.GONE, pair.findViewById(R.id.tvPageContent).getVisibility());
        assertEquals(page(activity, 0), ((TextView) pair.findViewById(R.id.tvPageContent1)).getText().toString());
        assertEquals(page(activity, 1), ((TextView) pair.findViewById(R.id.tvPageContent2)).getText().toString());

        // One volume step moves a whole pair: the counter reads 2, and the reading position
        // becomes the pos of page 2, the first page of item 1.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("2", activity.tvCur.getText().toString());
        assertEquals(activity.mPagination.get(2).pos, activity.startText);
    }

    static String page(BookActivity activity, int index)
    {
        bookPage p = activity.mPagination.get(index);
        // The text a page covers, from its start to its end, for comparing with the views.
        return activity.mText.subSequence(p.start, p.end).toString();
    }

    @Test
    public void finishesPartialDownload() throws Exception
    {
        book("7", 30);
        for(int p = 1; p <= 2; p++)
        {
            String html = Jsoup.connect("http://" + util.HOST_DOMAIN + "/read_book.php?id=7&p=" + p).get().html();
            util.saveBookPage(RuntimeEnvironment.getApplication(), html, "7", p);
        }
        Path file = folder.getRoot().toPath().resolve("7.txt");
        // With the book's file moved away the site cannot serve it, so the open stops at the
        // cached pages and is not whole.
        Path away = Files.move(file, file.resolveSibling("away"));
        BookActivity activity = open("7");
        assertFalse(activity.fg_full_load);
        // Putting the file back lets the retry below succeed.
        Files.move(away, file);

        // Reaching the last item of a partial book shows a toast and offers to download again.
        pager(activity).setCurrentItem(pager(activity).getAdapter().getCount() - 1);
        idle();
        assertEquals("Необходимо догрузить страницы книги", ShadowToast.getTextOfLatestToast());
        assertEquals("Попробовать скачать снова?", message(dialog()));
        Object partial = pager(activity).getAdapter();
        // Accepting reloads the book, which shows as a new adapter once done.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> pager(activity).getAdapter() != partial);

        assertTrue(activity.fg_full_load);
        assertTrue(activity.mText.toString().contains("Абзац 30 книги."));
        // The whole book now sits in cache file 0, and cached site page 2 is gone.
        assertTrue(util.readBookPage(activity, "7", 0).contains("Абзац 30 книги."));
        assertEquals("", util.readBookPage(activity, "7", 2));
    }

    @Test
    public void stoppedDownloadIsNotWhole() throws Exception
    {
        book("7", 5);
        BookActivity activity = start("7").get();
        // "Остановить" pressed before the book's only site page
        activity.fg_cancel = true;
        // loadPages returns a task that is run here directly on the test thread. With the flag
        // already set, the load ends not whole and writes no cache file 0.
        activity.loadPages("7", new ProgressDialog(activity)).run();
        assertFalse(activity.fg_full_load);
        assertEquals("", util.readBookPage(activity, "7", 0));
    }
}

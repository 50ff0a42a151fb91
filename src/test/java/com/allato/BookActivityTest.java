/*
 * Robolectric checks of opening a book in BookActivity against the local book site from
 * OnBookSite. They cover a full download, reopening from the page cache with a saved layout,
 * rejecting a missing or non-numeric id, a book the site has withdrawn, and a partial book when
 * the site goes down. Most tests write a book of numbered paragraphs, open it and wait until the
 * pager has an adapter before checking.
 */
package com.allato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class BookActivityTest extends OnBookSite
{
    @Test
    public void opensBookFromSite() throws Exception
    {
        book("7", 25);
        BookActivity activity = open("7");

        assertTrue(activity.fg_full_load);
        // After a full load the whole text sits in cache file 0, and reading file 1 gives nothing.
        assertTrue(util.readBookPage(activity, "7", 0).contains("Абзац 25 книги."));
        assertEquals("", util.readBookPage(activity, "7", 1));
        int pages = activity.mPagination.size();
        assertTrue(pages > 1);
        assertEquals("1", activity.tvCur.getText().toString());
        assertEquals("" + pages, activity.tvMax.getText().toString());
        // In portrait the seek bar, the page counter and the adapter all count the same pages.
        assertEquals(pages, activity.sbPages.getMax());
        assertEquals(pages, pager(activity).getAdapter().getCount());
    }

    @Test
    public void reopensBookFromCacheWithSavedLayout() throws Exception
    {
        book("7", 25);
        BookActivity first = open("7");
        String key = String.format(util.KEY_BOOK_STATE, "7");
        String state = first.mPreferences.getString(key, "");
        assertTrue(state.length() > 0);
        first.finish();
        // With the site stopped, the next open can only use the cache and the saved layout.
        site.stop();

        // a saved layout of two pages is taken as it is
        int length = first.mText.length();
        // Offsets 0, 10 and the text length make pages [0,10) and [10,length), which the checks
        // below expect unchanged.
        first.mPreferences.edit().putString(key, "0,10," + length).commit();
        BookActivity again = open("7");
        assertTrue(again.fg_full_load);
        assertEquals(2, again.mPagination.size());
        assertEquals(length, again.mPagination.get(1).end);
        assertEquals("2", again.tvMax.getText().toString());
    }

    @Test
    public void closesWithoutGoodBookId() throws Exception
    {
        Intent none = new Intent().setClassName("com.allato", "com.allato.BookActivity");
        BookActivity noId = Robolectric.buildActivity(BookActivity.class, none).setup().get();
        BookActivity notNumber = start("abc").get();
        // Lets queued main-thread work run so both screens have time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(noId.isFinishing());
        assertTrue(notNumber.isFinishing());
    }

    @Test
    public void closesOnRemovedBook() throws Exception
    {
        // The book's text is a single line; the screen shows it as a toast and closes.
        Files.write(folder.getRoot().toPath().resolve("8.txt"),
                "Приносим свои извинения за доставленные неудобства.\n".getBytes(StandardCharsets.UTF_8));
        BookActivity activity = start("8").get();
        waitFor(() -> activity.isFinishing());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Приносим свои извинения"));
    }

    @Test
    public void showsPartOfBookWhenSiteFails() throws Exception
    {
        book("7", 15);
        String page1 = Jsoup.connect("http://" + util.HOST_DOMAIN + "/read_book.php?id=7&p=1").get().html();
        util.saveBookPage(RuntimeEnvironment.getApplication(), page1, "7", 1);
        site.stop();

        BookActivity activity = open("7");
        assertFalse(activity.fg_full_load);
        assertEquals("Книга загружена не полностью!", ShadowToast.getTextOfLatestToast());
        // Only cached site page 1 is known, and it ends with paragraph 10; nothing is written to
        // cache file 0 because the load is not whole.
        assertTrue(activity.mText.toString().contains("Абзац 10 книги."));
        assertFalse(activity.mText.toString().contains("Абзац 11 книги."));
        assertEquals("", util.readBookPage(activity, "7", 0));
    }
}

/*
 * Checks Pagination on text made of short numbered lines, and the preference and file-cache
 * helpers in util, all against the application's default preferences and files folder. The layout
 * test walks every page to show that the pages tile the text in order and end on line ends. The
 * other tests seed preferences or files directly and read back what the helpers leave.
 */
package com.allato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PaginationTest
{
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    static String text(int paragraphs)
    {
        StringBuilder text = new StringBuilder();
        // Each paragraph is one short line ending in a newline, so a page that ends on a whole
        // line ends right after one.
        for(int i = 1; i <= paragraphs; i++) text.append("Paragraph ").append(i).append('\n');
        return text.toString();
    }

    @Test
    public void pagesCoverTextInOrderOnWholeLines()
    {
        String text = text(40);
        TextPaint paint = new TextPaint();
        paint.setTextSize(14);
        // With 40 lines at size 14 in a 100-pixel-high page, the text must span more than two
        // pages.
        Pagination pagination = new Pagination(text, 200, 100, paint, 1.0f, 0.0f, true);
        pagination.layout(prefs, "1");

        assertTrue(pagination.size() > 2);
        int next = 0;
        for(int i = 0; i < pagination.size(); i++)
        {
            bookPage page = pagination.get(i);
            // Each page starts where the previous one ended and keeps pos at its start, and the
            // last end equals the text length, so no character is lost or repeated.
            assertEquals(next, page.start);
            assertEquals(page.start, page.pos);
            assertTrue(page.end > page.start);
            assertEquals('\n', text.charAt(page.end - 1));
            next = page.end;
        }
        assertEquals(text.length(), next);
    }

    @Test
    public void reusesSavedLayout()
    {
        // The saved bounds 0,7,30 are taken as they stand, giving pages [0,7) and [7,30) without
        // any layout.
        prefs.edit().putString(String.format(util.KEY_BOOK_STATE, "2"), "0,7,30").commit();
        Pagination pagination = new Pagination(text(3), 200, 100, new TextPaint(), 1.0f, 0.0f, true);
        pagination.layout(prefs, "2");

        assertEquals(2, pagination.size());
        assertEquals(7, pagination.get(0).end);
        assertEquals(7, pagination.get(1).start);
        assertEquals(30, pagination.get(1).end);
    }

    @Test
    public void resetPaginationStateClearsEveryBookAlone()
    {
        prefs.edit().putString(String.format(util.KEY_BOOK_STATE, "1"), "0,5")
                .putString(String.format(util.KEY_BOOK_STATE, "2"), "0,6")
                .putInt(String.format(util.KEY_BOOK_MARK, "1"), 3).commit();
        // Removes both books' layouts but leaves the bookmark, whose key has another prefix.
        util.resetPaginationState(prefs);

        assertEquals("", prefs.getString(String.format(util.KEY_BOOK_STATE, "1"), ""));
        assertEquals("", prefs.getString(String.format(util.KEY_BOOK_STATE, "2"), ""));
        assertEquals(3, prefs.getInt(String.format(util.KEY_BOOK_MARK, "1"), 0));
    }

    @Test
    public void pageCacheKeepsOneFilePerBookAndPage()
    {
        assertEquals("", util.readBookPage(context, "5", 1));
        util.saveBookPage(context, "первая", "5", 1);
        util.saveBookPage(context, "вторая", "5", 2);
        util.saveBookPage(context, "другая", "6", 1);
        // Deleting book 5's page 1 leaves its page 2 and book 6's page 1 alone, since each has its
        // own file.
        util.delBookPage(context, "5", 1);

        assertEquals("", util.readBookPage(context, "5", 1));
        assertEquals("вторая", util.readBookPage(context, "5", 2));
        assertEquals("другая", util.readBookPage(context, "6", 1));
    }
}

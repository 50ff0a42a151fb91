package com.allato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import booksite.BookSite;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    BookSite site;

    @Before
    public void startSite() throws Exception
    {
        site = new BookSite(folder.getRoot().toPath(), 0);
        util.HOST_DOMAIN = "127.0.0.1:" + site.port();
    }

    @After
    public void stopSite()
    {
        site.stop();
    }

    void book(String id, int paragraphs) throws Exception
    {
        StringBuilder text = new StringBuilder();
        for(int i = 1; i <= paragraphs; i++) text.append("Абзац ").append(i).append(" книги.\n");
        Files.write(folder.getRoot().toPath().resolve(id + ".txt"), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while(!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static ActivityController<BookActivity> start(String id)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("BOOK_ID", id);
        intent.setClassName("com.allato", "com.allato.BookActivity");
        return Robolectric.buildActivity(BookActivity.class, intent).setup();
    }

    static ViewPager pager(BookActivity activity)
    {
        return (ViewPager) activity.findViewById(R.id.mPager);
    }

    static BookActivity open(String id) throws InterruptedException
    {
        BookActivity activity = start(id).get();
        waitFor(() -> pager(activity).getAdapter() != null);
        return activity;
    }

    @Test
    public void opensBookFromSite() throws Exception
    {
        book("7", 25);
        BookActivity activity = open("7");

        assertTrue(activity.fg_full_load);
        assertTrue(util.readBookPage(activity, "7", 0).contains("Абзац 25 книги."));
        assertEquals("", util.readBookPage(activity, "7", 1));
        int pages = activity.mPagination.size();
        assertTrue(pages > 1);
        assertEquals("1", activity.tvCur.getText().toString());
        assertEquals("" + pages, activity.tvMax.getText().toString());
        assertEquals(pages, activity.sbPages.getMax());
        assertEquals(pages, pager(activity).getAdapter().getCount());
    }
}

/*
 * Base for the activity tests: each test gets a temporary folder that the book site serves from.
 * util.HOST_DOMAIN, a static field shared by all code, is reassigned to that site's port before
 * the test, and the site is stopped after it. The helpers write books into the folder, start
 * BookActivity with a BOOK_ID extra, wait for background work by pumping the main looper, and read
 * or press the latest dialog.
 */
package com.allato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import booksite.BookSite;

// starts the book site's stand-in on a free port for each test and points the app at it
@RunWith(RobolectricTestRunner.class)
public abstract class OnBookSite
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
        // Each paragraph is one line, e.g. 2 paragraphs give "Абзац 1 книги.\nАбзац 2 книги.\n".
        for(int i = 1; i <= paragraphs; i++) text.append("Абзац ").append(i).append(" книги.\n");
        Files.write(folder.getRoot().toPath().resolve(id + ".txt"), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    static AlertDialog dialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button)
    {
        dialog().getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as the next dialog.
        idle();
    }

    static String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Gives up after 15 seconds of real time. Each round advances the main looper 100 ms so
        // posted and delayed work runs, then sleeps 10 ms so background threads can progress.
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
        // setup drives the activity through create, start and resume, so it can return before a
        // background download has finished.
        return Robolectric.buildActivity(BookActivity.class, intent).setup();
    }

    static ViewPager pager(BookActivity activity)
    {
        return activity.findViewById(R.id.mPager);
    }

    static BookActivity open(String id) throws InterruptedException
    {
        BookActivity activity = start(id).get();
        // Tests treat a set adapter as the sign that the book is laid out and on screen.
        waitFor(() -> pager(activity).getAdapter() != null);
        return activity;
    }
}

package com.allato;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The README's launcher, kept out of the test run (pom.xml): it does the host's part for BookActivity under
// Robolectric, opening the book -DBOOK_ID from the book site at util.HOST_DOMAIN (the stand-in in stubs/,
// started by hand), and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class OpenBook
{
    @Test
    public void open() throws Exception
    {
        BookActivity activity = OnBookSite.start(System.getProperty("BOOK_ID", "1")).get();
        OnBookSite.waitFor(() -> OnBookSite.pager(activity).getAdapter() != null || activity.isFinishing());
        if(ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if(activity.isFinishing())
        {
            System.out.println("the screen closed");
            return;
        }
        TextView page = OnBookSite.pager(activity).getChildAt(0).findViewById(R.id.tvPageContent);
        String text = page.getText().toString();
        System.out.println("page " + activity.tvCur.getText() + " of " + activity.tvMax.getText());
        System.out.println(text.substring(0, Math.min(300, text.length())));
    }
}

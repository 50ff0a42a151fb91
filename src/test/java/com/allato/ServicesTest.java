/*
 * Checks the reader's services that talk to the book site. These are sending a report, which the
 * site records; showing a book's notes, with the ones already fetched kept for later; and the
 * prompt to rate the app, which appears on the eleventh opening. Failures are tested by stopping
 * the site mid-test and waiting for the error toast.
 */
package com.allato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ServicesTest extends OnBookSite
{
    /**
     * Opens the report dialog and confirms the first question, then fills the mail and message
     * fields of the next dialog and sends.
     */
    void sendReport(BookActivity activity)
    {
        activity.btnReport.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.txtMail)).setText("reader@example.org");
        ((EditText) dialog().findViewById(R.id.txtMessage)).setText("Опечатка на второй странице");
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void sendsFeedback() throws Exception
    {
        book("7", 5);
        BookActivity activity = open("7");
        sendReport(activity);
        waitFor(() -> "Ваше сообщение отправлено!".equals(ShadowToast.getTextOfLatestToast()));

        // The site records each report's form fields; code is only checked for presence.
        Map<String, String> report = site.reports.get(0);
        assertEquals("reader@example.org", report.get("mail"));
        assertEquals("Опечатка на второй странице", report.get("text"));
        assertEquals("7", report.get("id"));
        assertTrue(report.containsKey("code"));

        // The same report with the site down ends in the server error toast.
        site.stop();
        sendReport(activity);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Ошибка сервера"));
    }

    @Test
    public void showsNotes() throws Exception
    {
        book("7", 5);
        Files.write(folder.getRoot().toPath().resolve("7.notes.txt"),
                "Старинная мера длины.\nТак в рукописи.\n".getBytes(StandardCharsets.UTF_8));
        BookActivity activity = open("7");

        activity.btnNote.performClick();
        waitFor(() -> activity.str_notes.length() > 0);
        idle();
        // Each line of the notes file becomes a numbered entry set off by tabs and followed by a
        // blank line.
        String notes = "\t1.\tСтаринная мера длины.\n\n\t2.\tТак в рукописи.\n\n";
        assertEquals(notes, activity.str_notes);
        assertEquals(notes, message(dialog()));

        press(DialogInterface.BUTTON_POSITIVE);
        // With the site stopped, a second click still shows the notes kept in str_notes.
        site.stop();
        activity.btnNote.performClick();
        assertEquals(notes, message(dialog()));
    }

    @Test
    public void closesNotesWhenSiteFails() throws Exception
    {
        book("7", 5);
        BookActivity activity = open("7");
        site.stop();

        activity.btnNote.performClick();
        Dialog notes = dialog();
        // With the site down, the notes dialog closes on its own and a server error toast follows.
        waitFor(() -> !notes.isShowing());
        assertEquals("Ошибка сервера\nПопробуйте позже", ShadowToast.getTextOfLatestToast());
    }

    static long asksToRate()
    {
        String text = RuntimeEnvironment.getApplication().getString(R.string.str_ask_rate_text);
        // Counts every shown alert whose message is the rate question, so each new prompt raises
        // the count by one.
        return ShadowDialog.getShownDialogs().stream().filter(d -> (d instanceof AlertDialog)
                && text.equals(message(d))).count();
    }

    static void openTimes(int times)
    {
        // Each start runs a full setup, which counts as one opening.
        for(int i = 0; i < times; i++) start("7");
    }

    @Test
    public void asksToRateOnEleventhOpening() throws Exception
    {
        book("7", 5);
        openTimes(10);
        // Ten openings do not ask; the eleventh does.
        assertEquals(0, asksToRate());
        openTimes(1);
        assertEquals(1, asksToRate());
        press(DialogInterface.BUTTON_NEGATIVE);

        openTimes(10);
        // After declining, the count starts over, and another eleven openings ask again.
        assertEquals(1, asksToRate());
        openTimes(1);
        assertEquals(2, asksToRate());
        press(DialogInterface.BUTTON_POSITIVE);
        openTimes(11);
        // After accepting, eleven more openings do not ask.
        assertEquals(2, asksToRate());

        // "rate" opens the store's page
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("KEY_ASK_RATE", 10).commit();
        // A stored count of 10 makes the next opening ask at once; the neutral button then starts
        // an activity that views the app's store page.
        BookActivity activity = start("7").get();
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.allato", store.getDataString());
    }
}

/*
 * Keeps the settings keys and the book site's host, plus helpers that cache site pages as files
 * named by book id and page number in the app's files folder and clear saved page layouts from
 * preferences.
 */
package com.allato;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class util
{
    // the book site's host and port: the stand-in in stubs/ on this machine (see README)
    public static String HOST_DOMAIN = "127.0.0.1:8080";

    public static final boolean AD_FREE = false;

    public static final String KEY_AD_TIME    = "KEY_AD_TIME";
    public static final String KEY_SET_ORIENT = "KEY_SET_ORIENT";
    // format strings taking the book id
    public static final String KEY_BOOK_MARK  = "KEY_BOOK_MARK_%s";
    public static final String KEY_BOOK_STATE = "KEY_BOOK_STATE_%s";

    static File bookPageFile(Context context, String book_id, int page)
    {
        // Each book and page gets its own file, so one page can be saved, read or deleted without
        // touching the others.
        return new File(context.getFilesDir(), "book_" + book_id + "_" + page + ".html");
    }

    public static String readBookPage(Context context, String book_id, int page)
    {
        try
        {
            return new String(Files.readAllBytes(bookPageFile(context, book_id, page).toPath()), StandardCharsets.UTF_8);
        }catch(IOException e)
        {
            // A missing or unreadable file reads as the empty string, which the tests take to mean
            // nothing is cached.
            return "";
        }
    }

    public static void saveBookPage(Context context, String text, String book_id, int page)
    {
        try
        {
            Files.write(bookPageFile(context, book_id, page).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void delBookPage(Context context, String book_id, int page)
    {
        bookPageFile(context, book_id, page).delete();
    }

    public static void resetPaginationState(SharedPreferences preferences)
    {
        // Formatting the key with an empty id yields the prefix shared by every book's layout key,
        // so all layouts go while bookmark keys, which start differently, stay.
        String prefix = String.format(KEY_BOOK_STATE, "");
        SharedPreferences.Editor edit = preferences.edit();
        for(String key : preferences.getAll().keySet())
        {
            if(key.startsWith(prefix)) edit.remove(key);
        }
        // commit writes at once, so a layout read right after this sees the removal.
        edit.commit();
    }
}

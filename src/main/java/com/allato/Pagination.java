package com.allato;

import android.content.SharedPreferences;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

// lays the book's text out into screen pages, each ending on a whole line
@SuppressWarnings("deprecation")
public class Pagination
{
    private final CharSequence mText;
    private final int mWidth;
    private final int mHeight;
    private final TextPaint mPaint;
    private final float mSpacingMult;
    private final float mSpacingAdd;
    private final boolean mIncludePad;
    private final List<bookPage> mPages = new ArrayList<>();

    public Pagination(CharSequence text, int w, int h, TextPaint paint, float spacingMult, float spacingAdd, boolean includePad)
    {
        mText = text;
        mWidth = w;
        mHeight = h;
        mPaint = paint;
        mSpacingMult = spacingMult;
        mSpacingAdd = spacingAdd;
        mIncludePad = includePad;
    }

    // reuses the book's saved layout (the starts of all pages, then the last page's end) when there is one
    public void layout(SharedPreferences preferences, String book_id)
    {
        mPages.clear();
        String state = preferences.getString(String.format(util.KEY_BOOK_STATE, book_id), "");
        if(state.length() > 0)
        {
            String[] bounds = state.split(",");
            for(int i=0;i<bounds.length-1;i++)
            {
                mPages.add(new bookPage(Integer.parseInt(bounds[i]), Integer.parseInt(bounds[i+1])));
            }
            return;
        }

        StaticLayout layout = new StaticLayout(mText, mPaint, mWidth, Layout.Alignment.ALIGN_NORMAL,
                mSpacingMult, mSpacingAdd, mIncludePad);
        int lines = layout.getLineCount();
        // the empty line after a closing line break makes no page of its own
        if((lines > 1) && (layout.getLineStart(lines - 1) == mText.length())) lines--;
        int first = 0;
        while(first < lines)
        {
            int top = layout.getLineTop(first);
            int last = first;
            while((last + 1 < lines) && (layout.getLineBottom(last + 1) - top <= mHeight)) last++;
            mPages.add(new bookPage(layout.getLineStart(first), layout.getLineEnd(last)));
            first = last + 1;
        }
    }

    public int size()
    {
        return mPages.size();
    }

    public bookPage get(int index)
    {
        return mPages.get(index);
    }
}

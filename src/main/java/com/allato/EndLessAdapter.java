/*
 * Turns the activity's page list into ViewPager items. getCount and every new item read the
 * activity's pagination, text and landscape flag at call time, so they follow whatever those hold
 * when the pager asks. Each item is one inflated view that is both the pager's key object and the
 * child added to the container, which is why destroyItem removes it and isViewFromObject compares
 * identity.
 */
package com.allato;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

// the book's pages for the ViewPager: one a screen, or two side by side in landscape
public class EndLessAdapter extends PagerAdapter
{
    private final BookActivity mActivity;

    public EndLessAdapter(BookActivity activity)
    {
        mActivity = activity;
    }

    @Override
    public int getCount()
    {
        int pages = mActivity.mPagination.size();
        // Landscape pairs pages and rounds up: 5 pages give 3 items, and the last item holds page
        // 4 beside an empty side.
        return mActivity.fg_landscape ? (pages + 1) / 2 : pages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View v = LayoutInflater.from(mActivity).inflate(R.layout.book_page, container, false);
        TextView tv = v.findViewById(R.id.tvPageContent);
        TextView tv1 = v.findViewById(R.id.tvPageContent1);
        TextView tv2 = v.findViewById(R.id.tvPageContent2);
        if(mActivity.fg_landscape)
        {
            tv.setVisibility(View.GONE);
            // Item n shows pages 2n and 2n+1, e.g. item 2 shows pages 4 and 5.
            tv1.setText(pageText(position * 2));
            tv2.setText(pageText(position * 2 + 1));
        }else
        {
            tv1.setVisibility(View.GONE);
            tv2.setVisibility(View.GONE);
            tv.setText(pageText(position));
        }
        mActivity.setBG(v);
        mActivity.setTextStyle(tv);
        mActivity.setTextStyle(tv1);
        mActivity.setTextStyle(tv2);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mActivity.tapPage();
            }
        });
        container.addView(v);
        return v;
    }

    CharSequence pageText(int index)
    {
        // Covers the right half of the last landscape pair when the page count is odd, giving
        // empty text instead of an out-of-range read.
        if(index >= mActivity.mPagination.size()) return "";
        bookPage p = mActivity.mPagination.get(index);
        return mActivity.mText.subSequence(p.start, p.end);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}

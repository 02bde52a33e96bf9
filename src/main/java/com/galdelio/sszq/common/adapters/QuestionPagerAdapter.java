/*
 * Pages a list of question fragments in a ViewPager. After notifyDataSetChanged, the next
 * getCount() calls to getItemPosition return POSITION_NONE, which makes the pager destroy and
 * recreate those pages. Later calls fall back to the default result.
 */
package com.galdelio.sszq.common.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galdelio.sszq.common.fragments.question.BaseQFragment;

import java.util.List;

public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
    private List<BaseQFragment> fragments;

    // Number of pages still to be recreated after the last notifyDataSetChanged()
    private int pendingRefreshCount = 0;
    public QuestionPagerAdapter(FragmentManager fm, List<BaseQFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // The counter is set before calling super so that the getItemPosition calls made during
        // the refresh see it.
        pendingRefreshCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // With 3 pages, the first three calls return POSITION_NONE and any later calls use the
        // default.
        if (pendingRefreshCount > 0) {
            pendingRefreshCount--;
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }
}

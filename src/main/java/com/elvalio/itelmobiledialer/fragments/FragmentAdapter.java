package com.elvalio.itelmobiledialer.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages appear in the order they were added. The list is not copied or guarded.
 */
public final class FragmentAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments = new ArrayList<>();

    public FragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public final void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
    }

    /**
     * i must lie in 0..size-1, or List.get throws IndexOutOfBoundsException.
     */
    @Override
    public final Fragment getItem(int i) {
        return this.fragments.get(i);
    }

    /**
     * One id per fragment, so a fragment that two adapters share on one pager keeps its own page.
     */
    @Override
    public long getItemId(int i) {
        return System.identityHashCode(this.fragments.get(i));
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }
}

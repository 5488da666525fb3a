package com.elvalio.itelmobiledialer.fragments;

import android.view.ViewGroup;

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
     * One id per fragment class, so a fragment that two adapters share on one pager keeps its own
     * page, and pages restored after recreation are found again by their tags.
     */
    @Override
    public long getItemId(int i) {
        return this.fragments.get(i).getClass().getName().hashCode();
    }

    /**
     * A page restored by the fragment manager replaces the fresh one, so getItem gives the shown page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        Fragment fragment = (Fragment) super.instantiateItem(container, i);
        this.fragments.set(i, fragment);
        return fragment;
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }
}

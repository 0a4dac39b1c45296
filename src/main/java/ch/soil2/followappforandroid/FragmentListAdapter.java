/*
 * Serves a pager a list of fragments in fixed order, where each fragment's page position is its
 * index in the order it was added.
 */
package ch.soil2.followappforandroid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a pager with a list of fragments.
 */
public class FragmentListAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentListAdapter(FragmentManager fm) {
        super (fm);
    }


    @Override
    public Fragment getItem(int position) {

        // A position outside 0 to count minus 1 throws IndexOutOfBoundsException.
        return this.fragments.get(position);
    }

    public void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
    }


    @Override
    public int getCount() {

        return this.fragments.size();
    }


}

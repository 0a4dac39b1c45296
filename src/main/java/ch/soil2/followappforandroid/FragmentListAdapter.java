package ch.soil2.followappforandroid;

import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.r;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a pager with a list of fragments. a() and b() are the superclass's item and count methods.
 */
public class FragmentListAdapter extends r {

    private final List<i> fragments = new ArrayList<>();

    public FragmentListAdapter(n fm) {
        super (fm);
    }


    @Override
    public i a(int position) {

        return this.fragments.get(position);
    }

    /**
     * Fragments must be added before the adapter's count is read. Order of addition is page order.
     */
    public void addFragment(i fragment) {
        this.fragments.add(fragment);
    }


    @Override
    public int b() {

        return this.fragments.size();
    }


}

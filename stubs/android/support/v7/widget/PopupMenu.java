// Stand-in for the support library's PopupMenu (appcompat-v7): hands everything on to the
// framework PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    /**
     * Named as in the library: callers reach this field by reflection to call setForceShowIcon,
     * which the framework PopupMenu has from API 29 on.
     */
    private final android.widget.PopupMenu mPopup;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {
        void onDismiss(PopupMenu menu);
    }

    public PopupMenu(Context context, View anchor) {
        mPopup = new android.widget.PopupMenu(context, anchor);
    }

    public Menu getMenu() {
        return mPopup.getMenu();
    }

    public MenuInflater getMenuInflater() {
        return mPopup.getMenuInflater();
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        if (listener == null) {
            mPopup.setOnMenuItemClickListener(null);
            return;
        }
        mPopup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        if (listener == null) {
            mPopup.setOnDismissListener(null);
            return;
        }
        mPopup.setOnDismissListener(new android.widget.PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(android.widget.PopupMenu menu) {
                listener.onDismiss(PopupMenu.this);
            }
        });
    }

    public void show() {
        mPopup.show();
    }
}

package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the details the server sent for one device, one "title: value" line per entry.
 */
public class DeviceDetailDialog {
    Context mContext;
    Activity mActivity;
    CustomGridViewItem mCustomGridViewItem;
    JSONArray mList;

    public DeviceDetailDialog(Context contextGet, Activity activityGet, CustomGridViewItem gridItemGet, JSONArray listGet) {
        mContext = contextGet;
        mActivity = activityGet;
        mCustomGridViewItem = gridItemGet;
        mList = listGet;
    }

    public void showDialog() {
        String androidId = mCustomGridViewItem.getStrAndroidId();
        // The title prefers the alias set on this device, then the name the server sent, then the
        // raw id.
        String title = GlobalClass.getShortName("" + androidId);
        if (title.length() == 0) {
            // A null or empty alias falls back to the id; a null id shows as "null".
            title = mCustomGridViewItem.getAliasname() != null && mCustomGridViewItem.getAliasname().length() > 0 ? mCustomGridViewItem.getAliasname() : "" + androidId;
        }

        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < mList.length(); i++) {
            JSONObject entry = mList.optJSONObject(i);
            // Entries that are not objects are skipped. The newline goes only between lines, so
            // the message never starts with one.
            if (entry != null) {
                if (lines.length() > 0) {
                    lines.append("\n");
                }
                // Missing keys read as "", so such an entry still shows as ": ".
                lines.append(entry.optString("title")).append(": ").append(entry.optString("value"));
            }
        }

        // The dialog is built on the activity, since a dialog window needs an activity's token.
        new AlertDialog.Builder(mActivity, R.style.MyDialogTheme)
                .setTitle(title)
                .setMessage(lines.toString())
                .setCancelable(true)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}

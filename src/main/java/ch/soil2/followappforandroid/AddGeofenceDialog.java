/*
 * Builds and shows a dialog for creating a geofence around a given location for the user whose id
 * is passed in. showDialog inflates the layout, stores its views in fields and wires the
 * listeners: the two checkboxes keep a status label in sync, the radius bar shows meters with a
 * floor of 30, and the duration bar shows minutes or whole hours. The submit button requires at
 * least one ticked checkbox, reads both bars and calls addGeofenceRequest, which packs everything
 * into POST parameters and runs an AddGeofence task. showDialog must run before reOpen or submit,
 * since both rely on the fields it sets.
 */
package ch.soil2.followappforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddGeofenceDialog {
    Context mContext;
    LatLng mLocation;
    Button buttonRequestPErmission;
    Activity mActivity;
    Dialog dialog = null;
    String mAdress = "";
    String mAdressOnly = "";
    String mAndroidId = "";

    /* layout controls */
    SeekBar editSeeMeters = null;
    SeekBar editSeeDurration = null;
    TextView editTextRadiusMetersValue = null;
    TextView editTextDurrationValue  = null;
    TextView editTextInOutValue = null;
    CheckBox checkboxIN = null;
    CheckBox checkboxOUT = null;
    TextView editTextTitel = null;
    TextView editTextDescription = null;

    /**
     * Only stores its arguments, and no view exists until showDialog runs; adress fills the
     * description text, while adressonly is the value sent with the request.
     */
    public AddGeofenceDialog(Context contextGet, Activity activityGet,
                             LatLng location, String adress,
                             String androidId, String adressonly) {
        mContext = contextGet;
        mLocation = location;
        mActivity = activityGet;
        mAdress = adress;
        mAndroidId = androidId;
        mAdressOnly = adressonly;
    }

    public void showDialog() {

        // Each call makes a new Dialog and overwrites the view fields, so reOpen afterwards shows
        // the latest one.
        dialog=new Dialog(mActivity);
        // FEATURE_NO_TITLE must be requested before setContentView or the call throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_add_geofence);

        int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels*0.9);
        int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.9);
        /* set height to wrap_content */
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);


        editTextTitel = dialog.findViewById(R.id.editTextTitel);
        editTextDescription = dialog.findViewById(R.id.editTextDescription);
        editTextRadiusMetersValue = dialog.findViewById(R.id.editTextRadiusMetersValue);
        editTextDurrationValue = dialog.findViewById(R.id.editTextDurrationValue);
        editTextInOutValue = dialog.findViewById(R.id.editTextInOutValue);
        // The listeners below update this label only when a checkbox changes, not for the
        // checkboxes' initial states.
        editTextInOutValue.setText("When in and out");
        checkboxIN = dialog.findViewById(R.id.checkboxIN);
        checkboxOUT = dialog.findViewById(R.id.checkboxOUT);

        checkboxIN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // b is this box's new state and the other box is read live, so the four branches
                // cover every combination: IN ticked with OUT clear gives "When in", and both
                // clear gives a red "None".
                if(b && checkboxOUT.isChecked()) {
                    editTextInOutValue.setText("When in and out");
                    editTextInOutValue.setTextColor(Color.WHITE);
                } else if(b && !checkboxOUT.isChecked()) {
                    editTextInOutValue.setText("When in");
                    editTextInOutValue.setTextColor(Color.WHITE);
                } else if(!b && checkboxOUT.isChecked()) {
                    editTextInOutValue.setText("When out");
                    editTextInOutValue.setTextColor(Color.WHITE);
                } else if(!b && !checkboxOUT.isChecked()) {
                    editTextInOutValue.setText("None");
                    editTextInOutValue.setTextColor(Color.RED);
                }
            }
        });


        checkboxOUT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Mirrors the IN listener with the roles swapped, so OUT cleared while IN is
                // ticked gives "When in"; both listeners must keep the same texts or the label
                // would depend on which box changed last.
                if(b && checkboxIN.isChecked()) {
                    editTextInOutValue.setText("When in and out");
                    editTextInOutValue.setTextColor(Color.WHITE);
                } else if(b && !checkboxIN.isChecked()) {
                    editTextInOutValue.setText("When out");
                    editTextInOutValue.setTextColor(Color.WHITE);
                } else if(!b && checkboxIN.isChecked()) {
                    editTextInOutValue.setText("When in");
                    editTextInOutValue.setTextColor(Color.WHITE);
                } else if(!b && !checkboxIN.isChecked()) {
                    editTextInOutValue.setText("None");
                    editTextInOutValue.setTextColor(Color.RED);
                }

            }
        });

        editSeeMeters = dialog.findViewById(R.id.seeMeters);
        // setProgress runs before the listener is attached below, so the label is not refreshed
        // for this starting value of 100.
        editSeeMeters.setProgress(100);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editSeeMeters.setMin(30);
        }
        editSeeMeters.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last shown value so onStopTrackingTouch can repeat the check without
            // reading the bar; by then it is already clamped to 30.
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean b) {
                progress = progresValue;
                // The submit handler clamps the value sent the same way.
                if(progress < 30) {
                    progress = 30;
                }
                /* setMin is only available from Android Oreo, so the minimum is also enforced here */

                editTextRadiusMetersValue.setText(progress +" meters");
                // For example, progress 12 is shown as "30 meters" in red, and 100 or more is
                // shown in white, so the red warning covers 30 to 99.
                if(progress < 100) {
                    editTextRadiusMetersValue.setTextColor(Color.RED);
                } else {
                    editTextRadiusMetersValue.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(progress < 30) {
                    progress = 30;
                }
                editTextRadiusMetersValue.setText(progress +" meters");
                if(progress < 100) {
                    editTextRadiusMetersValue.setTextColor(Color.RED);
                    // The toast appears only when the finger lifts, not on every step while
                    // dragging.
                    Toast.makeText(mContext, "Radius below 100 meters can lead to unwanted messages", Toast.LENGTH_LONG).show();
                } else {
                    editTextRadiusMetersValue.setTextColor(Color.WHITE);
                }
            }
        });
        editSeeDurration = dialog.findViewById(R.id.seeDurration);
        editSeeDurration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean b) {
                // Values are minutes; 60 and above are shown as whole hours by integer division,
                // so 90 shows "1 hours" and 59 shows "59 minutes".
                progress = progresValue;
                if(progress >= 60) {
                    int hours = progress / 60;
                    editTextDurrationValue.setText(hours +" hours");
                } else {
                    editTextDurrationValue.setText(progress +" minutes");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Repeats the same rendering from the stored value, with no extra warning.
                if(progress >= 60) {
                    int hours = progress / 60;
                    editTextDurrationValue.setText(hours +" hours");
                } else {
                    editTextDurrationValue.setText(progress +" minutes");
                }
            }
        });

        buttonRequestPErmission = dialog.findViewById(R.id.buttonRequestPErmission);
        Button buttonClose = dialog.findViewById(R.id.buttonClose);

        editTextTitel.setText("Add geofence");
        editTextDescription.setText(mAdress);

        buttonRequestPErmission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With neither box ticked nothing is sent and the dialog stays open.
                if(!checkboxIN.isChecked() && !checkboxOUT.isChecked()) {
                    /* Set at least one action to be notified */
                    Toast.makeText(mContext, "Set at least one notification action", Toast.LENGTH_SHORT).show();
                } else {
                    // These become the strings "true" or "false" in the isIN and isOUT parameters.
                    String selectedtextIN = String.valueOf(checkboxIN.isChecked());
                    String selectedtextOUT = String.valueOf(checkboxOUT.isChecked());
                    int insertSeeMeters = Math.max(30, editSeeMeters.getProgress()); /* Value in meters, at least the 30 shown */
                    // Duration has no floor here, so 0 minutes can be sent.
                    int insertSeeDurration =  editSeeDurration.getProgress(); /* Value in minutes */
                    // dialog is this object's field, passed on so the task can dismiss it after a
                    // successful add.
                    addGeofenceRequest(mLocation, dialog, selectedtextIN, selectedtextOUT, insertSeeMeters, insertSeeDurration, mAdressOnly);
                }
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The parameter mAdressOnly hides the field of the same name. androidId is this device's id
     * read through AndroidClient, while targetAndroidId is the id given to the constructor. The
     * button handed to AddGeofence is the field set in showDialog; if that never ran, the button
     * is null, which AddGeofence accepts by skipping its button updates.
     */
    public void addGeofenceRequest(final LatLng mLocationItem, Dialog dialog, String selectedtextIN, String selectedtextOUT, int insertSeeMeters, int insertSeeDurration, String mAdressOnly) {
        AndroidClient androidClient = new AndroidClient(mContext);
        String strAndroidIdGet = androidClient.getAndroidId();
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // Concatenating with "" turns a null id into the text "null" rather than leaving the value
        // empty.
        postParameters.add(new BasicNameValuePair("androidId", ""+strAndroidIdGet));
        postParameters.add(new BasicNameValuePair("targetAndroidId", ""+ mAndroidId));
        // Coordinates use Java's default double-to-text form, so 0.0001 is sent as "1.0E-4".
        postParameters.add(new BasicNameValuePair("lat", ""+ mLocationItem.latitude));
        postParameters.add(new BasicNameValuePair("lng", ""+ mLocationItem.longitude));
        postParameters.add(new BasicNameValuePair("action", "add"));
        postParameters.add(new BasicNameValuePair("isIN", selectedtextIN));
        postParameters.add(new BasicNameValuePair("isOUT", selectedtextOUT));
        postParameters.add(new BasicNameValuePair("meters", ""+insertSeeMeters));
        postParameters.add(new BasicNameValuePair("durration", ""+insertSeeDurration));
        postParameters.add(new BasicNameValuePair("adress", ""+mAdressOnly));
        new AddGeofence(buttonRequestPErmission, dialog, mAndroidId).execute(postParameters);
    }

    /* Shows the existing dialog again, with the views and listeners set up in showDialog */
    public void reOpen() {
        // Before showDialog has run, dialog is null and this does nothing.
        if(dialog != null) {
            dialog.show();
        }
    }
}

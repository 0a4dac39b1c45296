/*
 * Builds and shows a dialog for creating a geofence at a given map point, then sends the chosen
 * settings as a request. showDialog must run before any handler fires, because it inflates the
 * layout, stores the views in fields and wires the listeners. Those listeners keep the in/out,
 * radius and duration labels in step with the controls. Pressing add checks that in or out is
 * chosen and reads the controls. It then passes the values to sendAddRequest, which packs them
 * with this device's and the target's Android IDs into name-value pairs and starts a GeofenceTask.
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GeofenceAddDialog {

    /**
     * Created anew on each showDialog call; the click handlers act on whichever dialog was built
     * last.
     */
    Dialog dialog = null;
    String description = "";
    String address = "";
    /**
     * Android ID of the device the geofence is for; it is sent as targetAndroidId and also handed
     * to GeofenceTask.
     */
    String targetId = "";
    SeekBar radiusSeekBar = null;
    SeekBar durationSeekBar = null;
    TextView radiusValue = null;
    TextView durationValue = null;
    Button addButton;
    TextView inOutValue = null;
    CheckBox inCheckBox = null;
    CheckBox outCheckBox = null;

    Context context;
    LatLng location;
    Activity activity;
    TextView titleView = null;
    TextView descriptionView = null;


    public GeofenceAddDialog(Context context, Activity activity, LatLng location, String description, String targetId, String address) {
        this.context = context;
        this.location = location;
        this.activity = activity;
        this.description = description;
        this.targetId = targetId;
        this.address = address;
    }


    public void showDialog() {

        dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_add_geofence);

        // The dialog is 90% of the screen width, e.g. 1080 px gives 972, and its height wraps the
        // content.
        int width = (int)(context.getResources().getDisplayMetrics().widthPixels*0.9);
        int height = context.getResources().getDisplayMetrics().heightPixels;

        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        titleView = dialog.findViewById(R.id.editTextTitel);
        descriptionView = dialog.findViewById(R.id.editTextDescription) ;
        radiusValue = dialog.findViewById(R.id.editTextRadiusMetersValue);
        durationValue = dialog.findViewById(R.id.editTextDurrationValue);
        inOutValue = dialog.findViewById(R.id.editTextInOutValue);
        // Starts with the both-selected text; after that only the checkbox listeners change it.
        inOutValue.setText("When in and out");

        inCheckBox = dialog.findViewById(R.id.checkboxIN);
        outCheckBox = dialog.findViewById(R.id.checkboxOUT);

        // Each listener gets its own box's new state and reads the other box's current state, so
        // the four branches cover every in/out combination. For example, unchecking in while out
        // stays checked shows 'When out' in white, and unchecking both shows 'None' in red.
        inCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && outCheckBox.isChecked()) {
                    inOutValue.setText("When in and out");
                    inOutValue.setTextColor(Color.WHITE);
                } else if (isChecked && !outCheckBox.isChecked()) {
                    inOutValue.setText("When in");
                    inOutValue.setTextColor(Color.WHITE);
                } else if (!isChecked && outCheckBox.isChecked()){
                    inOutValue.setText("When out");
                    inOutValue.setTextColor(Color.WHITE);
                } else if (!isChecked && !outCheckBox.isChecked()){
                    inOutValue.setText("None");
                    inOutValue.setTextColor(Color.RED);
                }
            }
        });

        // Mirror of the in listener with the two boxes' roles swapped; the label texts of both
        // listeners have to be changed together to stay matching.
        outCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && inCheckBox.isChecked()) {
                    inOutValue.setText("When in and out");
                    inOutValue.setTextColor(Color.WHITE);
                } else if (isChecked && !inCheckBox.isChecked()) {
                    inOutValue.setText("When out");
                    inOutValue.setTextColor(Color.WHITE);
                } else if (!isChecked && inCheckBox.isChecked()){
                    inOutValue.setText("When in");
                    inOutValue.setTextColor(Color.WHITE);
                } else if (!isChecked && !inCheckBox.isChecked()){
                    inOutValue.setText("None");
                    inOutValue.setTextColor(Color.RED);
                }

            }
        });

        radiusSeekBar = dialog.findViewById (R.id.seeMeters);

        // The default radius of 100 is the lowest value shown in white. It is set before the
        // listener is attached, so it does not update the radius label.
        radiusSeekBar.setProgress(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 the bar can still reach values from 0 to 29. The listeners clamp the
            // displayed text to 30, and the add handler the value sent.
            radiusSeekBar.setMin(30);
        }

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress seen by onProgressChanged, raised to at least 30; onStopTrackingTouch
            // uses this stored value rather than reading the bar.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {

                progress = progresValue;

                if (progress < 30) {
                    progress = 30;
                }

                radiusValue.setText(progress+" meters");
                // Values from 30 to 99 turn the label red, e.g. 60 shows '60 meters' in red, while
                // 100 shows in white.
                if (progress < 100) {
                    radiusValue.setTextColor(Color.RED);
                } else {
                    radiusValue.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Repeats the label update when the drag ends and adds a long toast for radii under
            // 100, so the warning shows once per release rather than on every step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (progress < 30) {
                    progress = 30;
                }

                radiusValue.setText(progress+" meters");
                if (progress < 100) {
                    radiusValue.setTextColor(Color.RED);
                    Toast.makeText(context, "Radius below 100 meters can lead to unwanted messages", Toast.LENGTH_LONG).show();
                } else {
                    radiusValue.setTextColor(Color.WHITE);
                }


            }
        });

        durationSeekBar = dialog.findViewById(R.id.seeDurration);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                progress = progressValue;

                // From 60 up the label shows whole hours by integer division, dropping the
                // remainder: 90 shows '1 hours' and 150 shows '2 hours'. Below 60 it shows
                // minutes.
                if (progress >= 60) {

                    int h = progress/60;

                    durationValue.setText(h+" hours");

                } else {
                    durationValue.setText(progress+" minutes");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progress >= 60) {

                    int h = progress/60;

                    durationValue.setText(h+" hours");

                } else {
                    durationValue.setText(progress+" minutes");
                }
            }
        });


        addButton = dialog.findViewById (R.id.buttonRequestPErmission );
        Button closeButton = dialog.findViewById (R.id.buttonClose );
        titleView.setText("Add geofence");
        descriptionView.setText(description);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With neither box checked nothing is sent and the dialog stays open.
                if (!inCheckBox.isChecked() && !outCheckBox.isChecked()) {
                    Toast.makeText(context, "Set at least one notification action", Toast.LENGTH_SHORT).show();
                } else {
                    // Checkbox states go out as the strings 'true' or 'false'.
                    String isIN = String.valueOf(inCheckBox.isChecked());
                    String isOUT = String.valueOf(outCheckBox.isChecked());

                    // The radius shown is sent: below API 26 the bar can go under the 30 shown.
                    int radiusDis = Math.max(30, radiusSeekBar.getProgress());
                    // Duration is sent as the raw progress, the number the label treats as
                    // minutes, not the rounded hours shown.
                    int duration = durationSeekBar.getProgress();
                    sendAddRequest (location, dialog, isIN, isOUT, radiusDis, duration, address);
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Builds the request parameters from the given values, a fresh read of this device's Android
     * ID and the stored targetId. The dialog argument is passed through to GeofenceTask untouched.
     */
    public void sendAddRequest (LatLng latLng, Dialog dialog, String inCB, String outCB, int radius, int duration, String address) {


        DeviceId did = new DeviceId(context);
        String android_id = did.getAndroidId();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Concatenating with an empty string turns a null ID or address into the text 'null'.
        params.add(new BasicNameValuePair("androidId",  ""+android_id));
        params.add(new BasicNameValuePair ("targetAndroidId", ""+targetId));
        params.add(new BasicNameValuePair ("lat", ""+latLng.latitude));
        params.add(new BasicNameValuePair ("lng",  ""+latLng.longitude));
        // The keys, including 'durration' and 'adress', are sent exactly as spelled here, so
        // changing any of them changes the request.
        params.add(new BasicNameValuePair ("action", "add"));
        params.add(new BasicNameValuePair ("isIN", inCB));
        params.add(new BasicNameValuePair ("isOUT", outCB));
        params.add(new BasicNameValuePair ("meters",  ""+radius));
        params.add(new BasicNameValuePair ("durration", ""+duration));
        params.add(new BasicNameValuePair ("adress", ""+address));

        // This method does not dismiss the dialog; the dialog and the add button are handed to
        // GeofenceTask along with the parameters.
        new GeofenceTask (addButton, dialog, targetId).execute(params);
    }
}

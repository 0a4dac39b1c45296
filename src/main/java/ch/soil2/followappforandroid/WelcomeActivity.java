package ch.soil2.followappforandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tells that the app works only when installed from the store and lets the user check again.
 */
public class WelcomeActivity extends AppCompatActivity {

    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        messageText = (TextView) findViewById(R.id.txtWelcomeMessage);
        Button checkButton = (Button) findViewById(R.id.btnWelcomeCheck);
        checkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean isValid = new ValidInstallerSource(WelcomeActivity.this).isValid();
                // The result is stored either way, so a failed check records an invalid licence.
                new LicenseStore(WelcomeActivity.this).setValid(isValid);
                if (isValid) {
                    // Only a valid check clears the first-launch flag.
                    new IntroPrefs(WelcomeActivity.this).setFirstTimeLaunch(false);
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    // Finishing keeps this screen out of the back stack once MainActivity opens.
                    finish();
                } else {
                    messageText.setText(R.string.welcome_not_valid);
                }
            }
        });
    }
}

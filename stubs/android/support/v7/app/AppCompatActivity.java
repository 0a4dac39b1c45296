// Stand-in for the support library's AppCompatActivity (appcompat-v7): the FragmentActivity of
// support-v4 r7, so getSupportFragmentManager and layout <fragment> tags work; no compat theming.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}

/*
 * Login screen. On first run it shows username and password fields, saves what is typed to the
 * default preferences with an "auto" flag, then opens DetailsActivity and finishes itself. Once
 * the flag is set, later launches go straight on without showing the layout.
 */
package app.openconnect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class MainActivity extends AppCompatActivity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // "auto" stays true from a login until logout, so the login screen is skipped meanwhile.
        if (prefs.getBoolean("auto", false)) {
            openDetails();
            // The return skips setContentView and the listener setup, because this activity is
            // already finishing.
            return;
        }
        setContentView(R.layout.activity_main);

        final EditText username = findViewById(R.id.username);
        final EditText password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit()
                        .putString(getString(R.string.un_key), username.getText().toString())
                        .putString(getString(R.string.p_key), password.getText().toString())
                        .putBoolean("auto", true)
                        .apply();
                openDetails();
            }
        });
    }

    private void openDetails() {
        startActivity(new Intent(this, DetailsActivity.class));
        // finish() keeps the login screen off the back stack, so Back from DetailsActivity does
        // not return here.
        finish();
    }
}

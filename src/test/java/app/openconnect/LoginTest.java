/*
 * Robolectric tests of the login screen and of the details screen's first drawing; both read the
 * app's default preferences.
 */
package app.openconnect;

import static app.openconnect.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void loginSavesTheAccountAndOpensDetailsThenSkipsTheLoginScreen() throws Exception {
        Activity login = Host.start(MainActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login).performClick();

        // Host.run launches the activity that MainActivity started and loops until it is on top,
        // failing after ten seconds.
        assertTrue(Host.run(() -> Host.top() instanceof DetailsActivity));
        assertEquals("demo", prefs.getString(login.getString(R.string.un_key), null));
        assertEquals("secret", prefs.getString(login.getString(R.string.p_key), null));
        // A second start finds "auto" set and is redirected, so Host returns DetailsActivity
        // instead of the login screen.
        assertTrue(Host.start(MainActivity.class) instanceof DetailsActivity);
    }

    @Test
    public void detailsShowTheSavedExpiryAndButtonStates() throws Exception {
        // Values are stored under the keys the details screen reads; from the stored 1 under "du",
        // the test expects that button to offer DISCONNECT.
        prefs.edit().putString("Days left", "expiry :\n2027-06-30").putInt("du", 1).apply();
        Host.start(DetailsActivity.class);

        assertEquals("expiry :\n2027-06-30", text(R.id.status));
        assertEquals("DISCONNECT", text(R.id.du));
        assertEquals("CONNECT", text(R.id.etisalat));
        assertEquals("CONNECT", text(R.id.wifi));
    }
}

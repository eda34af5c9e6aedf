/*
 * Robolectric tests of how DetailsActivity picks its server address from the Firestore stub's file
 * and how a failed details request is reported. Each test points the stub at a temporary JSON
 * file, starts the activity through Host, and checks ApiHelper.baseUrl, the saved SERVER_URL, a
 * toast or the error dialog's text.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.openconnect.VPNBD.ApiHelper;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void firstTrimmedDomainBecomesTheServerUrl() throws Exception {
        String url = Host.url();
        System.setProperty("firestore.file", Host.file(
                "{\"domains/active_domains\": {\"domain\": [\" " + url + " \", \"http://other.example/\"]}}"));
        Host.start(DetailsActivity.class);

        assertEquals(url, ApiHelper.baseUrl);
        assertEquals(url, prefs.getString("SERVER_URL", null));
    }

    @Test
    public void finishedScreenStopsListening() throws Exception {
        Host.domain("http://localhost/");
        // The activity is destroyed before the looper runs, so the posted snapshot must never
        // arrive; a null SERVER_URL shows that the listener was removed.
        Robolectric.buildActivity(DetailsActivity.class).create().destroy();
        Host.run(() -> true);
        assertNull(prefs.getString("SERVER_URL", null));
    }

    @Test
    public void missingDocumentAndUnreadableFileAreToasted() throws Exception {
        // An empty JSON object has no "domains/active_domains" key, so the stub delivers a
        // snapshot that does not exist.
        System.setProperty("firestore.file", Host.file("{}"));
        Host.start(DetailsActivity.class);
        assertEquals("Does not exist any active Server url.", ShadowToast.getTextOfLatestToast());

        // A path that cannot be read makes the stub hand the listener an error instead of a
        // snapshot.
        System.setProperty("firestore.file", "no/such/file.json");
        Host.start(DetailsActivity.class);
        assertEquals("Server url update Failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyErrorsAreShownInTheErrorDialog() throws Exception {
        prefs.edit().putString("username", "demo").putString("password", "wrong").apply();
        Host.domain(Host.url());
        assertEquals("Wrong user name or password.", tapAndReadError(R.id.du));

        // The same server under a path it does not serve must give the response-error text.
        Host.domain(Host.url() + "no/such/api/");
        assertEquals("Response error. Please try again.", tapAndReadError(R.id.etisalat));

        // Binding and then closing a socket yields a loopback port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Host.domain("http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertTrue(tapAndReadError(R.id.wifi).startsWith("Network error. Please try again. Failed to connect"));

        Host.domain("https://vpn-service.example/");
        String message = tapAndReadError(R.id.du);
        assertTrue(message, message.startsWith("Network error. Please try again. ") && message.contains("NO internet or Apps Block"));
    }

    private String tapAndReadError(int button) throws Exception {
        Host.start(DetailsActivity.class).findViewById(button).performClick();
        assertTrue(Host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset lets the next call's run loop wait for a new dialog rather than find this one.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }
}

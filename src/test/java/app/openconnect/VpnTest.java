package app.openconnect;

import static app.openconnect.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.VpnTunnel;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        prefs.edit().putString("username", "demo").putString("password", "demo").putBoolean("auto", true).apply();
        Host.domain(Host.url());
        // System properties outlive a test, so an accounts file set by another test is cleared
        // here.
        System.clearProperty("accounts.file");
        Host.start(DetailsActivity.class);
    }

    private void connect(int button) throws Exception {
        Host.top().findViewById(button).performClick();
        // Waiting for "Connected" ensures the tunnel's worker thread has reported state 5 before
        // any assertion.
        assertTrue(Host.run(() -> "Connected".equals(text(R.id.txtInfo))));
    }

    @Test
    public void goodReplyShowsTheExpiryAndConnectsToTheNamedServer() throws Exception {
        connect(R.id.wifi);

        assertEquals("expiry :\n2027-06-30", text(R.id.status));
        assertEquals("expiry :\n2027-06-30", prefs.getString("Days left", null));
        assertEquals("DISCONNECT", text(R.id.wifi));
        assertEquals(5, Host.service.getConnectionState());
        assertEquals("localhost", ProfileManager.getProfiles().get(0).mName);
    }

    @Test
    public void anotherButtonReconnectsThroughTheSameProfileAndTheActiveOneDisconnects() throws Exception {
        connect(R.id.wifi);
        connect(R.id.du);
        assertEquals("DISCONNECT CONNECT", text(R.id.du) + " " + text(R.id.wifi));
        // Reconnecting from another button reuses the saved profile instead of adding a new one.
        assertEquals(1, ProfileManager.getProfiles().size());

        Host.top().findViewById(R.id.du).performClick();
        // No Host.run is needed here: the state is already 6 right after the click.
        assertEquals(6, Host.service.getConnectionState());
        assertEquals("You are not connected to any server", text(R.id.txtInfo));
        assertEquals("CONNECT CONNECT CONNECT", text(R.id.du) + " " + text(R.id.etisalat) + " " + text(R.id.wifi));
    }

    @Test
    public void ratesShowTheTrafficOfTheLastSecond() throws Exception {
        connect(R.id.wifi);
        Field field = OpenVpnService.class.getDeclaredField("mTunnel");
        field.setAccessible(true);
        VpnTunnel tunnel = (VpnTunnel) field.get(Host.service);
        tunnel.txBytes = 5000;
        // Worked rate: 5000 bytes in one tick is 40000 bits, shown as 40.0 kbit/s; 250000 bytes is
        // 2000000 bits, shown as 2.0 Mbit/s.
        tunnel.rxBytes = 250000;

        // One second lets the service's tick run once, so the connector's delta compares these
        // totals with the counts taken at connection.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(Host.top().findViewById(R.id.rxtx).isShown());
        assertEquals("Upload\n40.0 kbit/s", text(R.id.upload));
        assertEquals("Download\n2.0 Mbit/s", text(R.id.download));

        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // A second tick with unchanged totals gives a delta of zero, which humanReadableByteCount
        // shows as 0 bit.
        assertEquals("Upload\n0 bit/s", text(R.id.upload));
    }

    @Test
    public void unresolvableServerEndsNotConnectedWithTheServicesMessage() throws Exception {
        // The test expects this file to make the tunnel try nosuch.invalid, a name that never
        // resolves, so the connection fails with a kept message.
        System.setProperty("accounts.file", Host.file("demo.password=demo\ndemo.server.3=nosuch.invalid\n"));
        Host.top().findViewById(R.id.wifi).performClick();

        assertTrue(Host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Could not connect to nosuch.invalid: "));
        assertEquals(6, Host.service.getConnectionState());
        assertEquals("You are not connected to any server", text(R.id.txtInfo));
    }

    @Test
    public void logoutStopsTheVpnAndClearsTheAccount() throws Exception {
        connect(R.id.wifi);
        Host.top().findViewById(R.id.logout).performClick();

        // Logout must bring back MainActivity with the login form shown, because "auto" is
        // cleared.
        assertTrue(Host.run(() -> Host.top() instanceof MainActivity));
        assertEquals(6, Host.service.getConnectionState());
        assertFalse(prefs.getBoolean("auto", true));
        assertEquals("", prefs.getString("Days left", null));
        assertEquals(0, prefs.getInt("wifi", -1));
        assertTrue(Host.top().findViewById(R.id.login).isShown());
    }
}

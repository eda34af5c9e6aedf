/*
 * Step between a connect request and OpenVpnService. It takes the profile UUID extra and asks the
 * system for VPN consent when needed. On approval it starts the service with that UUID, and in
 * every case it then finishes.
 */
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");

        // prepare() hands back the system's consent screen until the user has allowed this app.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // When consent was already given, the result path is called directly with RESULT_OK,
            // so the service starts without any screen.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent start = new Intent(this, OpenVpnService.class);
            start.putExtra(getPackageName() + ".UUID", mUUID);
            startService(start);
        }
        finish();
    }
}

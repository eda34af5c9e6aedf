/*
 * Runs one VPN tunnel at a time for the profile whose UUID comes with the start intent. connect
 * opens the tunnel on a worker thread, and setState posts each result to the main looper, dropping
 * reports from tunnels that are no longer current. Every state change, and each second while
 * connected, calls update on every registered VPNConnector, which reads getByteCounts. A failure
 * message waits until startActiveDialog shows it.
 */
package app.openconnect.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.Application;
import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stub.VpnTunnel;

public class OpenVpnService extends VpnService {
    // 1 = authenticating, 5 = connected, 6 = not connected
    private int mConnectionState = 6;
    private VpnTunnel mTunnel;
    private String mPendingMessage;
    private AlertDialog mDialog;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VPNConnector> mConnectors = new ArrayList<VPNConnector>();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            notifyConnectors();
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binds with the system VpnService action get the platform binder; other binds, such as
        // VPNConnector's, get the LocalBinder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A UUID that names no saved profile starts nothing.
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            connect(profile.mName);
        }
        return START_NOT_STICKY;
    }

    private void connect(final String server) {
        // The old tunnel is disconnected first, so its late reports then fail the check in
        // setState.
        stopVPN();
        final VpnTunnel tunnel = new VpnTunnel();
        mTunnel = tunnel;
        setState(tunnel, 1, null);
        new Thread() {
            @Override
            public void run() {
                try {
                    // This call blocks off the main thread, and User and Pass are read when the
                    // thread runs.
                    tunnel.connect(server, Application.User, Application.Pass);
                    setState(tunnel, 5, null);
                } catch (Exception e) {
                    setState(tunnel, 6, "Could not connect to " + server + ": " + e.getMessage());
                }
            }
        }.start();
    }

    private void setState(final VpnTunnel tunnel, final int state, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A tunnel that was stopped or replaced no longer speaks for the service.
                if (tunnel != mTunnel) {
                    return;
                }
                // A failed tunnel is dropped, so stopVPN does not disconnect it again and the byte
                // counts fall back to zero.
                if (state == 6) {
                    mTunnel = null;
                }
                mPendingMessage = message;
                changeState(state);
            }
        });
    }

    private void changeState(int state) {
        mConnectionState = state;
        // Removing the tick first keeps a single loop even if state 5 is set twice; other states
        // leave it stopped.
        mHandler.removeCallbacks(mTick);
        notifyConnectors();
        if (state == 5) {
            mHandler.postDelayed(mTick, 1000);
        }
    }

    private void notifyConnectors() {
        // A copy is walked, so a connector may unbind from inside its onUpdate.
        for (VPNConnector connector : new ArrayList<VPNConnector>(mConnectors)) {
            connector.update();
        }
    }

    void addConnector(VPNConnector connector) {
        mConnectors.add(connector);
        connector.update();
    }

    void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void stopVPN() {
        if (mTunnel != null) {
            mTunnel.disconnect();
            mTunnel = null;
            // Only an existing tunnel triggers an update; stopping while idle notifies nobody.
            changeState(6);
        }
    }

    long[] getByteCounts() {
        return mTunnel == null ? new long[2] : new long[] {mTunnel.txBytes, mTunnel.rxBytes};
    }

    public void startActiveDialog(Context context) {
        // The message is shown once: it is cleared afterwards, and no dialog opens while mDialog
        // is set.
        if (mPendingMessage != null && mDialog == null) {
            mDialog = new AlertDialog.Builder(context)
                    .setTitle("VPN")
                    .setMessage(mPendingMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            mPendingMessage = null;
        }
    }

    public void stopActiveDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    // With mbit, bytes is a count per second and is shown as a rate in bits; else as bytes.
    public static String humanReadableByteCount(long bytes, boolean mbit) {
        long value = mbit ? bytes * 8 : bytes;
        int unit = mbit ? 1000 : 1024;
        String suffix = mbit ? "bit" : "B";
        if (value < unit) {
            return value + " " + suffix;
        }
        // Example: 250000 with mbit is 2000000 bits, exp is 2, giving "2.0 Mbit"; 5000 without
        // mbit gives exp 1 and "4.9 KB".
        int exp = (int) (Math.log(value) / Math.log(unit));
        char prefix = (mbit ? "kMGTPE" : "KMGTPE").charAt(exp - 1);
        return String.format(Locale.US, "%.1f %c%s", value / Math.pow(unit, exp), prefix, suffix);
    }
}

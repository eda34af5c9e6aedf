/*
 * Binds to OpenVpnService on construction and registers once bound. The service then calls update
 * on each state change and tick, which turns its byte totals into totals and per-update deltas
 * before the subclass's onUpdate runs. unbind unregisters and releases the binding.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public static class Stats {
        public long txBytes, rxBytes;
    }

    public OpenVpnService service;
    // False until two updates of one connection are at hand to give deltaStats.
    public boolean statsValid;
    public Stats newStats = new Stats();
    public Stats deltaStats = new Stats();
    private long[] mOldCounts;

    private final Context mContext;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean activityContext) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    void update() {
        long[] counts = service.getByteCounts();
        // Example: tx totals of 1000 and then 5000, one tick apart, give a tx delta of 4000. The
        // first update after connecting has no earlier totals, so it has no valid delta.
        statsValid = mOldCounts != null;
        if (statsValid) {
            deltaStats.txBytes = counts[0] - mOldCounts[0];
            deltaStats.rxBytes = counts[1] - mOldCounts[1];
        }
        newStats.txBytes = counts[0];
        newStats.rxBytes = counts[1];
        // Old totals are kept only while connected, so a reconnect never takes a delta against the
        // previous tunnel's counts.
        mOldCounts = service.getConnectionState() == 5 ? counts : null;
        onUpdate(service);
    }

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog();
        }
    }

    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
        }
        mContext.unbindService(mConnection);
    }
}

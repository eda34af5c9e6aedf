/*
 * Named VPN profile keyed by a fixed UUID; only the name can change.
 */
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    private final UUID mUuid;

    public VpnProfile(String name, UUID uuid) {
        mName = name;
        mUuid = uuid;
    }

    public UUID getUUID() {
        return mUuid;
    }
}

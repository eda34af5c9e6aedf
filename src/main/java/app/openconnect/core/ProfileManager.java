/*
 * Stores VPN profiles in a private "profiles" preferences file, one UUID-to-name entry each. init
 * must run before any other method, and Application.onCreate does this.
 */
package app.openconnect.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProfileManager {
    // Each profile is one entry: its UUID string as the key, its name as the value.
    private static SharedPreferences mProfiles;

    public static void init(Context context) {
        mProfiles = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    public static List<VpnProfile> getProfiles() {
        List<VpnProfile> profiles = new ArrayList<VpnProfile>();
        for (Map.Entry<String, ?> entry : mProfiles.getAll().entrySet()) {
            // The order follows the preferences map, not creation order; a key that is not a UUID
            // makes UUID.fromString throw.
            profiles.add(new VpnProfile((String) entry.getValue(), UUID.fromString(entry.getKey())));
        }
        return profiles;
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name, UUID.randomUUID());
        // Each call makes a new UUID, so creating the same name twice gives two profiles.
        mProfiles.edit().putString(profile.getUUID().toString(), name).apply();
        return profile;
    }

    public static VpnProfile get(String uuid) {
        String name = mProfiles.getString(uuid, null);
        return name == null ? null : new VpnProfile(name, UUID.fromString(uuid));
    }
}

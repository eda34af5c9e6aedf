package app.openconnect;

import app.openconnect.VPNBD.ApiHelper;
import app.openconnect.core.ProfileManager;

public class Application extends android.app.Application {
    // Set by DetailsActivity before each login request; read by OpenVpnService when it connects.
    public static String User, Pass;

    private static final ApiHelper apiHelper = new ApiHelper();

    @Override
    public void onCreate() {
        super.onCreate();
        ProfileManager.init(this);
    }

    public static ApiHelper getApiHelper() {
        return apiHelper;
    }
}

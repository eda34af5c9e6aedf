package app.openconnect.VPNBD;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiHelper {
    // Replaced by the saved SERVER_URL and by the Firestore document; onError renames this host.
    public static String baseUrl = "https://vpn-service.example/";

    public ServerApi getServerApi() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                // Replies reach the callback on the main thread, as Retrofit does on a device.
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(ServerApi.class);
    }
}

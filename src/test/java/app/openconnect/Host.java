package app.openconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.openconnect.core.OpenVpnService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import stub.LoginServer;

// The host's part for Launch and the tests: bound services hand their real binder, started ones
// run the intent, the VPN consent is granted, and each activity started is launched. For the
// tests it also runs the login API stand-in on a free loopback port and writes their data files.
public class Host {
    public static OpenVpnService service;
    private static ActivityController<? extends Activity> top;
    private static HttpServer server;

    public static Activity start(Class<? extends Activity> activity) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(OpenVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.onBind(new Intent(app, OpenVpnService.class)));
        ShadowVpnService.setPrepareResult(null);
        top = Robolectric.buildActivity(activity).setup();
        run(() -> true);
        return top();
    }

    public static Activity top() {
        return top.get();
    }

    public static String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Runs the main looper and what the app asks of the host until done holds, 10 s at most. */
    public static boolean run(BooleanSupplier done) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service.onStartCommand(intent, 0, 1);
            }
            // Intents with no component are the system's own screens, such as a permission request.
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                launch(intent);
            } else if (intent == null && done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static void launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> caller = top.pause();
        top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        if (caller.get().isFinishing()) {
            caller.stop().destroy();
        } else if (top().isFinishing()) {
            top.pause().stop().destroy();
            top = caller.resume();
        } else {
            caller.stop();
        }
    }

    static String url() throws Exception {
        if (server == null) {
            server = LoginServer.start(0);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void domain(String url) throws Exception {
        System.setProperty("firestore.file", file("{\"domains/active_domains\": {\"domain\": [\"" + url + "\"]}}"));
    }

    static String file(String text) throws Exception {
        File file = File.createTempFile("data", null);
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }
}

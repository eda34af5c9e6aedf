/*
 * Prints the screen a user would first see. It looks up the package's launcher activity, starts it
 * through Host so the service binding and any follow-on activities are handled, and then walks its
 * view tree.
 */
package app.openconnect;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// mvn -q test -Dtest=Launch starts the app's launcher activity and prints the texts on its screen.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        Activity activity = Host.start(Class.forName(launcher).asSubclass(Activity.class));
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // Empty fields print their hint in brackets, so input fields still appear in the
            // output.
            System.out.println(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        // Depth-first, so texts appear in the order of the view tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}

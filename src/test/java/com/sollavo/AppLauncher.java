/*
 * Launches the app end to end under Robolectric. The backend server is started on a free loopback
 * port, the splash activity is built, and the activity it starts is built from its own intent. The
 * main looper is then run until the list appears, and the screen name, toolbar title and each
 * row's text are printed. The server is stopped in a finally block even if a step throws.
 */
package com.sollavo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.v2.activities.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the backend stand-in on loopback, then the launcher activity
 * through the manifest's Application, and prints what the main screen shows.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        HttpServer server = BackendServer.start(0, new File("stubs/backend/data"));
        System.setProperty("sollavo.backend.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Robolectric records the splash's startActivity call instead of running it; that
            // intent is passed on to the next build so the next screen gets its extras.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            RecyclerView list = null;
            // Polls up to 100 times at 50 ms, about 5 s, and idles the main looper each time so
            // posted work and loaded data can reach the views.
            for (int i = 0; i < 100 && list == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                list = (RecyclerView) main.findViewById(R.id.listView);
            }
            System.out.println("Screen: " + main.getClass().getSimpleName() + " (opened by " + splash.getClass().getSimpleName() + ")");
            System.out.println("Title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
            // Only rows the RecyclerView has laid out as children are counted; if no list is found
            // this gives 0.
            int rows = list == null ? 0 : list.getChildCount();
            System.out.println("Rows: " + rows);
            for (int i = 0; i < rows; i++) {
                System.out.println("  " + texts(list.getChildAt(i)));
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Collects every TextView text below a view depth first, each followed by a space, and trims
     * at each group, so a row with texts A and B prints as A B.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString().trim();
    }
}

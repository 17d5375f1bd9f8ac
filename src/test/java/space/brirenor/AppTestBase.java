/*
 * What the tests share: the application Robolectric hosts, no automatic update check unless a test
 * asks for one, the stand-in update server, and helpers that start Home, find what it shows, tap it
 * as a user does and let background work finish.
 */
package space.brirenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

public abstract class AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;

    @Before
    public void noAutomaticCheck() {
        Updates.getPrefs(app).edit().putLong("attempt", System.currentTimeMillis()).commit();
        // Robolectric keeps this across tests.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stopServer() throws Exception {
        drain();
        if (server != null) server.stop(0);
        Updates.progressText = "";
    }


    static Home start() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        return home;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void drain() throws Exception {
        Updates.executor.submit(() -> { }).get();
        idle();
    }

    static List<TextView> texts(View view, List<TextView> found) {
        if (!view.isShown()) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    static boolean shows(Home home, String part) {
        for (TextView text : texts(home.root, new ArrayList<>()))
            if (text.getText().toString().contains(part)) return true;
        return false;
    }

    /** Taps the first shown text that equals label and lies in something clickable. */
    static void tap(Home home, String label) {
        for (TextView text : texts(home.root, new ArrayList<>())) {
            if (!text.getText().toString().equals(label)) continue;
            for (View view = text; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
                if (view.hasOnClickListeners()) {
                    view.performClick();
                    idle();
                    return;
                }
        }
        throw new AssertionError("nothing to tap: " + label);
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    void addActivity(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    void addBrowser() {
        addActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
                .addCategory(Intent.CATEGORY_BROWSABLE), "org.browser");
    }

    /** Starts the stand-in update server on a free port and points the app at it. */
    File serve(byte[] bytes, int code, String notes) throws Exception {
        File apk = new File(app.getFilesDir(), "served.apk");
        Files.write(apk.toPath(), bytes);
        server = UpdateServer.start(apk, code, "2.0", notes, 0);
        System.setProperty("brirenor.updates", "http://127.0.0.1:" + server.getAddress().getPort());
        return apk;
    }
}

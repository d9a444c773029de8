package cn.velvofen.fanxianyi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.server.AppServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app in Robolectric against the stand-in server, which config points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    static final int PORT;
    static AppServer server;

    static {
        if (Integer.getInteger("fanxianyi.port") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("fanxianyi.port", String.valueOf(s.getLocalPort()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        PORT = Integer.getInteger("fanxianyi.port");
        System.setProperty("fanxianyi.server", "http://localhost:" + PORT);
    }

    /** (Re)starts the stand-in server with this version answer. */
    static void serve(int versionCode, String isOpenLoading) throws IOException {
        stopServer();
        server = new AppServer(PORT, versionCode, isOpenLoading, Paths.get("stubs/notices.txt"));
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Before
    public void startServer() throws IOException {
        LoadingActivity.first_init_flag = "yes";
        serve(1, "no");
    }

    @After
    public void endServer() {
        stopServer();
    }

    /** Every view with this id under the root, in layout order. */
    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    static Sharedpreferences prefs() {
        return new Sharedpreferences(RuntimeEnvironment.getApplication());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the page screen with these extras (key, value, key, value...). */
    static WebviewActivity page(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return open(intent);
    }

    static WebviewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    static WebView web(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Calls a method of the `js` object that the page's WebView was given, as the page would. */
    static Object js(WebView webView, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("js");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}

/*
 * Base of the Robolectric tests here: its static block fixes one local port for the JVM and points
 * fanxianyi.server at it, and around each test an AppServer is started on that port and stopped
 * again. Helpers fake installed apps, drive a page's WebViewClient and `js` bridge by reflection,
 * read toasts, clipboard and started intents, and pump the main looper while background threads
 * finish.
 */
package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.config;
import cn.velvofen.server.AppServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs the app in Robolectric against the stand-in server, which config points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    /**
     * Fixed for the whole JVM: a fanxianyi.port property set beforehand wins; otherwise the static
     * block picks a free port.
     */
    static final int PORT;
    static AppServer server;

    static {
        if (Integer.getInteger("fanxianyi.port") == null) {
            // Port 0 lets the OS choose a free port; the socket closes at once so AppServer can
            // bind it, and storing the number as a property means a later run of this block reuses
            // it instead of picking another.
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("fanxianyi.port", String.valueOf(s.getLocalPort()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        PORT = Integer.getInteger("fanxianyi.port");
        // Must run before config is initialized, since config reads this property only once, in
        // its static fields.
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
        // first_init_flag is static and can carry over between tests; setting it makes the next
        // splash treat its resume as the app's first.
        LoadingActivity.first_init_flag = "yes";
        ShadowBuild.setModel("Pixel 7 Pro");  // spaces, as many devices' model names have
        serve(1, "no");
    }

    @After
    public void endServer() {
        stopServer();
    }

    /** Every view with this id under the root, in layout order. */
    static List<View> views(View root, int id) {
        // Depth first, with the root before its children, so the list follows layout order; no
        // match gives an empty list.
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

    /** Installs a shop's app: it takes https links and has a launcher activity. */
    static void installApp(String pkg, Signature... signatures) {
        // Registers the package and a Main activity with the shadow PackageManager, then gives
        // Main a VIEW filter for https with DEFAULT, so link intents resolve to it, and a MAIN
        // filter with LAUNCHER, so launch-intent lookups find it.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.signatures = signatures;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(main, view);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    /** Installs WeChat, signed as the WeChat SDK expects it. */
    static void installWeChat() throws Exception {
        // Reads, from a private static field of the WeChat SDK, the signature string the SDK
        // compares against, so the installed package carries that signature.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        installApp("com.tencent.mm", new Signature((String) cert.get(null)));
    }

    /** A request for this URL, of the main frame or of a subresource. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers every boolean-returning method with mainFrame (so isRedirect and
        // hasGesture too, not only isForMainFrame), every Uri-returning method with the parsed
        // URL, and anything else with null.
        return (WebResourceRequest) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? (Object) mainFrame : method.getReturnType() == Uri.class ? Uri.parse(url) : null);
    }

    /** Fails the main-frame load of this WebView through the client the screen set. */
    static void failLoad(WebView webView) {
        // Reports a connection error for the last loaded URL as a main-frame request, through the
        // client the activity installed, so the screen's own error handling runs.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(loaded(webView), true), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "refused";
            }
        });
    }

    /** The page's client keeps links to the app's server in the WebView and opens others outside. */
    static void checkLinksStayOnAppHost(WebView webView) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link on config.server must return false, so the WebView loads it itself; a foreign
        // https link must return true and start a VIEW intent carrying exactly that URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, config.server + "/page?action=other"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/x"));
        assertEquals("https://elsewhere.example/x", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    static String clip() {
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    static Sharedpreferences prefs() {
        return new Sharedpreferences(RuntimeEnvironment.getApplication());
    }

    static String toast() {
        // String.valueOf turns a null result into the text "null", so callers can call contains on
        // it without a null check.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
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
        // Matches by name and argument count only, on the bridge class's declared methods, taking
        // the first that fits; setAccessible lets non-public ones run, and anything the method
        // throws comes back wrapped in InvocationTargetException.
        Object bridge = shadowOf(webView).getJavascriptInterface("js");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static boolean has(WebView webView, String method) {
        for (Method m : shadowOf(webView).getJavascriptInterface("js").getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** The shops' openers, each with the app it opens (null: opened in the browser). */
    static final String[][] OPENERS = {
        {"totaobao_v1", "com.taobao.taobao"}, {"totaobao", "com.taobao.taobao"}, {"tojd", "com.jingdong.app.mall"},
        {"topdd", "com.xunmeng.pinduoduo"}, {"tomeituan", "com.sankuai.meituan"}, {"tokaola", "com.kaola"},
        {"tosuning", "com.suning.mobile.ebuy"}, {"tovip", "com.achievo.vipshop"}, {"tobooking", "com.booking"},
        {"toctrip", "ctrip.android.view"}, {"tosn", null}, {"browser", null}};

    /** Calls every shop opener the page's bridge has, first with no shop app installed, then with all. */
    static void checkOpeners(Activity activity, WebView webView) throws Exception {
        // Two passes over OPENERS, skipping names the bridge lacks: the first with none of the
        // listed packages installed, the second after installing every non-null one. Each call
        // starts from a reset toast record and pops the intent it started.
        String url = "https://shop.example/item/1";
        for (boolean installed : new boolean[] {false, true}) {
            for (String[] opener : OPENERS) {
                if (!has(webView, opener[0])) {
                    continue;
                }
                ShadowToast.reset();
                if (opener[0].startsWith("totaobao")) {
                    // The totaobao openers take two arguments, so the same URL is passed for both.
                    js(webView, opener[0], url, url);
                } else {
                    js(webView, opener[0], url);
                }
                Intent sent = next(activity);
                String pkg = opener[1];
                // Without the shop app, the opener must toast and send an intent whose data names
                // the package; otherwise the intent carries the shop URL and targets that package
                // or none, openers with a null package must toast, and only tosuning must add
                // FLAG_ACTIVITY_NEW_TASK.
                if (pkg != null && !installed) {
                    assertTrue(opener[0], toast().contains("安装"));
                    assertTrue(opener[0], sent.getDataString().contains(pkg));
                } else {
                    assertTrue(opener[0], sent.getDataString().contains(url));
                    String target = sent.getComponent() != null ? sent.getComponent().getPackageName() : sent.getPackage();
                    assertTrue(opener[0], target == null || target.equals(pkg));
                    assertTrue(opener[0], pkg != null || toast().contains("浏览器"));
                    assertTrue(opener[0], !opener[0].equals("tosuning") || (sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
                }
            }
            // Installing at the end of each pass makes the second pass the installed case; on the
            // second pass this runs again harmlessly before the removal below.
            for (String[] opener : OPENERS) {
                if (opener[1] != null) {
                    installApp(opener[1]);
                }
            }
        }
        for (String[] opener : OPENERS) {
            if (opener[1] != null) {
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(opener[1]);
            }
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once;
        // the sleep lets background threads progress and idle(0) runs what they posted. A timeout
        // returns silently, so callers must assert afterward.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(0);
        }
    }

    /** What the activity started, waiting for it up to 10 s: the splash routes off the main thread. */
    static Intent launched(Activity activity) throws InterruptedException {
        // Peeks rather than pops while waiting, so next can still return the intent; it gives null
        // if nothing started within 10 s.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return next(activity);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks due by then; idle(2000) is
        // how tests pass the splash's 2 s delay.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}

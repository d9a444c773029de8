/*
 * Drives LoadingActivity through its routes: with no privacy agreement it hands off to the privacy
 * page; once agreed, it waits out its delay, asks the server for version and boot-page settings
 * off the main thread, and opens the update page, boot page, first-run landing page or
 * MainActivity. Tests change the server's answer with serve, stop it, hold its port with a silent
 * socket, or drop connectivity to check the offline toasts. Other tests call the privacy page's
 * `js` bridge as the page would, and feed deep links.
 */
package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cn.velvofen.common.config;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoadingActivityTest extends AppHost {

    @Test
    public void withoutAgreementOpensPrivacyPage() {
        // No prefs are set, so IsAgreePrivate is empty: the splash must start the privacy page and
        // finish itself.
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = next(activity);
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(config.privateUrl, next.getStringExtra("url"));
        assertEquals("Pirvate_title", next.getStringExtra("title"));
        assertTrue(activity.isFinishing());
    }

    /** Starts the splash as a user who agreed and saw the landing page, and waits out its 2 s. */
    private static LoadingActivity splash() {
        LoadingActivity activity = agreed();
        idle(2000);
        return activity;
    }

    /** A launch of the app as a new process starts it: its first resume. */
    private static LoadingActivity agreed() {
        LoadingActivity.first_init_flag = "yes";
        prefs().saveData("IsAgreePrivate", "yes");
        prefs().saveData("isFirstLogin", "yes");
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    @Test
    public void newerServerVersionOpensUpdatePage() throws Exception {
        // Server version 2 is above the default 1, which routes to MainActivity, so the update
        // page is chosen.
        serve(2, "no");
        Intent next = launched(splash());
        assertEquals(config.update_app, next.getStringExtra("url"));
    }

    @Test
    public void bootPageWhenServerSaysSo() throws Exception {
        serve(1, "yes");
        Intent next = launched(splash());
        // loading_page already holds ?action=loading, so the boot page adds a second action with
        // &.
        assertEquals(config.loading_page + "&action=loading_kaiji", next.getStringExtra("url"));
    }

    @Test
    public void otherwiseMainActivityAndLangStored() throws Exception {
        Intent next = launched(splash());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With the default locale left unchanged, lang must be zh_cn; the zh-Hant-TW case below
        // stores zh_hk instead.
        assertEquals("zh_cn", prefs().getData("lang"));
    }

    @Test
    public void serverDownShowsToastAndStays() throws Exception {
        // With nothing listening, the splash must toast, start nothing and stay open.
        stopServer();
        LoadingActivity activity = splash();
        await(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals("检测到网络不可用", toast());
        assertNull(next(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineToastThenLogoTapChecksAgain() throws Exception {
        prefs().saveData("IsAgreePrivate", "yes");
        prefs().saveData("isFirstLogin", "yes");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network reads as offline: create shows the toast ending in ~, a logo tap
        // while still offline shows the one ending in !, and a tap after the network returns
        // routes to MainActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals("网络不可用，请设置无线网络~", toast());
        activity.findViewById(R.id.mlogo).performClick();
        assertEquals("网络不可用，请设置无线网络!", toast());
        assertNull(next(activity));
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.mlogo).performClick();
        assertEquals(MainActivity.class.getName(), launched(activity).getComponent().getClassName());
    }

    @Test
    public void tapDoesNotWaitForServerNorTimer() throws Exception {
        stopServer();
        // Bound but never accepting, so connections open yet no reply ever comes and any request
        // waits out its read timeout.
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress("localhost", PORT));
            LoadingActivity activity = agreed();
            long start = System.currentTimeMillis();
            activity.findViewById(R.id.mlogo).performClick();
            // The tap must return in under 1 s, so the check must not block the main thread.
            assertTrue(System.currentTimeMillis() - start < 1000);
            await(() -> ShadowToast.shownToastCount() > 0, 10000);
            assertEquals("检测到网络不可用", toast());
        }
        serve(1, "no");
        LoadingActivity tapped = agreed();
        tapped.findViewById(R.id.mlogo).performClick();
        assertEquals(MainActivity.class.getName(), launched(tapped).getComponent().getClassName());
        // Built without resetting first_init_flag, this splash must route to MainActivity straight
        // away, with no idle.
        LoadingActivity resumedAgain = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(resumedAgain).getComponent().getClassName());
        // Once the 2 s delay has passed, the tapped splash must not start a second activity: the
        // tap's route replaces the timer's.
        idle(2000);
        await(() -> shadowOf(tapped).peekNextStartedActivity() != null, 1000);
        assertNull(next(tapped));
    }

    @Test
    public void traditionalChineseWithScriptStoresHk() throws Exception {
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
        try {
            launched(splash());
        } finally {
            // Restored in finally so later tests run under the original default locale.
            Locale.setDefault(previous);
        }
        assertEquals("zh_hk", prefs().getData("lang"));
    }

    @Test
    public void testActivityShowsOfflineToast() {
        Robolectric.buildActivity(TestActivity.class).setup();
        assertEquals("网络不可用，请设置无线网络~", toast());
    }

    private static WebviewActivity privacyPage() {
        return page("action", "webUrlBlank", "url", config.privateUrl, "title", "Pirvate_title");
    }

    @Test
    public void privacyAgreeStoresAndStartsSplash() throws Exception {
        WebviewActivity activity = privacyPage();
        js(web(activity), "go_into_APP");
        assertEquals("yes", prefs().getData("IsAgreePrivate"));
        assertEquals(LoadingActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void privacyRefuseLeavesApp() throws Exception {
        WebviewActivity activity = privacyPage();
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException, so the JVM
        // survives and the exit status can be read from the exception that reflection wraps.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            js(web(activity), "go_out_APP");
            fail();
        } catch (InvocationTargetException e) {
            assertEquals("exit 0", e.getCause().getMessage());
        } finally {
            // Restored in finally so later tests run without the exit trap.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunOpensLandingPageOnce() throws Exception {
        prefs().saveData("IsAgreePrivate", "yes");
        // Agreed but isFirstLogin empty: the splash opens the landing page and stores isFirstLogin
        // yes, so the next splash goes straight to MainActivity.
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        idle(2000);
        assertEquals(config.loading_page, launched(activity).getStringExtra("url"));
        assertEquals("yes", prefs().getData("isFirstLogin"));
        assertEquals(MainActivity.class.getName(), launched(splash()).getComponent().getClassName());
    }

    private static Intent deepLink(String url, String web) throws InterruptedException {
        LoadingActivity.first_init_flag = "yes";
        prefs().saveData("IsAgreePrivate", "yes");
        prefs().saveData("isFirstLogin", "yes");
        // Encoding keeps the inner URL's ? and & from splitting the outer query, so url and web
        // arrive as two parameters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fanxianyi://open?url=" + Uri.encode(url) + "&web=" + web));
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, link).setup().get();
        idle(2000);
        return launched(activity);
    }

    @Test
    public void deepLinkOpensCommissionPage() throws Exception {
        Intent next = deepLink(config.server + "/commission/a", "webUrlBlank");
        // The page URL gains f=scheme, joined with ? here; web=webUrlBlank passes through as the
        // action, and any other value becomes webUrl.
        assertEquals(config.server + "/commission/a?f=scheme", next.getStringExtra("url"));
        assertEquals("webUrlBlank", next.getStringExtra("action"));
        assertEquals("webUrl", deepLink(config.server + "/commission/b?x=1", "other").getStringExtra("action"));
    }

    @Test
    public void deepLinkOnlyForAppHostAndCommission() throws Exception {
        String main = MainActivity.class.getName();
        // A foreign host, a path outside commission and a value that is no URL must each fall back
        // to MainActivity.
        assertEquals(main, deepLink("http://elsewhere.example/commission/a", "webUrl").getComponent().getClassName());
        assertEquals(main, deepLink(config.server + "/goods/a", "webUrl").getComponent().getClassName());
        assertEquals(main, deepLink("homepage", "webUrl").getComponent().getClassName());
    }
}

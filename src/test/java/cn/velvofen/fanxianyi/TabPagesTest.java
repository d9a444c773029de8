/*
 * Checks the fragment-hosted web pages: the four tab fragments reached through MainActivityTest's
 * tab helper, plus SettingFragment and ShareFragment attached to a bare TestActivity. Shared
 * checks (loading dialog, error view and retry, link handling, shop openers) run the same
 * assertions on several pages. The other tests make bridge calls and read the result from the next
 * started intent, the clipboard, preferences or the last toast. SettingFragment is attached
 * through the support fragment manager and ShareFragment through the platform one.
 */
package cn.velvofen.fanxianyi;

import static cn.velvofen.fanxianyi.MainActivityTest.main;
import static cn.velvofen.fanxianyi.MainActivityTest.tab;
import static cn.velvofen.fanxianyi.MainActivityTest.webOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import cn.velvofen.common.config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The four tab pages and the unhosted SettingFragment and ShareFragment. */
public class TabPagesTest extends AppHost {

    /**
     * Fragment classes in bottom-bar order, so TABS[i] is the class that tab(main, i, …) must find
     * at position i.
     */
    private static final Class<?>[] TABS = {IndexFragment.class, MallFragment.class, ShoppingFragment.class, HomeFragment.class};

    @Test
    public void pagesShowLoadingErrorViewAndRetry() {
        MainActivity main = main();
        for (int i = 0; i < TABS.length; i++) {
            Fragment page = tab(main, i, TABS[i]);
            checkLoadErrorRetry(page.getView());
        }
        TestActivity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        SettingFragment setting = new SettingFragment();
        // commitNow attaches the fragment synchronously, so its view exists when the check reads
        // it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, setting).commitNow();
        checkLoadErrorRetry(setting.getView());
        checkLoadErrorRetry(share(host).getView());
    }

    private static ShareFragment share(TestActivity host) {
        ShareFragment share = new ShareFragment();
        // Uses the platform getFragmentManager rather than the support manager used for
        // SettingFragment. commitNow still makes the view exist on return.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, share).commitNow();
        return share;
    }

    private static void checkLoadErrorRetry(View page) {
        WebView web = page.findViewById(R.id.webview);
        String url = loaded(web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Starting a page load must bring up the loading dialog.
        client.onPageStarted(web, url, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A failed request that is not for the main frame, here an image, leaves the web view
        // shown.
        client.onReceivedError(web, request(config.server + "/broken.png", false), null);
        assertEquals(View.VISIBLE, web.getVisibility());
        checkLinksStayOnAppHost(web);
        // A failed page load swaps the web view for the noneworksTap view.
        failLoad(web);
        assertEquals(View.VISIBLE, page.findViewById(R.id.noneworksTap).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // The page is blanked first, so reloading the original URL on tap is observable.
        web.loadUrl("about:blank");
        page.findViewById(R.id.noneworksTap).performClick();
        assertEquals(url, loaded(web));
    }

    @Test
    public void shopOpenersOnTabPages() throws Exception {
        MainActivity main = main();
        // The home tab is not among the pages that get the shop-opener checks.
        checkOpeners(main, webOf(tab(main, 0, IndexFragment.class)));
        checkOpeners(main, webOf(tab(main, 1, MallFragment.class)));
        checkOpeners(main, webOf(tab(main, 2, ShoppingFragment.class)));
    }

    @Test
    public void jumpAppOpensByType() throws Exception {
        MainActivity main = main();
        WebView index = webOf(tab(main, 0, IndexFragment.class));
        // The arguments are link, package, display name and open type. The package is not
        // installed, so the display name goes into an install prompt and a download page for the
        // package is opened instead.
        js(index, "JumpAPP", "shop://a", "com.shop.app", "好店", "NEW");
        assertEquals("您还没安装好店，快去安装吧", toast());
        assertEquals(config.url_api + "?action=third_apk_download&app=com.shop.app", next(main).getDataString());
        installApp("com.shop.app");
        js(index, "JumpAPP", "shop://a", "com.shop.app", "好店", "NEW");
        // Type NEW starts the link in a new task once the package is installed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next(main).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        js(index, "JumpAPP", "shop://a", "com.shop.app", "好店", "VIEW");
        // Type VIEW starts a plain ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, next(main).getAction());
        js(index, "JumpAPP", "shop://a", "com.shop.app", "好店", "MAIN");
        // Type MAIN launches the package's own launcher activity, com.shop.app.Main, also in a new
        // task.
        Intent launched = next(main);
        assertEquals("com.shop.app.Main", launched.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // A package with no launcher activity gives MAIN nothing to start, so no intent goes out.
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.shop.service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(noLauncher);
        js(index, "JumpAPP", "shop://a", "com.shop.service", "服务", "MAIN");
        assertNull(next(main));
    }

    @Test
    public void homeBridgeNavigates() throws Exception {
        prefs().saveData("token", "tk");
        MainActivity main = main();
        WebView home = webOf(tab(main, 3, HomeFragment.class));
        js(home, "gotoOrderList", "all");
        Intent next = next(main);
        // gotoOrderList opens a page screen with action OrderList and its argument as the tag
        // extra.
        assertEquals("OrderList", next.getStringExtra("action"));
        assertEquals("all", next.getStringExtra("tag"));
        js(home, "gotoTixian");
        assertEquals("Tixian", next(main).getStringExtra("action"));
        js(home, "webUrl", config.server + "/a", "A");
        assertEquals("webUrl", next(main).getStringExtra("action"));
        js(home, "webUrlBlank", config.server + "/b", "B");
        assertEquals(config.server + "/b", next(main).getStringExtra("url"));
        js(home, "gotoLogin");
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        assertEquals("tk", js(home, "getToken"));
        js(home, "copyTxt", "NO123");
        assertEquals("NO123", clip());
        assertEquals("NO123", prefs().getData("copyTxt"));
        // Blanking the page first makes the reload done by reflush observable.
        home.loadUrl("about:blank");
        js(home, "reflush");
        assertTrue(loaded(home).startsWith(config.hometUrl));
        // The permission state is returned as the string yes or no and read at each call, so it
        // flips once both storage permissions are granted.
        assertEquals("no", js(home, "is_agree_StoragePermissions"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("yes", js(home, "is_agree_StoragePermissions"));
        js(home, "gotoLogout");
        assertEquals("", prefs().getData("token"));
        // Logout clears the token, restarts at LoadingActivity and finishes the main screen.
        assertEquals(LoadingActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void indexTellsMainToShowBottomBar() throws Exception {
        // IsCloseSearchBox is static and outlives any one activity, so it is cleared first to make
        // sure the yes comes from this showBottomBar call.
        MainActivity.IsCloseSearchBox = null;
        MainActivity main = main();
        WebView index = webOf(tab(main, 0, IndexFragment.class));
        js(index, "showBottomBar");
        assertEquals("yes", MainActivity.IsCloseSearchBox);
        js(index, "closeLoading");
        js(index, "webUrlBlank", config.server + "/c", "C");
        // The second argument of webUrlBlank travels as the title extra.
        assertEquals("C", next(main).getStringExtra("title"));
    }

    @Test
    public void settingBindsWeChat() throws Exception {
        installWeChat();
        TestActivity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        SettingFragment setting = new SettingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, setting).commitNow();
        js(webOf(setting), "gotoWxBind");
        Intent sent = next(host);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // Binding asks WeChat for the snsapi_userinfo scope, carried in the auth request's scope
        // extra.
        assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"));
    }

    @Test
    public void shareCopiesAndOpensTaobao() throws Exception {
        TestActivity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        WebView web = share(host).getView().findViewById(R.id.webview);
        // With no token stored, the share guide URL ends in an empty token=.
        assertEquals(config.shareGuideUrl + "&token=", loaded(web));
        js(web, "copytxt", "口令1");
        assertEquals("口令1", clip());
        js(web, "totaobao", "1", "口令2");
        // Without Taobao installed, totaobao starts an intent whose data mentions the Taobao
        // package. After installation it launches Taobao directly and keeps the code under
        // copyTxt.
        assertTrue(next(host).getDataString().contains("com.taobao.taobao"));
        installApp("com.taobao.taobao");
        js(web, "totaobao", "1", "口令2");
        assertEquals("com.taobao.taobao", next(host).getComponent().getPackageName());
        assertEquals("口令2", prefs().getData("copyTxt"));
        js(web, "gotoSearch");
        assertEquals("Search", next(host).getStringExtra("action"));
        // None of the share page's bridge calls finish the host activity.
        assertFalse(host.isFinishing());
    }
}

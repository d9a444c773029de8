/*
 * Exercises WebviewActivity, the screen that shows one web page chosen by its action extra.
 * Screens come from AppHost helpers: page is called with extra name and value pairs, and open
 * takes an intent another screen started. Tests check the URL each action loads with token, lang
 * and version appended, the title bar, the error view and retry, and bridge calls that navigate,
 * keep values or save images. They also check the file chooser and what a resume does with the
 * clipboard or a new login. A Tixian page serves as a plain host for many bridge calls.
 */
package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.velvofen.common.config;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class WebviewActivityTest extends AppHost {

    /**
     * Tail that most action URLs end with. When no language is stored, the lang value before it is
     * empty, as in ...&lang=&version=1.0.
     */
    private static final String VERSION = "&version=1.0";

    @Test
    public void gotoDetailPageOpensDetail() throws Exception {
        prefs().saveData("token", "t9");
        WebviewActivity from = page("action", "Tixian");
        js(web(from), "gotoDetailPage", "6012345", "tb");
        WebviewActivity detail = open(next(from));
        // The detail URL carries num_iid, token and lang in that order. The id and source
        // arguments also land in the activity's num_iid and source fields.
        assertEquals(config.detailUrl + "&num_iid=6012345&token=t9&lang=" + VERSION, loaded(web(detail)));
        assertEquals("6012345", detail.num_iid);
        assertEquals("tb", detail.source);
    }

    @Test
    public void homePostContentOpensDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar_container)).selectTab(3);
        idle(0);
        WebView home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                home = f.getView().findViewById(R.id.webview);
            }
        }
        js(home, "postContent", "778899");
        // postContent opens a detail page for the given id; only the prefix is compared.
        assertTrue(loaded(web(open(next(main)))).startsWith(config.detailUrl + "&num_iid=778899&"));
    }

    @Test
    public void gotoSearchResultEncodesWord() throws Exception {
        WebviewActivity from = page("action", "Tixian");
        js(web(from), "gotoSearchResult", "连衣裙 夏");
        // The word is form-encoded: the Chinese characters become percent-encoded UTF-8 bytes and
        // the space becomes +.
        assertEquals(config.searchResultUrl + "&word=%E8%BF%9E%E8%A1%A3%E8%A3%99+%E5%A4%8F&token=&lang=" + VERSION,
                loaded(web(open(next(from)))));
    }

    @Test
    public void settingGotoSearchOpensSearch() throws Exception {
        TestActivity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        SettingFragment setting = new SettingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, setting).commitNow();
        js(setting.getView().findViewById(R.id.webview), "gotoSearch");
        // Nothing is stored, so token and lang are both empty in the search URL.
        assertEquals(config.searchUrl + "&token=&lang=" + VERSION, loaded(web(open(next(host)))));
    }

    @Test
    public void openAndCloseLoading() throws Exception {
        WebviewActivity activity = page("action", "Tixian");
        js(web(activity), "openLoading");
        // openLoading and closeLoading show and hide the same loading dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        js(web(activity), "closeLoading");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void actionsLoadTheirPagesAndTitles() {
        prefs().saveData("token", "tk");
        prefs().saveData("lang", "zh_hk");
        String u = config.server + "/p?x=1";
        WebviewActivity blank = page("action", "webUrlBlank", "url", u, "title", "T");
        // A webUrlBlank page appends token, lang, version and VersionCode to a URL that already
        // has a query, and hides the action bar.
        assertEquals(u + "&token=tk&lang=zh_hk&version=1.0&VersionCode=1", loaded(web(blank)));
        assertFalse(blank.getActionBar().isShowing());
        WebviewActivity about = page("action", "webUrl", "url", config.server + "/page?action=aboutus", "title", "关于");
        // The aboutus URL is the one case that gets versionName=1.0 instead of version and
        // VersionCode. webUrl pages keep the action bar shown.
        assertEquals(config.server + "/page?action=aboutus&token=tk&lang=zh_hk&versionName=1.0", loaded(web(about)));
        assertEquals("关于", title(about));
        assertTrue(about.getActionBar().isShowing());
        WebviewActivity orders = page("action", "OrderList", "tag", "all");
        assertEquals(config.orderListUrl + "&tag=all&token=tk&lang=zh_hk" + VERSION, loaded(web(orders)));
        // Fixed titles come out in traditional characters because zh_hk is stored.
        assertEquals("訂單明細", title(orders));
        WebviewActivity tixian = page("action", "Tixian");
        assertEquals(config.tixianUrl + "&token=tk&lang=zh_hk" + VERSION, loaded(web(tixian)));
        assertEquals("我要提現", title(tixian));
        WebviewActivity account = page("action", "SetTixianAccount");
        assertEquals(config.setTixianAccountUrl + "&token=tk&lang=zh_hk" + VERSION, loaded(web(account)));
        assertEquals("綁定提現賬號", title(account));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.bartitle)).getText().toString();
    }

    @Test
    public void backButtonWithoutTitleGoesToMain() {
        WebviewActivity untitled = page("action", "webUrl", "url", config.server + "/a", "title", "");
        untitled.findViewById(R.id.goback).performClick();
        // With an empty title, the back button starts MainActivity before finishing.
        assertEquals(MainActivity.class.getName(), next(untitled).getComponent().getClassName());
        assertTrue(untitled.isFinishing());
        WebviewActivity titled = page("action", "webUrl", "url", config.server + "/a", "title", "A");
        titled.findViewById(R.id.goback).performClick();
        // With a title, the back button only finishes and starts nothing.
        assertNull(next(titled));
        assertTrue(titled.isFinishing());
    }

    @Test
    public void errorViewAndRetry() {
        WebviewActivity activity = page("action", "Tixian");
        WebView web = web(activity);
        String url = loaded(web);
        checkLinksStayOnAppHost(web);
        // failLoad swaps the web view for errorTap. The page is then blanked so that the errorTap
        // click can be seen to reload the original URL.
        failLoad(web);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorTap).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        web.loadUrl("about:blank");
        activity.findViewById(R.id.errorTap).performClick();
        assertEquals(url, loaded(web));
        // A full start and finish of the reload brings the web view back and hides errorTap again.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.errorTap).getVisibility());
    }

    /**
     * Builds a fresh Tixian page for every call, so each bridge call runs on an activity that is
     * not already finishing.
     */
    private static WebviewActivity call(String method, Object... args) throws Exception {
        WebviewActivity activity = page("action", "Tixian");
        js(web(activity), method, args);
        return activity;
    }

    /**
     * Class name of the next started activity. It throws if nothing was started, because next then
     * yields null.
     */
    private static String started(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    @Test
    public void bridgeClosesAndMoves() throws Exception {
        for (String close : new String[] {"goback", "closePage", "closeLogin"}) {
            // Each of these three calls only finishes the page; the call name is the assertion
            // message.
            assertTrue(close, call(close).isFinishing());
        }
        WebviewActivity page = call("gotoSetTixianAccount");
        assertEquals("SetTixianAccount", next(page).getStringExtra("action"));
        assertTrue(page.isFinishing());
        page = call("gotoTixian");
        assertEquals("Tixian", next(page).getStringExtra("action"));
        assertTrue(page.isFinishing());
        for (String home : new String[] {"GoHome", "gotoMain"}) {
            page = call(home);
            assertEquals(MainActivity.class.getName(), started(page));
            assertTrue(page.isFinishing());
        }
        // gotoIndex puts its argument on the clipboard and opens the main screen.
        page = call("gotoIndex", "口令");
        assertEquals("口令", clip());
        assertEquals(MainActivity.class.getName(), started(page));
        // setLanguage stores the new language, then opens the main screen.
        page = call("setLanguage", "zh_hk");
        assertEquals("zh_hk", prefs().getData("lang"));
        assertEquals(MainActivity.class.getName(), started(page));
        prefs().saveData("token", "tk");
        page = call("gotoLogout");
        assertEquals("", prefs().getData("token"));
        assertEquals("已退出", toast());
        assertEquals(LoadingActivity.class.getName(), started(page));
        assertTrue(page.isFinishing());
        // From here the same page is reused. webUrl, webUrlBlank, gotoLogin and gotoGetApk each
        // start something, but none of them finishes the page.
        page = call("webUrl", config.server + "/w", "W");
        assertEquals("webUrl", next(page).getStringExtra("action"));
        js(web(page), "webUrlBlank", config.server + "/wb", "WB");
        assertEquals("webUrlBlank", next(page).getStringExtra("action"));
        js(web(page), "gotoLogin");
        assertEquals(LoginActivity.class.getName(), started(page));
        js(web(page), "gotoGetApk");
        assertEquals(config.download_app, next(page).getDataString());
        assertFalse(page.isFinishing());
    }

    @Test
    public void bridgeKeepsValues() throws Exception {
        WebviewActivity page = page("action", "GoodDetail", "num_iid", "1");
        // Only the first setBarTitle takes effect. The second call, even after its posted work
        // runs, leaves the title unchanged.
        js(web(page), "setBarTitle", "商品详情");
        idle(0);
        js(web(page), "setBarTitle", "别的");
        idle(0);
        assertEquals("商品详情", title(page));
        prefs().saveData("notice_num", "5");
        // readNoticeNum subtracts from the cached count and stops at zero: 5 − 2 = 3, then 3 − 9
        // gives 0, not −6.
        js(web(page), "readNoticeNum", "2");
        assertEquals("3", prefs().getData("notice_num"));
        js(web(page), "readNoticeNum", "9");
        assertEquals("0", prefs().getData("notice_num"));
        js(web(page), "copyTxt", "单号1");
        assertEquals("单号1", clip());
        assertEquals("单号1", prefs().getData("copyTxt"));
        js(web(page), "ckGhzName", "公众号");
        // ckGhzName keeps its argument under copyTxt and then starts WeChat's launcher screen.
        assertEquals("公众号", prefs().getData("copyTxt"));
        assertEquals("com.tencent.mm.ui.LauncherUI", started(page));
        prefs().saveData("deviceIMEI", "dev4");
        // clogin stores the token encoded, so getToken returns t+1 for "t 1", while the server
        // binds dev4 under the raw "t 1". The page finishes afterwards.
        js(web(page), "clogin", "t 1", "u1");
        assertEquals("t+1", js(web(page), "getToken"));
        assertTrue(server.device("t 1").startsWith("dev4 "));
        assertTrue(page.isFinishing());
    }

    @Test
    public void shopOpenersOnPageScreen() throws Exception {
        WebviewActivity page = page("action", "Tixian");
        checkOpeners(page, web(page));
    }

    /**
     * Builds an 8×8 red PNG as a data URL. NO_WRAP keeps line breaks out of the Base64 text
     * embedded in the URL.
     */
    static String dataUrl() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Where saved pictures are expected: the config.Pic_Dir folder under external storage.
     */
    private static File picture(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), config.Pic_Dir), name);
    }

    @Test
    public void savePicWritesPngAndAnnouncesIt() throws Exception {
        WebviewActivity page = page("action", "Tixian");
        // savePic decodes the data URL into the named file, toasts success and broadcasts a
        // media-scanner request for that file.
        js(web(page), "savePic", dataUrl(), "p1.png");
        idle(0);
        File saved = picture("p1.png");
        assertTrue(saved.length() > 0);
        assertEquals("保存成功", toast());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // savePIC, the other bridge spelling, writes the file the same way.
        js(web(page), "savePIC", dataUrl(), "p2.png");
        assertTrue(picture("p2.png").length() > 0);
        // A name starting with ../ must not produce p3.png in the storage root, one level above
        // the picture folder.
        js(web(page), "savePIC", dataUrl(), "../p3.png");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "p3.png").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wxFriendAndGroupShareToWeChat() throws Exception {
        installWeChat();
        prefs().saveData("IsAgreePrivate", "yes");
        WebviewActivity page = page("action", "webUrlBlank", "url", config.server + "/poster", "title", "海报");
        js(web(page), "wxFriend", dataUrl(), "f.png");
        Intent sent = next(page);
        assertTrue(picture("f.png").length() > 0);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // wxFriend saves the image, then sends it to WeChat with scene 0. wxGroup below uses scene
        // 1.
        assertEquals(0, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        page = page("action", "Tixian");
        js(web(page), "wxGroup", dataUrl(), "g.png");
        assertEquals(1, next(page).getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void fileChooserHandsPickedImageToPage() {
        WebviewActivity page = page("action", "webUrlBlank", "url", config.privateUrl, "title", "Pirvate_title");
        // A one-element array, so the callback lambda can hand the picked URIs back out.
        Uri[][] picked = new Uri[1][];
        shadowOf(web(page)).getWebChromeClient().onShowFileChooser(web(page), value -> picked[0] = value, null);
        Intent chooser = next(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        // An OK result carrying one image URI reaches the page's callback as a one-element array.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, picked[0]);
    }

    @Test
    public void resumeWithCopiedLinkGoesToMain() {
        prefs().saveData("IsAgreePrivate", "yes");
        // A clip holding an intent instead of text is ignored, so the page starts nothing.
        clipboard().setPrimaryClip(ClipData.newIntent("Label", new Intent("x")));
        assertNull(next(page("action", "Tixian")));
        clipboard().setPrimaryClip(ClipData.newPlainText("Label", "看 https://x.example/1"));
        WebviewActivity page = page("action", "Tixian");
        Intent next = next(page);
        // Whitespace is removed to build the keyword, the clipboard is emptied rather than
        // overwritten, and the page finishes.
        assertEquals("看https://x.example/1", next.getStringExtra("SearchKeyWord"));
        assertEquals("", clip());
        assertTrue(page.isFinishing());
    }

    @Test
    public void resumeReloadsDetailAfterLoginAndFeedback() {
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("action", "GoodDetail").putExtra("num_iid", "9");
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, detail).setup();
        // A second detail page with id 7 is built before the first resumes. The first still
        // reloads with its own id 9, so num_iid is kept per activity.
        page("action", "GoodDetail", "num_iid", "7");
        prefs().saveData("token", "tk");
        controller.pause().resume();
        // Resuming after a token appears reloads the detail URL with that token; this reload URL
        // ends at token, without lang or version.
        assertEquals(config.detailUrl + "&num_iid=9&token=tk", loaded(web(controller.get())));
        Intent feedback = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("action", "webUrlBlank").putExtra("url", config.server + "/fb").putExtra("title", "OpenFeedback");
        controller = Robolectric.buildActivity(WebviewActivity.class, feedback).setup();
        String url = loaded(web(controller.get()));
        // The feedback page is blanked before the resume, so the resume is what restores its
        // original URL.
        web(controller.get()).loadUrl("about:blank");
        controller.pause().resume();
        assertEquals(url, loaded(web(controller.get())));
    }
}

/*
 * Checks MainActivity's bottom bar of four tabs and the web page each tab fragment loads. It also
 * checks how the activity reacts to shared text, a search-word extra, copied clipboard text, the
 * back key and a cached notice count. The static helpers build the activity, read tab labels, tap
 * a tab and find its fragment, and TabPagesTest imports them. Tab positions 0 to 3 map to the
 * index, mall, shopping and home fragments.
 */
package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.velvofen.common.config;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppHost {

    /**
     * Collects tab titles in bar order by reading every title view under the bar, so list index
     * equals tab position.
     */
    static List<String> labels(MainActivity main) {
        List<String> out = new ArrayList<>();
        for (View label : views(bar(main), R.id.fixed_bottom_navigation_title)) {
            out.add(((TextView) label).getText().toString());
        }
        return out;
    }

    static BottomNavigationBar bar(MainActivity main) {
        return main.findViewById(R.id.bottom_navigation_bar_container);
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a tab and returns the fragment of that class that the screen shows. */
    static Fragment tab(MainActivity main, int position, Class<?> type) {
        ((View) views(bar(main), R.id.fixed_bottom_navigation_container).get(position).getParent()).performClick();
        // idle(0) is called before the search so that work posted by the click, such as the
        // fragment switch, has run. The first attached fragment of the wanted class wins.
        idle(0);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    static WebView webOf(Fragment fragment) {
        return fragment.getView().findViewById(R.id.webview);
    }

    @Test
    public void opensFourTabsWithIndexPage() {
        MainActivity activity = main();
        assertEquals("[首页, 商城, 好货, 我的]", labels(activity).toString());
        WebView web = activity.findViewById(R.id.webview);
        // With no token, search word or language stored, each key still appears with an empty
        // value (token=, SearchKeyWord=, lang=), and version=1.0 sits between them. Only this
        // prefix is compared.
        assertTrue(loaded(web).startsWith(config.indexUrl + "&token=&version=1.0&SearchKeyWord=&lang="));
    }

    @Test
    public void traditionalLabelsForZhHk() {
        prefs().saveData("lang", "zh_hk");
        assertEquals("[首頁, 商城, 好貨, 我的]", labels(main()).toString());
    }

    @Test
    public void eachTabLoadsItsPage() {
        prefs().saveData("token", "tk");
        prefs().saveData("lang", "zh_cn");
        MainActivity main = main();
        // The query every tab page appends, in this order. token and lang come from the
        // preferences saved above, and version and VersionCode are fixed.
        String query = "&token=tk&version=1.0&lang=zh_cn&VersionCode=1";
        assertEquals(config.mallUrl + query, loaded(webOf(tab(main, 1, MallFragment.class))));
        assertTrue(tab(main, 1, MallFragment.class).isVisible());
        // The index fragment is still among the attached fragments but not visible, so switching
        // tabs hides fragments instead of removing them.
        assertFalse(tab(main, 1, IndexFragment.class).isVisible());
        assertEquals(config.shoppingUrl + query, loaded(webOf(tab(main, 2, ShoppingFragment.class))));
        assertEquals(config.hometUrl + query, loaded(webOf(tab(main, 3, HomeFragment.class))));
    }

    @Test
    public void reselectReloadsOnlyAfterGuard() throws InterruptedException {
        MainActivity main = main();
        Fragment first = tab(main, 1, MallFragment.class);
        // Reselecting the current tab replaces its fragment, but a reselect straight after keeps
        // the same instance. Only after the 1.5 s sleep does a reselect reload again, so the guard
        // window is shorter than that sleep.
        Fragment reloaded = tab(main, 1, MallFragment.class);
        assertNotSame(first, reloaded);
        assertSame(reloaded, tab(main, 1, MallFragment.class));
        Thread.sleep(1500);
        assertNotSame(reloaded, tab(main, 1, MallFragment.class));
    }

    @Test
    public void backKeyMovesTaskBack() {
        MainActivity main = main();
        // The back key is reported as handled and the activity is not finishing afterwards.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
    }

    @Test
    public void sharedTextAndExtraReachIndexUrl() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "好物 推荐");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        // Shared text is form-encoded into SearchKeyWord: each Chinese character becomes its UTF-8
        // bytes in percent form, and the space becomes +.
        assertTrue(loaded((WebView) main.findViewById(R.id.webview)).contains("&SearchKeyWord=%E5%A5%BD%E7%89%A9+%E6%8E%A8%E8%8D%90&"));
        Intent extra = new Intent().putExtra("SearchKeyWord", "a&b");
        main = Robolectric.buildActivity(MainActivity.class, extra).setup().get();
        // The & inside the extra is encoded as %26, so it cannot split the query;
        // SearchKeyWord=a%26b& stays one parameter.
        assertTrue(loaded((WebView) main.findViewById(R.id.webview)).contains("&SearchKeyWord=a%26b&"));
    }

    /** Copies text, opens the main screen and returns the keyword it reopened with, or null. */
    private static String afterCopy(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("Label", text));
        MainActivity main = main();
        // Half a second of idling gives the clipboard check time to start a follow-up
        // MainActivity. A null result means the copied text was not taken as a keyword.
        idle(500);
        Intent next = next(main);
        return next == null ? null : next.getStringExtra("SearchKeyWord");
    }

    @Test
    public void copiedLinkReopensMainWithKeyword() {
        assertEquals("好券https://s.example/x", afterCopy("好券 https://s.example/x"));
        assertEquals("fxy", clip());
    }

    @Test
    public void clipboardCodeRules() {
        // A code is accepted only as ￥ + 11 characters + ￥. A missing leading ￥, 12 characters
        // between the marks, or empty text all start nothing.
        assertEquals("￥Ab3dE5gH9kL￥", afterCopy("￥Ab3dE5gH9kL￥"));
        assertNull(afterCopy("Ab3dE5gH9kL￥"));
        assertNull(afterCopy("￥Ab3dE5gH9kLm￥"));
        assertNull(afterCopy(""));
        // Text equal to the value stored under copyTxt is ignored, even though it is a link.
        prefs().saveData("copyTxt", "https://own.example/1");
        assertNull(afterCopy("https://own.example/1"));
    }

    @Test
    public void resumeShowsCachedNoticeCount() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Startup work is allowed to run before the count is cached, so the badge read after
        // resume reflects the resume path and not creation.
        idle(1000);
        prefs().saveData("notice_num", "4");
        controller.pause().resume();
        idle(300);
        // Index 3 is the fourth tab, the one whose badge shows the notice count.
        TextView badge = (TextView) views(bar(controller.get()), R.id.fixed_bottom_navigation_badge).get(3);
        assertEquals("4", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }
}

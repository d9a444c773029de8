package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import cn.velvofen.common.config;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WebviewActivityTest extends AppHost {

    private static final String VERSION = "&version=1.0";

    @Test
    public void gotoDetailPageOpensDetail() throws Exception {
        prefs().saveData("token", "t9");
        WebviewActivity from = page("action", "Tixian");
        js(web(from), "gotoDetailPage", "6012345", "tb");
        WebviewActivity detail = open(next(from));
        assertEquals(config.detailUrl + "&num_iid=6012345&token=t9&lang=" + VERSION, loaded(web(detail)));
        assertEquals("6012345", WebviewActivity.num_iid);
        assertEquals("tb", WebviewActivity.source);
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
        assertTrue(loaded(web(open(next(main)))).startsWith(config.detailUrl + "&num_iid=778899&"));
    }

    @Test
    public void gotoSearchResultEncodesWord() throws Exception {
        WebviewActivity from = page("action", "Tixian");
        js(web(from), "gotoSearchResult", "连衣裙 夏");
        assertEquals(config.searchResultUrl + "&word=%E8%BF%9E%E8%A1%A3%E8%A3%99+%E5%A4%8F&token=&lang=" + VERSION,
                loaded(web(open(next(from)))));
    }

    @Test
    public void settingGotoSearchOpensSearch() throws Exception {
        TestActivity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        SettingFragment setting = new SettingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, setting).commitNow();
        js(setting.getView().findViewById(R.id.webview), "gotoSearch");
        assertEquals(config.searchUrl + "&token=&lang=" + VERSION, loaded(web(open(next(host)))));
    }

    @Test
    public void openAndCloseLoading() throws Exception {
        WebviewActivity activity = page("action", "Tixian");
        js(web(activity), "openLoading");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        js(web(activity), "closeLoading");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

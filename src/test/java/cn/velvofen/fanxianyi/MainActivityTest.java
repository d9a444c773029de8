package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.velvofen.common.config;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppHost {

    static List<String> labels(View bar) {
        List<String> out = new ArrayList<>();
        for (View label : views(bar, R.id.fixed_bottom_navigation_title)) {
            out.add(((TextView) label).getText().toString());
        }
        return out;
    }

    @Test
    public void opensFourTabsWithIndexPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationBar bar = activity.findViewById(R.id.bottom_navigation_bar_container);
        assertEquals("[首页, 商城, 好货, 我的]", labels(bar).toString());
        WebView web = activity.findViewById(R.id.webview);
        assertTrue(loaded(web).startsWith(config.indexUrl + "&token=&version=1.0&SearchKeyWord=&lang="));
    }
}

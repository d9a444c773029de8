package cn.velvofen.fanxianyi;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: launches LoadingActivity, the launcher, in Robolectric against the stand-in
 * server, agrees on the privacy page when it opens, and prints where each launch went.
 */
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        Intent next = launch(null);
        if ("Pirvate_title".equals(next.getStringExtra("title"))) {
            WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
            js((WebView) page.findViewById(R.id.web_view), "go_into_APP");
            launch(next(page));
        }
    }

    private static Intent launch(Intent intent) throws InterruptedException {
        // The splash that opened the privacy page ended in onCreate, so the app's first resume is still to come.
        LoadingActivity.first_init_flag = "yes";
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        idle(2000);
        Intent next = launched(splash);
        System.out.println("launch went to " + (next == null ? "nowhere" : next.getComponent().getShortClassName()
                + (next.getExtras() == null ? "" : " " + next.getExtras())));
        return next;
    }
}

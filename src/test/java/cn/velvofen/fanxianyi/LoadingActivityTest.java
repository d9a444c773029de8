package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.velvofen.common.config;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadingActivityTest extends AppHost {

    @Test
    public void withoutAgreementOpensPrivacyPage() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = next(activity);
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(config.privateUrl, next.getStringExtra("url"));
        assertEquals("Pirvate_title", next.getStringExtra("title"));
        assertTrue(activity.isFinishing());
    }

    /** Starts the splash as a user who agreed and saw the landing page, and waits out its 2 s. */
    private static LoadingActivity splash() {
        prefs().saveData("IsAgreePrivate", "yes");
        prefs().saveData("isFirstLogin", "yes");
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        idle(2000);
        return activity;
    }

    @Test
    public void newerServerVersionOpensUpdatePage() throws Exception {
        serve(2, "no");
        Intent next = next(splash());
        assertEquals(config.update_app, next.getStringExtra("url"));
    }

    @Test
    public void bootPageWhenServerSaysSo() throws Exception {
        serve(1, "yes");
        Intent next = next(splash());
        assertEquals(config.loading_page + "&action=loading_kaiji", next.getStringExtra("url"));
    }

    @Test
    public void otherwiseMainActivityAndLangStored() {
        Intent next = next(splash());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zh_cn", prefs().getData("lang"));
    }

    @Test
    public void serverDownShowsToastAndStays() {
        stopServer();
        LoadingActivity activity = splash();
        assertEquals("检测到网络不可用", toast());
        assertNull(next(activity));
        assertFalse(activity.isFinishing());
    }
}

package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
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
}

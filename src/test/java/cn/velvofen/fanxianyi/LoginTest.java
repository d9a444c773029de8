/*
 * Drives the two login screens under Robolectric and checks the URL each one loads from the stored
 * language and the intent extras. It also checks the bridge calls that move between the screens or
 * hand off to WeChat, and that a saved token closes the account screen on resume. Every test
 * builds real activities through Robolectric and reads results back through helpers inherited from
 * AppHost, so any preference a test relies on is written before the activity is built.
 */
package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import cn.velvofen.common.config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppHost {

    @Test
    public void loginPagesLoadTheirUrls() {
        // The language is saved before any activity is built, because every URL asserted below
        // ends in lang=zh_cn taken from this preference.
        prefs().saveData("lang", "zh_cn");
        assertEquals(config.loginUrl + "&lang=zh_cn",
                loaded(web(Robolectric.buildActivity(LoginActivity.class).setup().get())));
        // With both source and openid extras, the two values are inserted ahead of lang, in that
        // order: loginUrl + &source=weixin&openid=o1&lang=zh_cn.
        Intent weixin = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("source", "weixin").putExtra("openid", "o1");
        assertEquals(config.loginUrl + "&source=weixin&openid=o1&lang=zh_cn",
                loaded(web(Robolectric.buildActivity(LoginActivity.class, weixin).setup().get())));
        assertEquals(config.loginAccountUrl + "&lang=zh_cn&version=1.0",
                loaded(web(Robolectric.buildActivity(LoginAccountActivity.class).setup().get())));
        // An openid without a source adds nothing. The login screen, and below the account screen,
        // load exactly the URL they load with no extras.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("openid", "o2");
        assertEquals(config.loginUrl + "&lang=zh_cn", loaded(web(Robolectric.buildActivity(LoginActivity.class, other).setup().get())));
        // setClass repoints the same intent, extras included, at the account screen.
        other.setClass(RuntimeEnvironment.getApplication(), LoginAccountActivity.class);
        Activity account = Robolectric.buildActivity(LoginAccountActivity.class, other).setup().get();
        assertEquals(config.loginAccountUrl + "&lang=zh_cn&version=1.0", loaded(web(account)));
        checkLinksStayOnAppHost(web(account));
    }

    @Test
    public void storedTokenClosesOnResume() {
        // No token is stored yet, so the new screen stays open. The token saved afterwards takes
        // effect only through the pause and resume that follow.
        ActivityController<LoginAccountActivity> controller = Robolectric.buildActivity(LoginAccountActivity.class).setup();
        assertFalse(controller.get().isFinishing());
        prefs().saveData("token", "t");
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void switchesBetweenLoginPages() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // gotoLoginAccount both starts the account screen and finishes the login screen; gotoLogin
        // below does the mirror image.
        js(web(login), "gotoLoginAccount");
        assertEquals(LoginAccountActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        Activity account = Robolectric.buildActivity(LoginAccountActivity.class).setup().get();
        js(web(account), "webUrlBlank", config.server + "/rules", "规则");
        assertEquals(config.server + "/rules", next(account).getStringExtra("url"));
        js(web(account), "gotoLogin");
        assertEquals(LoginActivity.class.getName(), next(account).getComponent().getClassName());
        assertTrue(account.isFinishing());
    }

    @Test
    public void wxLoginSendsAuthRequest() throws Exception {
        // WeChat is made to look installed first, so the auth request sent by gotoWxLogin has a
        // package to go to.
        installWeChat();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        js(web(login), "gotoWxLogin");
        Intent sent = next(login);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("wechat_sdk_demo_test", sent.getStringExtra("_wxapi_sendauth_req_state"));
        js(web(login), "closeLogin");
        assertTrue(login.isFinishing());
    }
}

/*
 * Runs the app's server calls against a local server provided by AppHost, and checks what ends up
 * in preferences, on the badge and in the server's device record. Most tests store a token or
 * device id, build a screen, then wait with await (10 s limit) or idle for the background work.
 * server.device(token) reads back what the app registered. Two tests take the server down with
 * stopServer, and one puts a socket on PORT that never answers, to check the failure paths.
 */
package cn.velvofen.fanxianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.velvofen.fanxianyi.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs that call the app's server: device binding, the notice badge, login and WeChat login. */
public class ServerJobsTest extends AppHost {

    @Test
    public void applicationStoresDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // The application already ran onCreate before ANDROID_ID was set, so it is run again by
        // hand. Only this second run can read a1b2.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("a1b2", prefs().getData("deviceIMEI"));
    }

    @Test
    public void mainActivityBindsDevice() throws Exception {
        prefs().saveData("token", "t1");
        prefs().saveData("deviceIMEI", "dev1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Binding completes in the background, so the test waits until isBandDevice is set at all
        // before checking its value.
        await(() -> !prefs().getData("isBandDevice").isEmpty(), 10000);
        assertEquals("yes", prefs().getData("isBandDevice"));
        // The server keeps the device string under the raw token: the stored device id dev1, then
        // Pixel 7 Pro and a space, then more text.
        assertTrue(server.device("t1").startsWith("dev1 Pixel 7 Pro "));
    }

    /**
     * Builds the main screen with the given token and returns the fourth tab's badge once a notice
     * count is cached. It allows three seconds of idle time, waits for notice_num to be non-empty,
     * then runs idle(0) so a posted badge update reaches the view.
     */
    private static TextView badge(String token) throws InterruptedException {
        prefs().saveData("token", token);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        await(() -> !prefs().getData("notice_num").isEmpty(), 10000);
        idle(0);
        List<View> badges = views(activity.findViewById(R.id.bottom_navigation_bar_container), R.id.fixed_bottom_navigation_badge);
        return (TextView) badges.get(3);
    }

    @Test
    public void badgeShowsServerNoticeCount() throws Exception {
        // For demo-token the server reports 2 notices. The count is both shown on the badge and
        // cached in notice_num.
        TextView badge = badge("demo-token");
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertEquals("2", prefs().getData("notice_num"));
    }

    @Test
    public void badgeHiddenAtZero() throws Exception {
        // A zero count from the server leaves the badge hidden.
        assertTrue(badge("nobody").getVisibility() != View.VISIBLE);
    }

    @Test
    public void badgeHiddenWhenServerDown() throws Exception {
        stopServer();
        assertTrue(badge("demo-token").getVisibility() != View.VISIBLE);
        // A failed fetch still caches "0" rather than leaving notice_num empty, and that is also
        // what lets badge() stop waiting.
        assertEquals("0", prefs().getData("notice_num"));
    }

    @Test
    public void slowServerHoldsNeitherBindingNorBadge() throws Exception {
        stopServer();
        // A socket bound on the server port that never accepts makes requests hang.
        // try-with-resources frees the port when the block ends.
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress("localhost", PORT));
            prefs().saveData("token", "t1");
            prefs().saveData("deviceIMEI", "dev1");
            long start = System.currentTimeMillis();
            Robolectric.buildActivity(MainActivity.class).setup();
            idle(3000);
            // Setup plus idle(3000) must finish within one second of wall-clock time, so neither
            // device binding nor the badge fetch can be waiting on the silent socket on this
            // thread.
            assertTrue(System.currentTimeMillis() - start < 1000);
        }
    }

    @Test
    public void cloginStoresEncodedTokenAndBinds() throws Exception {
        prefs().saveData("deviceIMEI", "dev2");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The token is stored URL-encoded (tok/1 becomes tok%2F1), while the server binds the
        // device under the raw tok/1. The mobile number is stored as given.
        js((WebView) activity.findViewById(R.id.web_view), "clogin", "tok/1", "13800000000");
        assertEquals("tok%2F1", prefs().getData("token"));
        assertEquals("13800000000", prefs().getData("mobile"));
        assertTrue(server.device("tok/1").startsWith("dev2 "));
        assertTrue(activity.isFinishing());
    }

    /** The intent WeChat sends back after an auth request, built by the WeChat SDK's own sender. */
    private static WXEntryActivity wechatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Alongside the response fields, the bundle carries a token entry that the SDK's message
        // format includes.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // The SDK sender starts an activity instead of returning an intent. The intent is
        // therefore pulled back from the application's started-activity queue and used to build
        // WXEntryActivity, as if WeChat had answered.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void wechatCodeLogsIn() {
        prefs().saveData("deviceIMEI", "dev3");
        WXEntryActivity activity = wechatAnswers(BaseResp.ErrCode.ERR_OK, "C0DE");
        // The local server turns code C0DE into token wx-C0DE. The same flow also binds the
        // device, so isBandDevice becomes yes.
        assertEquals("wx-C0DE", prefs().getData("token"));
        assertEquals("yes", prefs().getData("isBandDevice"));
        assertNotNull(server.device("wx-C0DE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wechatFailShowsServerMsg() {
        // An empty code still arrives as ERR_OK, so the failure comes from the server's reply: its
        // message is toasted and no token is stored.
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "");
        assertEquals("微信授权失败", toast());
        assertEquals("", prefs().getData("token"));
    }

    @Test
    public void wechatCancelShowsToast() {
        // A cancelled authorization toasts a message and finishes the entry activity without
        // calling the server.
        assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        assertEquals("您已取消授权", toast());
    }
}

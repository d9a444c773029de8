/*
 * Hosts the main login web page, with the same loading dialog, error view and "js" bridge as the
 * account-login screen. The page URL is config.loginUrl plus the stored language, and the WeChat
 * openid when the screen is opened with source "weixin". Scripts can start WeChat authorisation,
 * close the screen, switch to LoginAccountActivity, or complete login through clogin. clogin
 * stores the encoded token, registers the device with the server and finishes. onResume closes the
 * screen as soon as any token is stored.
 */
package cn.velvofen.fanxianyi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvofen.common.HttpUnit;
import cn.velvofen.common.KyLoadingBuilder;
import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.config;
import cn.velvofen.common.function;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private WebSettings webSettings;
    private WebView webview;

    private boolean isLogin;

    /**
     * Static, so each new LoginActivity overwrites it with its own action bar.
     */
    public static ActionBar actionBar;

    private View index_frag;
    private String floginUrl;

    public ImageView goback;
    public TextView text;

    private String source ;

    private KyLoadingBuilder builder;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        Sharedpreferences sharedpreferences = new Sharedpreferences(LoginActivity.this);
        String lang = sharedpreferences.getData("lang");

        String loadings;
        // Exact match on "zh_hk" picks the traditional-script label. Everything else gets
        // simplified.
        if (lang.equals("zh_hk")){
            loadings = "加載中";
        } else {
            loadings = "加载中";
        }
        builder = new KyLoadingBuilder(this);
        builder.setIcon(R.drawable.loading_mores);
        builder.setOutsideTouchable(false);
        builder.setText(loadings);
        builder.setPaddingTop(50);
        builder.setPaddingRight(100);
        builder.setPaddingLeft(100);
        builder.setPaddingBottom(50);
        builder.setOutsideTouchable(true);





        actionBar = this.getActionBar();
        //添加自定义的布局：
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        goback=findViewById(R.id.goback);
        text=findViewById(R.id.bartitle);

        // Configured and then hidden, so the web page fills the screen.
        actionBar.hide();

        //是否是微信方便登录link
                Bundle bundle = this.getIntent().getExtras();
                source = "";
                // Source "weixin" appends the openid to loginUrl. Otherwise the plain loginUrl
                // is used.
                if(bundle != null) {
                    source = bundle.getString("source", "");
                    if (source.equals("weixin") ){
                        String openid = bundle.getString("openid");
                        floginUrl = config.loginUrl;
                        // The openid is appended with '&', so config.loginUrl must already hold a
                        // query. A missing extra becomes the text "null".
                        floginUrl = floginUrl + "&source=weixin&openid=" + openid ;
                    } else {
                        floginUrl = config.loginUrl;
                    }

                } else {
                    floginUrl = config.loginUrl;
                }

                // Unlike the account-login screen, no app version is added here. For example, lang
                // zh_hk makes the URL end in "&lang=zh_hk".
                floginUrl = floginUrl + "&lang=" + lang;


        //创建保存页面 适配各种屏幕宽度的webview
        setContentView(R.layout.activity_login);

        webview = findViewById(R.id.web_view);

        webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webview.loadUrl(floginUrl);

        webview.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The value returned by function.openOutside decides each navigation: true keeps
                // the WebView from loading the url.
                return function.openOutside(LoginActivity.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                builder.show();
                System.out.println("开始加载~~");
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                System.out.println("结束加载~~");
                new Handler().postDelayed(new Runnable() {

                    /**
                     * 延迟关闭加载提示
                     */
                    public void run() {
                        builder.dismiss();
                    }
                }, 300);

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored. Only a main-frame error hides the WebView and
                // shows errorTap.
                if ( request.isForMainFrame() ){

                    System.out.println("加载出错了！");
                    webview.setVisibility(View.GONE);
                    findViewById(R.id.errorTap).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // On API 23 and up, the newer overload's super call already forwards main-frame
                // errors here, so returning avoids handling them twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    return;
                }

                System.out.println("加载出错了！");
                webview.setVisibility(View.GONE);
                findViewById(R.id.errorTap).setVisibility(View.VISIBLE);

            }
        });

        // Methods below run on a WebView background thread when the page calls js.name(...), not
        // on the main thread.
        webview.addJavascriptInterface(new PayJavaScriptInterface(), "js");

    }


    @Override
    protected void onResume() {


        Sharedpreferences sharedpreferences = new Sharedpreferences(LoginActivity.this);
        // Any stored token closes this screen, including one saved by clogin in either login
        // screen.
        if (sharedpreferences.getData("token").equals("")){
            isLogin = false;
        } else{

            isLogin = true;
            finish();
        }

        super.onResume();
    }

    private class PayJavaScriptInterface {
        // 微信授权登陆
        @JavascriptInterface
        public void gotoWxLogin(){
            // Replaces the shared config.wx_api object on each call, registers the app, and sends
            // the authorisation request. The response is delivered asynchronously, not returned
            // here.
            config.wx_api = WXAPIFactory.createWXAPI(LoginActivity.this, config.APP_ID, true);
            config.wx_api.registerApp(config.APP_ID);

            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            config.wx_api.sendReq(req);
            System.out.println("拉起微信");
        }

        @JavascriptInterface
        public void closeLogin() {
            finish();

        }

        @JavascriptInterface
        public void gotoLoginAccount(){
            // Swaps to the account-login screen and finishes this one, so only one login screen is
            // open.
            Intent intent = new Intent(LoginActivity.this, LoginAccountActivity.class);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void clogin(String token, String username) {




            Sharedpreferences sharedpreferences = new Sharedpreferences(LoginActivity.this);
            String mToken = "";
            try{
                // Stores the token URL-encoded, for example "a b" becomes "a+b", so it can go
                // straight into query strings. On any exception, the raw token is kept.
                String str = new String(token.getBytes(), "UTF-8");

                mToken = URLEncoder.encode(str,"UTF-8");
            }catch (Exception e){
                mToken = token;
            }

            sharedpreferences.saveData("token", mToken);
            sharedpreferences.saveData("mobile", username);
            // 发起登记设备告诉后台
            String bindDeviceUrl = "";

            String model= android.os.Build.MODEL;
            String brand = android.os.Build.BRAND;
            String mdevice_id = sharedpreferences.getData("deviceIMEI");
            // Only model and brand are percent-encoded here. The token is already encoded and the
            // device id is used as stored.
            bindDeviceUrl = config.app_api+"?action=bind_device&token="+mToken+"&deviceToken="+mdevice_id+"&platform=2&model="+Uri.encode(model)+"&brand="+Uri.encode(brand);

            String info = HttpUnit.HttpGet(bindDeviceUrl);

            System.out.println(info);

            try {
                JSONObject userInfo = new JSONObject(info);
                // The flag is written only for a JSON reply with status success. Parse failures
                // are printed and skipped.
                if (userInfo.getString("status").equals("success") ) {
                    sharedpreferences.saveData("isBandDevice", "yes");
                    System.out.println("isBandDevice:yes");
                }
            } catch (JSONException e) {
                System.out.println("error");
                e.printStackTrace();
            }



            // Finishes even if the device bind failed, because the token was saved before the
            // request.
            finish();
        }

    }


}

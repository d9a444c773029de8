/*
 * Shows a remote settings page in a WebView and gives it native hooks for search, login, logout,
 * in-app web pages and a WXAPI auth request. onCreateView builds the page URL from the stored
 * token, language and version name, and loads it. It installs a WebViewClient that switches
 * between the WebView and a no-network view and shows a loading dialog for the first load only.
 * After that first load finishes, onResume rebuilds the URL from the stored values and reloads, so
 * a login or logout done in another screen shows up on return. The page calls native code through
 * the object registered as "js".
 */
package cn.velvofen.fanxianyi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import cn.velvofen.common.KyLoadingBuilder;
import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.Version;
import cn.velvofen.common.config;
import cn.velvofen.common.function;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class SettingFragment extends Fragment {

    private View setting_frag;
    private WebView webview;
    private WebSettings webSettings;
    private KyLoadingBuilder builder;
    /**
     * Stays true until the first onPageFinished; onResume checks it to skip reloading while the
     * initial load is still pending.
     */
    private Boolean isFirstTime = true;
    private Boolean isLoadError =false;
    /**
     * Assigned only in onResume; onCreateView reads the token into its own local variable.
     */
    private String token = "";
    /**
     * Current page URL, rebuilt in onResume and reused by the retry tap and by reflush.
     */
    private String settingUrl = "";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
//        获取fragment_setting 布局
        setting_frag = inflater.inflate(R.layout.fragment_setting, container, false) ;

        //获取存储的数据
        Sharedpreferences sharedpreferences = new Sharedpreferences(getActivity().getApplicationContext());
        String token = sharedpreferences.getData("token");
        String lang = sharedpreferences.getData("lang");
        String str = "";
        if (lang.equals("zh_hk")){
            str = "加載中";
        }else{
            str = "加载中";
        }


        builder = new KyLoadingBuilder(getActivity());
        builder.setIcon(R.drawable.loading_mores);
        builder.setOutsideTouchable(false);
        builder.setText(str);
        builder.setPaddingTop(50);
        builder.setPaddingRight(100);
        builder.setPaddingLeft(100);
        builder.setPaddingBottom(50);



        webview= setting_frag.findViewById(R.id.webview);
        webSettings = webview.getSettings();
        //如果访问的页面中有Javascript，则WebView必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);  //设置支持javascript脚本
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //版本号
        String versionName = Version.getVersionName(getActivity().getApplicationContext());

        //加载网络连接webview
        settingUrl = config.settingUrl + "&token="+token+"&version="+versionName+"&lang="+lang;
        webview.loadUrl(settingUrl);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return function.openOutside(getActivity(), url);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures switch to the no-network view.
                if (request.isForMainFrame()) {
                    System.out.println("加载出错了！");
                    isLoadError=true;
                    setting_frag.findViewById(R.id.noneworksTap).setVisibility(View.VISIBLE);
                    setting_frag.findViewById(R.id.webview).setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared at each start so a retried load can show the WebView again in
                // onPageFinished.
                isLoadError=false;
                if(isFirstTime) {
                    builder.show();
                }


                System.out.println("开始加载~~");

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if(isFirstTime) {
                    builder.dismiss();
                }

                // Cleared here so later loads, including the reloads from onResume, skip the
                // dialog.
                isFirstTime=false;

                if(!isLoadError) {
                    webview.setVisibility(View.VISIBLE);
                    setting_frag.findViewById(R.id.noneworksTap).setVisibility(View.GONE);
                }
                System.out.println("结束加载~~");



                Handler handler = new Handler();

                // Hides colorBarTab 300 ms after every finished load.
                handler.postDelayed(new Runnable() {

                    public void run() {

                        setting_frag.findViewById(R.id.colorBarTab).setVisibility(View.GONE);

                    }

                }, 300);
            }

        });
        webview.addJavascriptInterface(new PayJavaScriptInterface(), "js");
        //没网络或者出错反馈
        webview.setVisibility(View.VISIBLE);
        setting_frag.findViewById(R.id.noneworksTap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("点击没网络图标");
                webview.loadUrl(settingUrl);

            }
        });
//        最后返回fragment_setting
        return setting_frag;
    }

    @Override
    public void onResume() {

        System.out.println("再次进入~~");
        // On the first resume after creation, the initial load has not finished yet, so no second
        // load starts. Later resumes, for example on return from LoginActivity, reload with the
        // token and lang stored at that moment.
        if(!isFirstTime){
            Sharedpreferences sharedpreferences = new Sharedpreferences(getActivity().getApplicationContext());
            token = sharedpreferences.getData("token");
            String lang = sharedpreferences.getData("lang");
            settingUrl = config.settingUrl + "&token="+token+"&version="+Version.getVersionName(getActivity().getApplicationContext())+"&lang="+lang;
            webview.loadUrl(settingUrl);
        }
        super.onResume();
    }


    private class PayJavaScriptInterface {

        @JavascriptInterface
        public void gotoSearch(){

            System.out.println("点击搜索框");
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);
            //用Bundle携带数据
            Bundle bundle = new Bundle();
            bundle.putString("action", "Search");
            intent.putExtras(bundle);

            getActivity().startActivity(intent);



        }

        @JavascriptInterface
        public void reflush(){
            System.out.println("点击没网络图标1");
            // Interface calls arrive on a WebView background thread, and WebView methods belong on
            // the UI thread, so the reload is posted there.
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    webview.loadUrl(settingUrl);
                }
            });
        }

        @JavascriptInterface
        public void gotoLogout(){
            System.out.println("点击退出");
            Sharedpreferences sharedpreferences = new Sharedpreferences(getActivity().getApplicationContext());
            // Stored as an empty string, which is what the next URL built in onResume carries as
            // the token.
            sharedpreferences.saveData("token","");
            Intent intent = new Intent(getActivity().getApplicationContext(), LoadingActivity.class);
            Bundle bundle =new Bundle();
            bundle.putString("action","Loginout");
            intent.putExtras(bundle);
            startActivity(intent);
            // Finishing the host activity removes it from the back stack after LoadingActivity
            // starts.
            getActivity().finish();
        }

        @JavascriptInterface
        public void webUrl(String url, String title) {
            System.out.println("" );
            Intent intent = new Intent(getActivity().getApplicationContext(),WebviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrl");
            bundle.putString("url", url);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @JavascriptInterface
        public void webUrlBlank(String url, String title) {
            System.out.println("" );
            Intent intent = new Intent(getActivity().getApplicationContext(),WebviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrlBlank");
            bundle.putString("url", url);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @JavascriptInterface
        public void gotoLogin () {
            System.out.println("点击登录");
            Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void gotoWxBind ()
        {
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            config.wx_api = WXAPIFactory.createWXAPI(getActivity().getApplicationContext(), config.APP_ID, true);

// 将应用的appId注册到微信
            config.wx_api.registerApp(config.APP_ID);
            // This method only sends the auth request with scope snsapi_userinfo; the response is
            // not handled in this class.
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            config.wx_api.sendReq(req);
            System.out.println("拉起微信");

        }
    }
}

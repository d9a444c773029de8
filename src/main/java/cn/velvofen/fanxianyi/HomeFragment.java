/*
 * Hosts a WebView that loads the home page from a URL built out of the stored token, language and
 * app version, and shows a loading dialog only during the first load. The WebViewClient swaps
 * between the page and a no-network view when the main frame fails, and tapping that view reloads
 * homeUrl. The page calls back into Java through an object registered as "js", which opens other
 * activities tagged with an "action" extra, reads the stored token, copies text or logs out.
 * onResume rebuilds the URL and reloads it once a token appears where none was stored before. The
 * fields token, homeUrl, isFirstTime and isLoadError are shared by the lifecycle methods, the
 * client callbacks and the bridge.
 */
package cn.velvofen.fanxianyi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

public class HomeFragment extends Fragment {

    private WebView webview;
    private View home_frag;
    private WebSettings webSettings;
    private KyLoadingBuilder builder;
    /**
     * Rebuilt in onCreateView and onResume; the retry tap and the reflush bridge method reload
     * from it, so they use the latest token.
     */
    private String homeUrl = "";
    private String  token = "";
    /**
     * Stays true until the first post-load delay runs, so only the first page load shows and
     * dismisses the loading dialog.
     */
    private Boolean isFirstTime = true;
    /**
     * Set by a main-frame error and cleared at each page start; onPageFinished reads it to decide
     * whether to reveal the WebView.
     */
    private Boolean isLoadError = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        home_frag = inflater.inflate(R.layout.fragment_home,container,false);

        webview = home_frag.findViewById(R.id.webview);

        Sharedpreferences sharedpreferences = new Sharedpreferences(getActivity().getApplicationContext());

        token = sharedpreferences.getData("token");

        final String lang = sharedpreferences.getData("lang");

        //加载动画
        String tips = "";

        // "zh_hk" selects traditional characters; any other value, empty included, gets
        // simplified.
        if(lang.equals("zh_hk")){
            tips = "加載中";
        }else {
            tips = "加载中";
        }

        builder = new KyLoadingBuilder(getActivity());
        builder.setIcon(R.drawable.loading_mores);
        builder.setOutsideTouchable(false);
        builder.setText(tips);
        builder.setPaddingTop(50);
        builder.setPaddingRight(100);
        builder.setPaddingLeft(100);
        builder.setPaddingBottom(50);


        webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setUseWideViewPort(true);

        //自适应屏幕
        webSettings.setLoadWithOverviewMode(true);

        String versionName = Version.getVersionName(getActivity().getApplicationContext());
        int versionCode = Version.getVersionCode(getActivity().getApplicationContext());

        // Parameters are appended with "&" and not encoded, e.g. token "abc", version "1.2", lang
        // "zh_cn", code 5 adds "&token=abc&version=1.2&lang=zh_cn&VersionCode=5" after
        // config.hometUrl.
        homeUrl = config.hometUrl+"&token="+token+"&version="+versionName+"&lang="+lang+"&VersionCode="+versionCode;

        //1、加载制定URL
        webview.loadUrl(homeUrl);

        // Only the base URL is printed, so the token in homeUrl does not reach the log.
        System.out.println("Requst url:"+config.hometUrl);

        //防止打开系统浏览器
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The result of function.openOutside decides navigation: true means the app
                // handled the URL and the WebView stays on the current page, false lets the
                // WebView load it.
                return function.openOutside(getActivity(), url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed main document switches to the no-network view; failed images or
                // scripts leave the page visible.
                if (request.isForMainFrame()) {
                    System.out.println("加载出错了！");
                    isLoadError = true;
                    home_frag.findViewById(R.id.noneworksTap).setVisibility(View.VISIBLE);
                    home_frag.findViewById(R.id.webview).setVisibility(View.GONE);
                }

            }

            //2、页面开始加载时执行方法
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared for each new load so an earlier failure does not keep the page hidden
                // after a successful retry.
                isLoadError = false;
                if(isFirstTime){
                    builder.show();
                }
                System.out.println("开始加载~~");
            }

            //3、当页面加载完成时
            @Override
            public void onPageFinished(WebView view, String url) {

                // onPageFinished also fires after an error, so this check keeps it from undoing
                // the no-network view.
                if(!isLoadError){
                    webview.setVisibility(View.VISIBLE);
                    home_frag.findViewById(R.id.noneworksTap).setVisibility(View.GONE);
                }

                System.out.println("结束加载~~");

                // Created inside a WebViewClient callback on the UI thread, so the delayed
                // Runnable runs there too and may change views.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 500ms 后隐藏背景并关闭加载动画
                        home_frag.findViewById(R.id.bg2).setVisibility(View.GONE);
                        // After this first run isFirstTime becomes false, so later loads neither
                        // show nor dismiss the dialog.
                        if(isFirstTime){
                            builder.dismiss();
                        }
                        isFirstTime = false;
                    }
                }, 500);
            }

        });

        // The page reaches these methods as window.js; only methods annotated with
        // @JavascriptInterface are callable from script.
        webview.addJavascriptInterface(new PayJavaScriptInterface(), "js");

        home_frag.findViewById(R.id.noneworksTap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("点击没网络图标");
                webview.loadUrl(homeUrl);
            }
        });


        return home_frag;

    }


    @Override
    public void onResume() {

        System.out.println("再次进入~~");

        Sharedpreferences sharedpreferences = new Sharedpreferences(getActivity().getApplicationContext());
        String newToken = sharedpreferences.getData("token");
        String lang = sharedpreferences.getData("lang");

        // Reloads only when no token was held and one is now stored, e.g. after logging in
        // elsewhere; a token that changes from one non-empty value to another does not trigger a
        // reload.
        if(token.equals("") && !newToken.equals("")){
            token = newToken;

            homeUrl = config.hometUrl+"&token="+token+"&version="+Version.getVersionName(getActivity().getApplicationContext())+"&lang="+lang+"&VersionCode="+Version.getVersionCode(getActivity().getApplicationContext());

            webview.loadUrl(homeUrl);
        }

        super.onResume();
    }


    /** 与js交互时用到的方法，在js里直接调用的  **/
    private class PayJavaScriptInterface {

        /**
         * Returns the strings "yes" or "no" rather than a boolean, because the page reads the
         * answer as text.
         */
        @JavascriptInterface
        public String is_agree_StoragePermissions(){
            if(function.is_agree_StoragePermissions(getActivity())){
                return "yes";
            }else {
                return "no";
            }
        }

        @JavascriptInterface
        public void reflush(){
            System.out.println("点击没网络图标！");
            // Bridge methods run on a WebView background thread, while loadUrl must run on the UI
            // thread, so the reload is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl(homeUrl);
                }
            });

        }

        @JavascriptInterface
        public String getToken() {
            // Reads storage on each call instead of the token field, so the page sees a token
            // saved after this fragment was created.
            Sharedpreferences sharedpreferences = new Sharedpreferences(getActivity().getApplicationContext());

            return  sharedpreferences.getData("token");
        }

        @JavascriptInterface
        public void postContent(String num_id) {

            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);

            Bundle bundle = new Bundle();
            // <---点击商品页
            bundle.putString("action", "GoodDetail");
            // The page's id is passed under the key "num_iid" together with action "GoodDetail"
            // for WebviewActivity to read.
            bundle.putString("num_iid", num_id);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);

        }

        @JavascriptInterface
        public void gotoOrderList(String tag) {
            System.out.println("点击订单列表");
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("action", "OrderList");
            bundle.putString("tag", tag);
            intent.putExtras(bundle);
            startActivity(intent);

        }

        @JavascriptInterface
        public void gotoTixian() {
            System.out.println("点击提现");
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("action", "Tixian");
            intent.putExtras(bundle);
            startActivity(intent);

        }

        @JavascriptInterface
        public void gotoLogout() {
            System.out.println("点击退出");

            Sharedpreferences sharedPreferences = new Sharedpreferences(getActivity().getApplicationContext());
            // The stored token is emptied before leaving, so later reads of "token" find a
            // logged-out state.
            sharedPreferences.saveData("token","");

            Intent intent = new Intent(getActivity().getApplicationContext(), LoadingActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("action", "Loginout");
            intent.putExtras(bundle);
            startActivity(intent);

            // Finishing the host activity keeps Back from returning to this logged-in page after
            // LoadingActivity starts.
            getActivity().finish();

        }

        @JavascriptInterface
        public void gotoLogin() {
            System.out.println("点击登录");
            Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
            startActivity(intent);

        }

        @JavascriptInterface
        public void webUrl(String url,String title) {
            System.out.println("");
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);
            Bundle bundle = new Bundle();
            // webUrl and webUrlBlank build the same extras and differ only in this action value,
            // which WebviewActivity reads.
            bundle.putString("action", "webUrl");
            bundle.putString("url", url);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @JavascriptInterface
        public void webUrlBlank(String url,String title) {
            System.out.println("");
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrlBlank");
            bundle.putString("url", url);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @JavascriptInterface
        public void copyTxt(String orderNo) {

            ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Besides going to the system clipboard, the same text is kept in preferences under
            // "copyTxt".
            ClipData mClipData = ClipData.newPlainText("Label", orderNo);
            cm.setPrimaryClip(mClipData);

            Sharedpreferences sharedPreferences = new Sharedpreferences(getActivity());

            sharedPreferences.saveData("copyTxt",orderNo);

        }

    }
}

/*
 * Hosts a WebView for a shopping page and exposes a JavaScript bridge under the name "js". Through
 * the bridge the page can open shopping apps, open URLs in the browser, open WebviewActivity in
 * one of two modes, read the stored token and start LoginActivity. The page URL is the configured
 * base plus the stored token, version name, language and version code. Load-state handling matches
 * the share page: main-frame errors swap in a retry view, and the loading dialog appears only for
 * the first load. Each app-launching bridge method first checks whether the target package is
 * installed; if it is not, it shows a toast and opens an app-store page instead.
 */
package cn.velvofen.fanxianyi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.velvofen.common.KyLoadingBuilder;
import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.Version;
import cn.velvofen.common.config;
import cn.velvofen.common.function;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.trade.biz.AlibcTradeCallback;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KelperTask;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

import java.util.HashMap;

public class ShoppingFragment extends Fragment {


    private WebView webview;
    private WebView mWebView;
    private WebSettings webSettings;
    private Boolean isLoadError = false;
    /**
     * Stays empty until onCreateView builds it; both the retry view and later reloads reuse this
     * value.
     */
    private String shoppingUrl = "";
    private View shopping_frag;
    private KyLoadingBuilder builder;
    private KyLoadingBuilder builder1;
    private Boolean isFirstTime = true;
    /**
     * Created inside tojd; the status callback of the opened page posts through it, so mKelperTask
     * changes on that handler's thread.
     */
    Handler mHandler;
    /**
     * Holds the task returned by the last openJDUrlPage call; the status callback resets it to
     * null.
     */
    KelperTask mKelperTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        shopping_frag = inflater.inflate(R.layout.fragment_shopping, container, false);
        webview = shopping_frag.findViewById(R.id.webview);

        Context context=getActivity().getApplicationContext();
        Sharedpreferences sharedpreferences= new Sharedpreferences(context);
        String token=sharedpreferences.getData("token");
        String lang=sharedpreferences.getData("lang");

        String loadingText="加载中";
        // Only the exact value zh_hk switches the dialog text to its traditional-character form;
        // every other language keeps the default text.
        if(lang.equals("zh_hk")){
            loadingText="加載中";
        }
        builder = new KyLoadingBuilder(getActivity());
        builder1 = new KyLoadingBuilder(getActivity());
        builder.setIcon(R.drawable.loading_mores);
        builder.setOutsideTouchable(false);
        builder.setText(loadingText);
        builder.setPaddingTop(50);
        builder.setPaddingRight(100);
        builder.setPaddingLeft(100);
        builder.setPaddingBottom(50);
        builder.setOutsideTouchable(true);
        webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setUseWideViewPort(true);   //让webview自适应手机的大小
        webSettings.setLoadWithOverviewMode(true);

        String version= Version.getVersionName(context);
        int VersionCode=Version.getVersionCode(context);
        // With token abc, version 1.2, lang zh_hk and code 12 the URL becomes
        // BASE&token=abc&version=1.2&lang=zh_hk&VersionCode=12. The values are appended unescaped,
        // and the base must already contain a query string.
        shoppingUrl=config.shoppingUrl+"&token="+token+"&version="+version+"&lang="+lang+"&VersionCode="+VersionCode;
        webview.loadUrl(shoppingUrl);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A true result from function.openOutside stops the WebView from loading the URL
                // itself; false lets it load in place.
                return function.openOutside(getActivity(), url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {    //网页加载出错回调
                super.onReceivedError(view, request, error);
                // Only a failed main document triggers the retry view; sub-resource failures leave
                // the page as it is.
                if (request.isForMainFrame()) {
                    System.out.println("加载出错了！");
                    isLoadError=true;
                    shopping_frag.findViewById(R.id.noneworksTap).setVisibility(View.VISIBLE);
                    shopping_frag.findViewById(R.id.webview).setVisibility(View.GONE);
                }

            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoadError=false;
                if(isFirstTime){
                    builder.show();
                }
                System.out.println("开始加载~~");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Because onPageStarted reset the flag, only an error from this same load leaves
                // the retry view in place.
                if(!isLoadError){
                    webview.setVisibility(View.VISIBLE);
                    shopping_frag.findViewById(R.id.noneworksTap).setVisibility(View.GONE);

                }
                System.out.println("结束加载~~");
                if(isFirstTime){
                    builder.dismiss();
                }
                // Hides the search bar 300 ms after every finished load, including retries.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shopping_frag.findViewById(R.id.SearchBarTab).setVisibility(View.GONE);
                    }
                },300);
                // Cleared last, after the dismiss check, so the dialog is dismissed on the first
                // finish whether that load succeeded or failed.
                isFirstTime=false;
            }
        });


        webview.addJavascriptInterface(new PayJavaScriptInterface(),"js");

        shopping_frag.findViewById(R.id.noneworksTap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("点击没网络图标");
                webview.loadUrl(shoppingUrl);
            }
        });

        return shopping_frag;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every method here runs on a WebView bridge thread when page script calls js.<name>(...).
     */
    private class PayJavaScriptInterface {
        @JavascriptInterface
        public void showBottomBar(){
            System.out.println("点击");
        }
        @JavascriptInterface
        public void closeLoading(){
                // Lets the page dismiss the first-load dialog itself instead of waiting for
                // onPageFinished.
                builder.dismiss();
        }


        @JavascriptInterface
        public void totaobao_v1(String goodsId,String data){
            // The package name is fixed here; the goodsId argument is not read.
            boolean install= function.isInstallApk(getActivity().getApplicationContext(),"com.taobao.taobao");
            if(!install){
                Toast.makeText(getActivity().getApplicationContext(), "您还没安装淘宝，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.taobao.taobao"));
                startActivity(intent);
            }else{
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(data);
                intent.setData(content_url);
                // When the app is installed, data is opened as a URI in that package's explicitly
                // named browser activity.
                intent.setClassName("com.taobao.taobao", "com.taobao.browser.BrowserActivity");
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void totaobao(String goodsId,String data){
            boolean install= function.isInstallApk(getActivity().getApplicationContext(),"com.taobao.taobao");
            if(!install){
                Toast.makeText(getActivity().getApplicationContext(), "您还没安装淘宝，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.taobao.taobao"));
                startActivity(intent);
            }else{
                // Opens data through the AlibcTrade SDK with empty taoke identifiers and an empty
                // extra-parameter map.
                AlibcShowParams params=new AlibcShowParams();

                AlibcTaokeParams taokeParams=new AlibcTaokeParams("", "", "");
                HashMap<String, String> exParams=new HashMap<>();

                params.setBackUrl("alisdk://");

                AlibcTrade.openByUrl(getActivity(), "", data, null,
                        new WebViewClient(), new WebChromeClient(), params, taokeParams, exParams, new AlibcTradeCallback() {
                            @Override
                            public void onFailure(int code, String msg) {
                                // Only failure code -1 shows the SDK's message to the user; other
                                // codes fail silently, and a successful trade does nothing.
                                if (code == -1){
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override
                            public void onTradeSuccess(AlibcTradeResult tradeResult) {}
                        });
            }
        }

        @JavascriptInterface
        public void tojd(String data){
            boolean install= function.isInstallApk(getActivity().getApplicationContext(),"com.jingdong.app.mall");
            if(!install){
                Toast.makeText(getActivity().getApplicationContext(), "您还没安装京东APP，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.jingdong.app.mall"));
                startActivity(intent);
            }else{
                // A new Handler is made on every call, replacing the previous one that the older
                // callback posted through.
                mHandler = new Handler();
                OpenAppAction mOpenAppAction = new OpenAppAction() {
                    @Override
                    public void onStatus(final int status) {
                        ShoppingFragment.this.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // the task is kept only while the app is still starting
                                if (status != 1) {
                                    mKelperTask = null;
                                }

                            }

                        });
                    }
                };
                // Any exception while opening the page is printed and swallowed, and mKelperTask
                // then keeps whatever value it held before.
                try {
                    KeplerAttachParameter keplerAttachParameter = new KeplerAttachParameter();
                    mKelperTask = KeplerApiManager.getWebViewService().openJDUrlPage(data, keplerAttachParameter, getActivity().getApplicationContext(), mOpenAppAction, 15);
                }catch (Exception e){
                    System.out.println("出错了"+e.getMessage());
                }
            }
        }
        @JavascriptInterface
        public void topdd(String path){
            boolean install=function.isInstallApk(getActivity().getApplicationContext(),"com.xunmeng.pinduoduo");
            if(!install){
                Toast.makeText(getActivity().getApplicationContext(), "您还没安装拼多多，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.xunmeng.pinduoduo"));
                startActivity(intent);
            }else{
                Intent intent = new Intent();
                // path is appended after the fixed scheme-and-host prefix, so a path of p?id=1
                // yields that prefix followed by p?id=1. No component is set, so the system picks
                // the handler for that scheme.
                intent.setData(Uri.parse("pinduoduo://com.xunmeng.pinduoduo/"+path));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        @JavascriptInterface
        public void tosn(String url){
            // Opens any URL with ACTION_VIEW in whichever app handles it, without an install
            // check; it differs from browser only in its toast text.
            Toast.makeText(getActivity().getApplicationContext(), "通过浏览器打开苏宁页面", Toast.LENGTH_LONG).show();
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        @JavascriptInterface
        public void browser(String url){
            Toast.makeText(getActivity().getApplicationContext(), "通过浏览器跳转商家页面", Toast.LENGTH_LONG).show();
            // No install check: the system resolves the URI to whatever app handles its scheme.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public String getToken(){
            Sharedpreferences sharedpreferences=new Sharedpreferences(getActivity().getApplicationContext());
            // Returned synchronously to the calling script, which receives the stored token as its
            // return value.
            String token=sharedpreferences.getData("token");
            return token;
        }
        @JavascriptInterface
        public void gotoLogin(){
            System.out.println("点击马上下单触发登录");
            Intent it=new Intent(getActivity().getApplicationContext(),LoginActivity.class);
            startActivity(it);
        }
        @JavascriptInterface
        public void webUrlBlank(String url,String title){
            System.out.println("");
            // Differs from webUrl only in the "action" value; WebviewActivity reads action, url
            // and title from the extras.
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrlBlank");
            bundle.putString("url", url);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        @JavascriptInterface
        public void webUrl(String url,String title){
            System.out.println("");
            // The same extras as webUrlBlank, but with action set to "webUrl".
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrl");
            bundle.putString("url", url);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}

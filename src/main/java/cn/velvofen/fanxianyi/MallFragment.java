/*
 * Hosts a remote mall page in a WebView and lets that page hand product links to native shopping
 * apps, a browser, the login screen or another in-app web screen. onCreateView builds the page URL
 * from the saved token, language and app version, and loads it. It also installs a WebViewClient
 * that switches between the WebView and a no-network view, and shows a loading dialog only for the
 * first page. The page reaches native code through the PayJavaScriptInterface object registered
 * under the name "js". Most app-launch methods first check whether the target package is
 * installed, and open a market web page if it is not. isFirstTime and isLoadError are shared by
 * the client callbacks, which rely on the WebView calling onPageStarted, then onReceivedError,
 * then onPageFinished.
 */
package cn.velvofen.fanxianyi;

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

public class MallFragment extends Fragment {

    /**
     * Created fresh in tojd so that OpenAppAction status callbacks are posted to its thread before
     * mKelperTask is changed.
     */
    Handler mHandler;
    /**
     * Task returned by the last openJDUrlPage call; it is cleared when a status callback reports
     * any code other than 1.
     */
    KelperTask mKelperTask;
    private View mall_frag;
    private WebView webview;
    private WebView mWebView;
    private WebSettings webSettings;
    /**
     * Loading dialog shown while the first page loads; the page can also dismiss it through
     * closeLoading.
     */
    private KyLoadingBuilder builder;
    private KyLoadingBuilder builder1;
    /**
     * Stays true until the first onPageFinished, so the dialog appears only for the initial load,
     * not for later navigations or retries.
     */
    private Boolean isFirstTime = true;
    /**
     * Set by a main-frame error and cleared at each page start; onPageFinished reveals the WebView
     * only while it is still false.
     */
    private Boolean isLoadError =false;
    /**
     * URL of the first load, kept so the no-network view can retry the same address.
     */
    private String mallUrl = "";


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
//        获取fragment_mall 布局
        mall_frag = inflater.inflate(R.layout.fragment_mall, container, false) ;
        webview= mall_frag.findViewById(R.id.webview);
        //获取存储的数据
        Sharedpreferences sharedpreferences = new Sharedpreferences(getActivity().getApplicationContext());
        String token = sharedpreferences.getData("token");
        String lang = sharedpreferences.getData("lang");
        String str = "";
        // zh_hk selects the traditional-script label; any other stored language gets the
        // simplified one.
        if (lang.equals("zh_hk")){
            str = "加載中";
        }else{
            str = "加载中";
        }

        builder = new KyLoadingBuilder(getActivity());
        builder1= new KyLoadingBuilder(getActivity());
        builder.setIcon(R.drawable.loading_mores);
        builder.setOutsideTouchable(false);
        builder.setText(str);
        builder.setPaddingTop(50);
        builder.setPaddingRight(100);
        builder.setPaddingLeft(100);
        builder.setPaddingBottom(50);
        builder.setOutsideTouchable(true);
        webSettings = webview.getSettings();
        //如果访问的页面中有Javascript，则WebView必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);  //设置支持javascript脚本
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //版本号
        int versionCode = Version.getVersionCode(getActivity().getApplicationContext());
        String versionName = Version.getVersionName(getActivity().getApplicationContext());

        //加载网络连接webview
        mallUrl = config.mallUrl+"&token="+token+"&version="+versionName+"&lang="+lang+"&VersionCode="+versionCode;
        webview.loadUrl(mallUrl);



        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL, and false lets it
                // navigate in place, so function.openOutside decides this for each link.
                return function.openOutside(getActivity(), url);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page itself swaps in the no-network view; failed
                // sub-resources leave the page shown.
                if (request.isForMainFrame()) {
                    System.out.println("加载出错了！");
                    isLoadError=true;
                    mall_frag.findViewById(R.id.noneworksTap).setVisibility(View.VISIBLE);
                    mall_frag.findViewById(R.id.webview).setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Reset on every start so an error from an earlier attempt does not keep the
                // WebView hidden after a successful retry.
                isLoadError=false;
                if(isFirstTime){
                    builder.show();
                }
                System.out.println("开始加载~~");

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // If onReceivedError fired during this load, the flag is still true and the
                // no-network view stays up.
                if(!isLoadError) {
                    webview.setVisibility(View.VISIBLE);
                    mall_frag.findViewById(R.id.noneworksTap).setVisibility(View.GONE);
                }
                System.out.println("结束加载~~");
                if(isFirstTime) {
                    builder.dismiss();
                }
                Handler handler = new Handler();

                // Runs 300 ms after every finished load, so the search bar tab is hidden again
                // after each retry or navigation too.
                handler.postDelayed(new Runnable() {

                    public void run() {

                        mall_frag.findViewById(R.id.SearchBarTab).setVisibility(View.GONE);

                    }

                }, 300);

                // Cleared after the dialog check above, so the first load both shows and dismisses
                // the dialog.
                isFirstTime = false;

            }

        });
        // Page scripts call these methods as js.methodName(...); the platform delivers such calls
        // on a WebView background thread, not the UI thread.
        webview.addJavascriptInterface(new PayJavaScriptInterface(), "js");

        //没网络或者出错反馈
        mall_frag.findViewById(R.id.noneworksTap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("点击没网络图标");
                // Retries with the URL built at creation, so a token saved since then is not
                // included.
                webview.loadUrl(mallUrl);

            }
        });
//        最后返回fragment_mall
        return mall_frag;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class PayJavaScriptInterface {

        @JavascriptInterface
        public void showBottomBar() {
            System.out.println("点击" );


        }

        /**
         * 关闭加载对话框
         * */
        @JavascriptInterface
        public void closeLoading(){
            // Lets the page close the loading dialog itself, whatever isFirstTime holds.
            builder.dismiss();
        }
        // 跳转淘宝链接
        @JavascriptInterface
        public void totaobao_v1(String goods_url,String url){

            // When package com.taobao.taobao is missing, a long toast is shown and a market web
            // page opens instead, and the link itself is not opened.
            boolean isTaobaoinstall = function.isInstallApk(getActivity().getApplicationContext(),"com.taobao.taobao");
            if(!isTaobaoinstall) {
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装淘宝，快去安装吧",Toast.LENGTH_LONG).show();
                //如果没有安装淘宝跳转到市场
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.taobao.taobao"));
                startActivity(intent);
                return;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Only url is used here; it is opened in that package's BrowserActivity, named
            // explicitly as the component.
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            intent.setClassName("com.taobao.taobao","com.taobao.browser.BrowserActivity");
            startActivity(intent);

        }

        // 跳转淘宝链接
        @JavascriptInterface
        public void totaobao(String goods_url,String url) {

            boolean isTaobaoinstall = function.isInstallApk(getActivity().getApplicationContext(),"com.taobao.taobao");
            if(!isTaobaoinstall) {
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装淘宝，快去安装吧",Toast.LENGTH_LONG).show();
                //如果没有安装淘宝跳转到市场
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.taobao.taobao"));
                startActivity(intent);
                return;
            }

            // Unlike totaobao_v1, this opens url through AlibcTrade.openByUrl; the empty
            // AlibcTaokeParams pass no taoke IDs.
            AlibcShowParams alibcShowParams = new AlibcShowParams();

            //配置淘客参数 第一个参数“”表示暂时不给百川用户信息,第二个参数"",表示高佣媒体的渠道PID ,cps给“”,第三个参数"",是mm_xxxx规则生成的。
            AlibcTaokeParams alibcTaokeParams = new AlibcTaokeParams("", "", "");
            HashMap<String,String> exParams = new HashMap<String,String>();
            //配置返回自己app设置对于的返回url
            alibcShowParams.setBackUrl("alisdk://");
            AlibcTrade.openByUrl(getActivity(), "", url, null,
                    new WebViewClient(), new WebChromeClient(), alibcShowParams,alibcTaokeParams, exParams, new AlibcTradeCallback() {
                        @Override
                        public void onTradeSuccess(AlibcTradeResult tradeResult) {
                            //如果传入百川用户信息，成功交易则会走这个回调
                        }
                        // Only code -1 is shown to the user; other failure codes are dropped
                        // without notice.
                        @Override
                        public void onFailure(int code, String msg) {
                            //交易失败回调
                            if (code==-1)
                                Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
                        }
                    });
            return;

        }

        @JavascriptInterface
        public void tojd(String url) {

            // Same install check as the other launchers, against package com.jingdong.app.mall.
            boolean isKeplerAppInstall = function.isInstallApk(getActivity().getApplicationContext(),"com.jingdong.app.mall");
            if(!isKeplerAppInstall) {
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装京东APP，快去安装吧",Toast.LENGTH_LONG).show();
                //如果没有安装京东跳转到市场
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.jingdong.app.mall"));
                startActivity(intent);
                return;
            }

            // Each call replaces the Handler; onStatus posts to it, so mKelperTask is cleared on
            // the Handler's thread rather than the SDK's.
            mHandler = new Handler();
            OpenAppAction mOpenAppAction = new OpenAppAction() {
                @Override
                public void onStatus(int code) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any status other than 1 drops the stored task.
                            if (code != 1) {
                                mKelperTask = null;
                            }

                        }
                    });
                }
            };

            try {
                KeplerAttachParameter keplerAttachParameter = new KeplerAttachParameter();
                // Any exception from the SDK call is printed and swallowed, so the page gets no
                // error back.
                mKelperTask = KeplerApiManager.getWebViewService().openJDUrlPage(
                        url, keplerAttachParameter, getActivity().getApplicationContext(), mOpenAppAction, 15);
            } catch (Exception e) {
                System.out.println("出错了"+e.getMessage());
            }
        }

        @JavascriptInterface
        public void topdd(String path){

            boolean ispinduoduoinstall = function.isInstallApk(getActivity().getApplicationContext(),"com.xunmeng.pinduoduo");


            if(!ispinduoduoinstall) {
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装拼多多，快去安装吧",Toast.LENGTH_LONG).show();
                //如果没有安装拼多多跳转到市场
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.xunmeng.pinduoduo"));
                startActivity(intent);
                return;
            }



            Intent intent = new Intent();
            Uri content_url = Uri.parse("pinduoduo://com.xunmeng.pinduoduo/"+path);
            intent.setData(content_url);
            // FLAG_ACTIVITY_NEW_TASK starts the target in its own task instead of this app's back
            // stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

        @JavascriptInterface
        public void tosn(String url) {

            // No install check here; the URL goes to whichever app handles ACTION_VIEW for it.
            Toast.makeText(getActivity().getApplicationContext(),"通过浏览器打开苏宁页面",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public void browser(String url) {
            Toast.makeText(getActivity().getApplicationContext(),"通过浏览器跳转商家页面",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }


        @JavascriptInterface
        public String getToken(){
            // Read from storage on each call, so the page sees a token saved after it loaded,
            // unlike the token fixed into mallUrl.
            String token = new Sharedpreferences(getActivity().getApplicationContext()).getData("token");
            return token;

        }

        @JavascriptInterface
        public void gotoLogin() {
            System.out.println("点击马上下单触发登录");
            Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void webUrlBlank(String url, String title) {
            System.out.println("" );
            // webUrlBlank and webUrl differ only in the action extra passed to WebviewActivity
            // along with url and title.
            Intent intent = new Intent(getActivity().getApplicationContext(),WebviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrlBlank");
            bundle.putString("url", url);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        @JavascriptInterface
        public void webUrl(String url, String title) {
            System.out.println("dd" );
            Intent intent = new Intent(getActivity().getApplicationContext(),WebviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrl");
            bundle.putString("url", url);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}

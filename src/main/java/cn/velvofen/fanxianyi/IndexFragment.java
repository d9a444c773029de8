/*
 * Shows a remote index page inside a WebView and connects that page's script to native actions. On
 * view creation, the URL is built from config.indexUrl plus the stored token, app version,
 * optional search keyword and language, and then loaded. A WebViewClient keeps links to the index
 * host inside the WebView, hands other http(s) hosts to the system, swaps in a no-network view on
 * main-frame errors, and shows the loading dialog only around the first load. Page script calls
 * PayJavaScriptInterface through the name "js" to open shopping apps or their download pages,
 * start the login and web activities, read the token, or ask the host activity to show its bottom
 * bar. The host activity is cast to CallBackValue in onAttach, so it must implement that
 * interface.
 */
package cn.velvofen.fanxianyi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class IndexFragment extends Fragment {
    private WebView mWebView;
    private WebSettings webSettings;
    private View index_frag;
    private WebView webview;
    /**
     * isFirstTime stays true until the first onPageFinished, so only the first load shows and
     * dismisses the dialog. isLoadError is cleared on every page start and set by a main-frame
     * error, and onPageFinished reads it.
     */
    private Boolean isFirstTime=true,isLoadError=false;
    /**
     * Kept as a field so a tap on the no-network view can reload exactly the same URL and
     * parameters.
     */
    private String indexUrl="";
    /**
     * builder is the loading dialog that page loads and the page's closeLoading call both use.
     */
    private KyLoadingBuilder builder,builder1;
    /**
     * Created inside tojd on the thread that calls it, then used to post the status callback from
     * the Kepler SDK.
     */
    Handler mHandler;
    /**
     * Holds the task returned by openJDUrlPage, and is set back to null when a status other than 1
     * is reported.
     */
    KelperTask mKelperTask;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment attaches the returned view to its container
        // itself.
        index_frag = inflater.inflate(R.layout.fragment_index, container, false);
        webview = index_frag.findViewById(R.id.webview);
        Sharedpreferences sp=new Sharedpreferences(getActivity().getApplicationContext());
        String token=sp.getData("token");
        String lang=sp.getData("lang");
        // The default label uses simplified characters and is swapped for the
        // traditional-character form only when lang is "zh_hk".
        String webviewloading="加载中";
        if(lang.equals("zh_hk")){
            webviewloading="加載中";
        }

        // In this setup setOutsideTouchable is called first with false and later with true; the
        // later call wins, so the dialog ends up dismissable from outside.
        builder = new KyLoadingBuilder(getActivity());
        builder1 = new KyLoadingBuilder(getActivity());
        builder.setIcon(R.drawable.loading_mores);
        builder.setOutsideTouchable(false);
        builder.setText(webviewloading);
        builder.setPaddingTop(50);
        builder.setPaddingRight(100);
        builder.setPaddingLeft(100);
        builder.setPaddingBottom(50);
        builder.setOutsideTouchable(true);
        // The arguments are optional. Without them, or with no "SearchKeyWord" entry, the keyword
        // stays empty.
        Bundle bundle = this.getArguments();//得到从Activity传来的数据
        String SearchKeyWord="";
        if (bundle != null) {
            String keyWord = bundle.getString("SearchKeyWord");
            try {
                // A null keyWord throws here and is caught, which leaves SearchKeyWord as "".
                // Otherwise the keyword is URL-encoded for the query string, so "a b" becomes
                // "a+b".
                SearchKeyWord = new String(keyWord.getBytes(),"UTF-8");
                SearchKeyWord= URLEncoder.encode(SearchKeyWord,"UTF-8");
            }catch (Exception e){

            }
        }
        webSettings = webview.getSettings();

        // JavaScript is needed for both the page and the "js" bridge. The wide viewport and
        // overview mode scale the page to fit the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        String version= Version.getVersionName(getActivity().getApplicationContext());
        int VersionCode=Version.getVersionCode(getActivity().getApplicationContext());

        // The parameters are joined with "&", so they extend whatever query config.indexUrl
        // already carries. Only the keyword is encoded. For example, token "abc", version "1.2",
        // no keyword, lang "zh_hk" and code 5 add
        // "&token=abc&version=1.2&SearchKeyWord=&lang=zh_hk&VersionCode=5".
        indexUrl= config.indexUrl+"&token="+token+"&version="+version+"&SearchKeyWord="+SearchKeyWord+"&lang="+lang+"&VersionCode="+VersionCode;
        System.out.println("Requst url:"+indexUrl);

        webview.loadUrl(indexUrl);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An http(s) link to any host other than the index host goes to an ACTION_VIEW
                // activity, and returning true cancels the load in the WebView. Same-host links
                // and other schemes return false, so the WebView loads them itself.
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !isIndexHost(uri)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        System.out.println("出错了"+e.getMessage());
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures switch to the no-network view. Failed images, scripts
                // or frames leave the page visible.
                if (request.isForMainFrame()) {
                    System.out.println("加载出错了！");
                    isLoadError=true;
                    index_frag.findViewById(R.id.noneworksTap).setVisibility(View.VISIBLE);
                    index_frag.findViewById(R.id.webview).setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared at every start so that a reload after an error can show the WebView
                // again once it finishes.
                isLoadError=false;
                if(isFirstTime==true){
                    builder.show();

                }
                System.out.println("开始加载~~");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires after a failed load, so this flag decides whether the
                // WebView comes back.
                if(isLoadError==false){
                    webview.setVisibility(View.VISIBLE);
                    index_frag.findViewById(R.id.noneworksTap).setVisibility(View.GONE);
                }
                System.out.println("结束加载~~");
                if(isFirstTime==true){
                    builder.dismiss();
                }
                // Runs after every finished page, not only the first: 300 ms later it hides the
                // search bar tab. The Handler binds to the UI thread, where WebViewClient
                // callbacks arrive.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        index_frag.findViewById(R.id.SearchBarTab).setVisibility(View.GONE);
                    }
                }, 300);

                // From here on, page starts and finishes no longer touch the dialog, but
                // closeLoading can still dismiss it.
                isFirstTime=false;
            }
        });

        // Page script reaches these methods as window.js. Only the methods marked
        // @JavascriptInterface are callable.
        webview.addJavascriptInterface(new PayJavaScriptInterface(), "js");

        index_frag.findViewById(R.id.noneworksTap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("点击没网络图标");
                // A successful reload passes through onPageStarted and onPageFinished, which hide
                // this view and show the WebView again.
                webview.loadUrl(indexUrl);
            }
        });

        return index_frag;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Matches hosts without regard to case. If config.indexUrl has no host, or the link has none,
     * this returns false and every http(s) link leaves the WebView.
     */
    private boolean isIndexHost(Uri uri) {
        String host = Uri.parse(config.indexUrl).getHost();
        return host != null && host.equalsIgnoreCase(uri.getHost());
    }
    /**
     * Implemented by the host activity so the page can ask it to show its bottom bar.
     */
    public interface CallBackValue{
        public void showBottomBar();
    }

    CallBackValue callBackValue;

    //回调方法，获取activity对象
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        callBackValue= (CallBackValue)activity;
    }



    /**
     * Methods the page calls through window.js; the WebView runs them on its own bridge thread,
     * not the UI thread. Most shopping methods follow one pattern: if the target package is not
     * installed, show a toast and open a download page; otherwise open the given URL in that app.
     */
    private class PayJavaScriptInterface {
        @JavascriptInterface
        public String is_agree_StoragePermissions() {
            if(function.is_agree_StoragePermissions(getActivity())){
                return "yes";
            }else{
                return "no";
            }
        }
        @JavascriptInterface
        public void showBottomBar() {
            System.out.println("点击");
            callBackValue.showBottomBar();
        }

        @JavascriptInterface
        public void closeLoading() {
            // Lets the page close the loading dialog itself, before or without onPageFinished.
            builder.dismiss();
        }

        @JavascriptInterface
        public void totaobao_v1(String ShareText,String TaoID){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.taobao.taobao");
            // The download page comes from config.url_api with action third_apk_download and the
            // package name as app. The same form is used by tojd, topdd and JumpAPP.
            String downloadUrl= config.url_api+"?action=third_apk_download&app=com.taobao.taobao";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装淘宝，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                // Opens TaoID as a URI in an explicitly named activity class inside the installed
                // package, instead of letting the system choose a handler.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);//动作
                String uri=TaoID;
                Uri content_url = Uri.parse(uri);
                intent.setData(content_url);//数据
                intent.setClassName("com.taobao.taobao","com.taobao.browser.BrowserActivity");
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void totaobao(String ShareText,String TaoID){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.taobao.taobao");
            String downloadUrl= config.url_api+"?action=third_apk_download&app=com.taobao.taobao";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装淘宝，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                AlibcShowParams alibcShowParams = new AlibcShowParams();
                AlibcTaokeParams alibcTaokeParams = new AlibcTaokeParams("", "", "");
                Map<String, String> trackParams = new HashMap<>();

                alibcShowParams.setBackUrl("alisdk://");
                AlibcTrade.openByUrl(getActivity(), "", TaoID, null,
                        new WebViewClient(), new WebChromeClient(), alibcShowParams, alibcTaokeParams, trackParams,
                        new AlibcTradeCallback() {
                            @Override
                            public void onTradeSuccess(AlibcTradeResult tradeResult) {

                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                // Only failure code -1 shows the message to the user; other
                                // failures and success do nothing here.
                                if(code == -1){
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        }

        //京东
        @JavascriptInterface
        public void tojd(String JdUrl){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.jingdong.app.mall");
            String downloadUrl= config.url_api+"?action=third_apk_download&app=com.jingdong.app.mall";
            if(isInstalled==false){

                Toast.makeText(getActivity().getApplicationContext(),"您还没安装京东APP，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                // A new Handler is made on every call, and onStatus posts to it so the mKelperTask
                // update runs on that handler's thread.
                mHandler = new Handler();
                final OpenAppAction openAppAction = new OpenAppAction() {

                    @Override
                    public void onStatus(final int status) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (status != 1) {
                                    mKelperTask = null;
                                }
                            }
                        });

                    }
                };
                // Any exception from opening the page is only printed, which leaves mKelperTask
                // unchanged.
                try {
                    KeplerAttachParameter keplerAttachParameter = new KeplerAttachParameter();
                    mKelperTask = KeplerApiManager.getWebViewService().openJDUrlPage(JdUrl, keplerAttachParameter,
                            getActivity().getApplicationContext(), openAppAction, 15);
                }catch (Exception e) {
                    System.out.println("出错了"+e.getMessage());
                }


            }
        }

        //拼多多
        @JavascriptInterface
        public void topdd(String PddUrl){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.xunmeng.pinduoduo");
            String downloadUrl= config.url_api+"?action=third_apk_download&app=com.xunmeng.pinduoduo";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装拼多多，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                Intent intent=new Intent();
                // PddUrl is appended to a fixed custom-scheme prefix, so the page passes only the
                // path part. NEW_TASK starts the app in its own task.
                intent.setData(Uri.parse("pinduoduo://com.xunmeng.pinduoduo/"+PddUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }

        //苏宁
        @JavascriptInterface
        public void tosn(String url){
            // Always uses the browser; there is no check for whether the app is installed.
            Toast.makeText(getActivity().getApplicationContext(),"通过浏览器打开苏宁页面", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        }

        //美团
        @JavascriptInterface
        public void tomeituan(String url){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.sankuai.meituan");
            // Unlike the earlier methods, the download link is a fixed app-store detail page
            // rather than config.url_api.
            String downloadUrl="https://sj.qq.com/myapp/detail.htm?apkName=com.sankuai.meituan";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装美团，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{

                // Only the data URI and NEW_TASK are set, and there is no action, so the URL's
                // scheme decides which installed activity opens it.
                Intent intent=new Intent();
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        //考拉海购
        @JavascriptInterface
        public void tokaola(String url){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.kaola");
            String downloadUrl="https://sj.qq.com/myapp/detail.htm?apkName="+"com.kaola";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装考拉海购，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                Intent intent=new Intent();
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }

        //苏宁
        @JavascriptInterface
        public void tosuning(String url){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.suning.mobile.ebuy");
            String downloadUrl="https://sj.qq.com/myapp/detail.htm?apkName="+"com.suning.mobile.ebuy";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装苏宁易购，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                // Looks up the package's launcher activity and returns silently if there is none.
                // It then starts that exact component as MAIN/LAUNCHER with the URL as data.
                PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
                Intent launch = packageManager.getLaunchIntentForPackage("com.suning.mobile.ebuy");
                if (launch == null) {
                    return;
                }
                String ClassName = launch.getComponent().getClassName();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because the start below uses the application context, which
                // is not an activity. SINGLE_TOP reuses the activity if it is already on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse(url));
                ComponentName cn = new ComponentName("com.suning.mobile.ebuy", ClassName);
                intent.setComponent(cn);
                getActivity().getApplicationContext().startActivity(intent);

            }

        }

        //唯品会
        @JavascriptInterface
        public void tovip(String url){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.achievo.vipshop");
            String downloadUrl="https://sj.qq.com/myapp/detail.htm?apkName="+"com.achievo.vipshop";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装唯品会，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                // A plain ACTION_VIEW lets the system pick any handler for the URL, which may show
                // a chooser.
                Intent intent = new Intent( Intent.ACTION_VIEW) ;
                intent.setData( Uri.parse(url)) ;
                startActivity(intent) ;

            }
        }

        //booking 缤纷客
        @JavascriptInterface
        public void tobooking(String url){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"com.booking");
            String downloadUrl="https://sj.qq.com/myapp/detail.htm?apkName="+"com.booking";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装缤纷客，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                Intent intent=new Intent();
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }

        //携程
        @JavascriptInterface
        public void toctrip(String url){
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),"ctrip.android.view");
            String downloadUrl="https://sj.qq.com/myapp/detail.htm?apkName="+"ctrip.android.view";
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装携程旅行，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                Intent intent=new Intent();
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }

        //浏览器
        @JavascriptInterface
        public void browser(String Url){
            // Opens the URL with the system's ACTION_VIEW handler after a toast, with no install
            // check.
            Toast.makeText(getActivity().getApplicationContext(),"通过浏览器跳转商家页面", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
            startActivity(intent);
        }


        //app
        @JavascriptInterface
        public void JumpAPP(String url,String Pack,String AppName,String OpenType){
            // A general form of the methods above: the page supplies the package, the display name
            // for the toast, and how to open the app.
            Boolean isInstalled=function.isInstallApk(getActivity().getApplicationContext(),Pack);
            String downloadUrl= config.url_api+"?action=third_apk_download&app="+Pack;
            if(isInstalled==false){
                Toast.makeText(getActivity().getApplicationContext(),"您还没安装"+AppName+"，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(intent);
            }else{
                // "NEW" sends only the data with NEW_TASK, "VIEW" sends ACTION_VIEW, and any other
                // value starts the package's launcher component directly, as tosuning does.
                if(OpenType.equals("NEW")){
                    Intent intent=new Intent();
                    intent.setData(Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }else if(OpenType.equals("VIEW")){
                    Intent intent = new Intent( Intent.ACTION_VIEW) ;
                    intent.setData( Uri.parse(url)) ;
                    startActivity(intent) ;
                }else{
                    PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
                    Intent launch = packageManager.getLaunchIntentForPackage(Pack);
                    if (launch == null) {
                        return;
                    }
                    String ClassName = launch.getComponent().getClassName();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setData(Uri.parse(url));
                    ComponentName cn = new ComponentName(Pack, ClassName);
                    intent.setComponent(cn);
                    getActivity().getApplicationContext().startActivity(intent);

                }

            }
        }

        @JavascriptInterface
        public String getToken() {
            Sharedpreferences sp=new Sharedpreferences(getActivity().getApplicationContext());
            String token=sp.getData("token");
            return token;
        }

        @JavascriptInterface
        public void gotoLogin() {
            System.out.println("点击马上下单触发登录");
            Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }

        //link direction url
        @JavascriptInterface
        public void webUrlBlank(String Url,String Title) {
            System.out.println("");
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("action", "webUrlBlank");//stirng type
            bundle.putString("url", Url);//stirng type
            bundle.putString("title", Title);//stirng type
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

}

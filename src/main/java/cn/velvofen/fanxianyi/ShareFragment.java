/*
 * Hosts a WebView that loads a share-guide page and lets that page call back into native code
 * through an object exposed as "js". The page URL is the configured base plus the stored token. A
 * WebViewClient tracks load state: a main-frame error sets isLoadError and swaps the WebView for a
 * retry view, onPageStarted clears the flag, and onPageFinished shows the WebView again only if no
 * error came in between. The loading dialog appears only for the first load, because isFirstTime
 * turns false after the first onPageFinished. The retry view and the page's reflush call both
 * reload the same stored URL.
 */
package cn.velvofen.fanxianyi;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.velvofen.common.KyLoadingBuilder;
import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.config;
import cn.velvofen.common.function;

public class ShareFragment extends Fragment {

    private WebView webview;
    private WebSettings webSettings;
    private String shareGuideUrl;
    /**
     * Set by a main-frame error and cleared at every page start, so it only ever describes the
     * load in progress; onPageFinished reads it to choose between the WebView and the retry view.
     */
    private Boolean isLoadError = false;
    private View share_frag;
    private KyLoadingBuilder builder;
    /**
     * Starts true and is cleared after the first onPageFinished, so later reloads, including
     * retries, run without the loading dialog.
     */
    private Boolean isFirstTime = true;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        share_frag = inflater.inflate(R.layout.fragment_share, container, false);
        builder = new KyLoadingBuilder(getActivity());
        builder.setIcon(R.drawable.loading_mores);
        builder.setOutsideTouchable(false);
        builder.setText("加载中");
        builder.setPaddingTop(50);
        builder.setPaddingRight(100);
        builder.setPaddingLeft(100);
        builder.setPaddingBottom(50);
        webview = share_frag.findViewById(R.id.webview);
        webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setUseWideViewPort(true);   //让webview自适应手机的大小
        webSettings.setLoadWithOverviewMode(true);

        Context context=getActivity().getApplicationContext();
        Sharedpreferences sharedpreferences= new Sharedpreferences(context);

        String token=sharedpreferences.getData("token");
        // The token is joined with "&" rather than "?", so the configured base must already carry
        // a query string for the token to arrive as a parameter.
        shareGuideUrl=config.shareGuideUrl+"&token="+token;
        webview.loadUrl(shareGuideUrl);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation inside the page is handed to function.openOutside, and its
                // boolean is returned as is: true means the WebView does not load the URL itself,
                // false lets it load in place.
                return function.openOutside(getActivity(), url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images or scripts are ignored here; only a
                // failed main document replaces the page with the retry view.
                if (request.isForMainFrame()) {
                    System.out.println("加载出错了！");
                    isLoadError=true;
                    share_frag.findViewById(R.id.noneworksTap).setVisibility(View.VISIBLE);
                    share_frag.findViewById(R.id.webview).setVisibility(View.GONE);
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
                if(isFirstTime){
                    builder.dismiss();
                }
                // Cleared before the error check, so a failed first load still dismisses the
                // dialog, and later loads never show it again.
                isFirstTime=false;
                // A failed load reports its error before finishing, and the flag was reset at that
                // load's start, so only an error from this same load keeps the retry view up.
                if(!isLoadError){
                    webview.setVisibility(View.VISIBLE);
                    share_frag.findViewById(R.id.noneworksTap).setVisibility(View.GONE);
                }
                System.out.println("结束加载~~");
                // The Handler is created on the thread that delivers WebViewClient callbacks, and
                // the colour bar is hidden 300 ms after every finished load, not just the first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        share_frag.findViewById(R.id.colorBarTab).setVisibility(View.GONE);
                    }
                },300);

            }
        });


        // Page script reaches the inner class under the name js, for example js.copytxt(text).
        webview.addJavascriptInterface(new PayJavaScriptInterface(),"js");

        webview.setVisibility(View.VISIBLE);

        // Retrying reloads the stored URL; onPageStarted then clears the error flag, and
        // onPageFinished restores the WebView if the new load succeeds.
        share_frag.findViewById(R.id.noneworksTap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("点击没网络图标");
                webview.loadUrl(shareGuideUrl);
            }
        });
        return share_frag;
    }

    private class PayJavaScriptInterface {
        @JavascriptInterface
        public void gotoSearch(){
            System.out.println("点击搜索框");
            // The Bundle's "action" value "Search" tells WebviewActivity which mode to open in.
            Intent intent = new Intent(getActivity().getApplicationContext(), WebviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "Search");
            intent.putExtras(bundle);
            getActivity().startActivity(intent);

        }
        @JavascriptInterface
        public void reflush(){
            System.out.println("点击没网络图标1");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl(shareGuideUrl);
                }
            });
        }

        @JavascriptInterface
        public void copytxt(String txt){
            //复制内容到剪贴板
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", txt);
            clipboard.setPrimaryClip(clip);
            //保存数据到本地
            Sharedpreferences sharedpreferences=new Sharedpreferences(getActivity());
            // The copied text is also persisted under the key "copyTxt", so it remains readable
            // from preferences after the clipboard changes.
            sharedpreferences.saveData("copyTxt", txt);
        }

        @JavascriptInterface
        public void totaobao(String goodsId,String data){

            // When the package is missing, the user gets a toast and an app-store page for it.
            // Otherwise data is copied and saved exactly as in copytxt, and then a fixed component
            // of that package is started with ACTION_VIEW.
            boolean install=function.isInstallApk(getActivity().getApplicationContext(),"com.taobao.taobao");
            if(!install){
                Toast.makeText(getActivity(), "您还没安装淘宝，快去安装吧", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.taobao.taobao"));
                startActivity(intent);

            }else{
                //复制内容到剪贴板
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", data);
                clipboard.setPrimaryClip(clip);

                //保存数据到本地
                Sharedpreferences sharedpreferences=new Sharedpreferences(getActivity());
                sharedpreferences.saveData("copyTxt", data);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://m.taobao.com");
                intent.setData(content_url);
                // setClassName makes this an explicit intent: it starts only that named activity
                // of the package, whatever the data URI.
                intent.setClassName("com.taobao.taobao", "com.taobao.tao.homepage.MainActivity3");
                startActivity(intent);
            }
        }
    }
}

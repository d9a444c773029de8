/*
 * Hosts a web page in a WebView and lets that page drive native features through a JavaScript
 * bridge. onCreate picks a start URL from the intent's "action" extra, appends the stored token,
 * language and app version, and installs either a WebViewClient that handles navigation and load
 * errors or a WebChromeClient that picks images. The page then calls PayJavaScriptInterface
 * methods, exposed under the name "js", to open further instances of this activity, save or share
 * images, copy text, log in or out, and hand links to other installed apps. onActivityResult
 * returns picked images to the page. onResume scans the clipboard for links or product codes and
 * may reload the page.
 */
package cn.velvofen.fanxianyi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.velvofen.common.HttpUnit;
import cn.velvofen.common.KyLoadingBuilder;
import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.Util;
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
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity class serves every web screen; which screen it shows is chosen only by the "action"
 * extra read in onCreate and kept in the action field for the rest of its life.
 */
public class WebviewActivity extends Activity {


  private WebView webview;
  private WebSettings webSettings;
  private IWXAPI api;
  private View index_frag;
  public static ActionBar actionBar;
  public ImageView goback;
  public TextView text;
  /**
   * Last URL loaded into the WebView; the error overlay's click handler and onResume reload
   * exactly this string.
   */
  public String url="";
  /**
   * action is read once in onCreate and compared again in the WebViewClient callbacks, onResume
   * and the back button. extra_para keeps the raw "title" extra, and page_title is the bar title
   * that setBarTitle may fill in later.
   */
  public String action,page_title,extra_para;
  public boolean isShowTitle=true;
  public boolean IsLoadSuccess=true;
  public String num_iid;
  public String source;
  /**
   * Read as part of the clipboard check in onResume; the shown code sets it only here.
   */
  private boolean isActive=false;
  public boolean isLogin;
  public static String SearchKeyWord;

  /**
   * Set to "yes" only for a webUrlBlank page whose title extra is "OpenFeedback"; onResume then
   * reloads url every time the activity comes back to the front.
   */
  public String OpenFeedback="no";
  private KyLoadingBuilder builder,builder1;
  private static final String APP_ID = "YOUR_WECHAT_APP_ID";

  private static final int THUMB_SIZE = 150;
  /**
   * Scene value put into the share request by wxFriend; the shown code never changes it from 0.
   */
  private int mTargetScene=0;
  /**
   * isLoadError is cleared in onPageStarted and set by either onReceivedError overload;
   * onPageFinished reveals the WebView only while it is still false, so a failed main-frame load
   * keeps the error overlay visible.
   */
  private Boolean isFirstTime=true,isLoadError=false;

  Handler mHandler;
  KelperTask mKelperTask;

  /**
   * Both storage permissions are requested together, under REQUEST_EXTERNAL_STORAGE, whenever
   * either one is missing.
   */
  private static String[] PERMISSIONS_STORAGE = {
          "android.permission.READ_EXTERNAL_STORAGE",
          "android.permission.WRITE_EXTERNAL_STORAGE" };
  private static final int REQUEST_EXTERNAL_STORAGE = 1;

  /**
   * Shows the system permission prompt only if write or read storage access is not yet granted; if
   * both are granted it does nothing. The prompt's answer is not handled here. onPageFinished
   * calls it for pages whose URL contains permission=StoragePermissions.
   */
  public static void verifyStoragePermissions(Activity activity) {
    // Check if we have write permission
    int permission1 = ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int permission2 = ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.READ_EXTERNAL_STORAGE);
    if (permission1 != PackageManager.PERMISSION_GRANTED ||permission2!=PackageManager.PERMISSION_GRANTED) {
      // We don't have permission so prompt the user
      ActivityCompat.requestPermissions(
              activity,
              PERMISSIONS_STORAGE,
              REQUEST_EXTERNAL_STORAGE
      );
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    // builder1 is the loading dialog that the page opens and closes through openLoading and
    // closeLoading.
    builder1 = new KyLoadingBuilder(this);
    webview = findViewById(R.id.web_view);
    // JavaScript must be enabled for the page to reach the "js" bridge added at the end of
    // onCreate; wide viewport plus overview mode make the page fit the screen width.
    webSettings = webview.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);

    // Decides which client is installed further down. "yes" (the feedback-input and
    // "Pirvate_title" pages, or any webUrl containing action=privacy) installs the image-picking
    // WebChromeClient. "no" installs the WebViewClient that intercepts links and shows the error
    // overlay.
    String privatePage="no";

    final Sharedpreferences shared = new Sharedpreferences(WebviewActivity.this);
    String token= shared.getData("token");
    String lang= shared.getData("lang");

    // isLogin captures whether a token existed when the page was opened; onResume compares it with
    // the current token to reload a product page after a login.
    if(token.equals("")){
      isLogin=false;
    }else{
      isLogin=true;
    }

    // getExtras() is used without a null check, so every caller is expected to pass a Bundle that
    // includes at least "action".
    Bundle extras = getIntent().getExtras();
    action=extras.getString("action");
    extra_para=extras.getString("title");

    // Replaces the system title with the custom actionbar_title layout; goback and bartitle are
    // looked up only after that layout is attached.
    actionBar = getActionBar();
    actionBar.setCustomView(R.layout.actionbar_title);
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    goback = findViewById(R.id.goback);
    text= findViewById(R.id.bartitle);

    final String version= Version.getVersionName(this);
    final int VersionCode= Version.getVersionCode(this);

    // Each case builds url from a config base plus query parameters and loads it. An action that
    // matches no case leaves url empty and loads nothing.
    switch (action){
      case "webUrlBlank":
        page_title=extras.getString("title");
        text.setText(extras.getString("title"));
        // The "url" extra is expected to already carry a query string, since parameters are
        // appended with "&". For example, "?action=news" with token T, lang zh_cn, version 2.1 and
        // code 21 becomes defaultRoute +
        // "?action=news&token=T&lang=zh_cn&version=2.1&VersionCode=21".
        url = config.defaultRoute+extras.getString("url")+"&token="+token+"&lang="+lang;
        url=url+"&version="+version+"&VersionCode="+VersionCode;
        System.out.println("Requst url:"+url);
        webview.loadUrl(url);
        isShowTitle=false;

        // These title extras work as flags: OpenFeedback turns on reloading in onResume, and
        // InputFeedback or Pirvate_title switch to the image-picking chrome client.
        if(extras.getString("title").equals("OpenFeedback")){
          OpenFeedback="yes";
        }
        if(extras.getString("title").equals("InputFeedback")){
          privatePage="yes";
        }
        if(extras.getString("title").equals("Pirvate_title")){
          privatePage="yes";
        }
        break;
      // Unlike webUrlBlank, this path keeps the action bar and does not add version parameters,
      // except that the about-us page gets versionName.
      case "webUrl":
        page_title=extras.getString("title");
        text.setText(page_title);
        url = config.defaultRoute+extras.getString("url")+"&token="+token+"&lang="+lang;
        // The about-us page is given the package versionName, falling back to "1.0" if the package
        // info lookup fails.
        if (url.contains("action=aboutus")){
          String versionName = "";
          try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0";
          }
          url = url+"&versionName="+versionName;
        }
        if(url.contains("action=privacy")){
          privatePage="yes";
        }
        webview.loadUrl(url);
        break;
      // The title follows the stored language: traditional characters when lang is "zh_hk",
      // simplified for any other value. The same rule applies to the next two cases.
      case "OrderList":
        text.setText(lang.equals("zh_hk")?"訂單明細":"订单明细");

        isShowTitle=true;

        // The "tag" extra is passed through unchanged to the order list page.
        String tag=extras.getString("tag");
        url = config.orderListUrl+"&tag="+tag+"&token="+token+"&lang="+lang;
        url=url+"&version="+version;
        webview.loadUrl(url);
        break;
      case "Tixian":
        text.setText(lang.equals("zh_hk")?"我要提現":"我要提现");
        isShowTitle=true;
        url = config.tixianUrl+"&token="+token+"&lang="+lang;
        url=url+"&version="+version;
        webview.loadUrl(url);
        break;
      case "SetTixianAccount":
        text.setText(lang.equals("zh_hk")?"綁定提現賬號":"绑定提现账号");
        isShowTitle=true;
        url = config.setTixianAccountUrl+"&token="+token+"&lang="+lang;
        url=url+"&version="+version;
        webview.loadUrl(url);
        break;
      // page_title is set to empty so that the page's first setBarTitle call can fill in the bar
      // title.
      case "GoodDetail":
        page_title="";
        num_iid=extras.getString("num_iid");
        source=extras.getString("source");
        // num_iid is kept in a field because onResume rebuilds this URL after a login.
        url = config.detailUrl+"&num_iid="+num_iid+"&token="+token+"&lang="+lang;
        url=url+"&version="+version;
        webview.loadUrl(url);
        break;
      case "SearchResult":
        page_title="";
        String word="";
        try {
          // The keyword is URL-encoded, for example "red shoes" becomes "red+shoes". If encoding
          // throws (for instance when the extra is missing), word stays empty and the page is
          // still loaded.
          word=URLEncoder.encode(extras.getString("word"),"UTF-8");
        } catch (Exception e) {
        }
        url = config.searchResultUrl+"&word="+word+"&token="+token+"&lang="+lang;
        url=url+"&version="+version;
        webview.loadUrl(url);
        break;
      case "Search":
        page_title="";
        url = config.searchUrl+"&token="+token+"&lang="+lang;
        url=url+"&version="+version;
        webview.loadUrl(url);
        break;
    }

    // The messaging API object is created and registered only after the user has agreed to the
    // privacy terms; wxFriend and wxGroup send their share requests through api.
    if(!TextUtils.isEmpty(shared.getData("IsAgreePrivate"))){  //表示同意过隐私协议
      api = WXAPIFactory.createWXAPI(this, APP_ID, true);
      api.registerApp(APP_ID);
    }

    // Only webUrlBlank sets isShowTitle to false, so only those pages hide the action bar.
    if(isShowTitle==false){
      actionBar.hide();
    }


    // Both branches compare against string literals assigned above, so exactly one of the two
    // client setups runs.
    if(privatePage=="no"){
      webview.setWebViewClient(new WebViewClient(){
        // Every link the page navigates to is passed to function.openOutside, and its boolean
        // result is returned to the WebView; true means the WebView does not load that URL itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          return function.openOutside(WebviewActivity.this, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          if(isFirstTime && action.equals("webUrlBlank")){
            System.out.println("开始加载~~"+action);
          }
          // Each new page load starts with no error recorded, so a reload after a failure can
          // clear the overlay in onPageFinished.
          isLoadError=false;

        }
        @Override
        public void onPageFinished(WebView view, final String url) {
          // For webUrlBlank pages, SearchBarTab is hidden one second after each page finishes, and
          // the storage permission prompt is shown one second later when the URL asks for it.
          if(action.equals("webUrlBlank")){
            if(isFirstTime){
            }
            System.out.println("结束加载~~"+action);
            new Handler().postDelayed(new Runnable(){
              public void run() {
                findViewById(R.id.SearchBarTab).setVisibility(View.GONE);
              }
            }, 1000);
            if(url.contains("permission=StoragePermissions")){
              new Handler().postDelayed(new Runnable(){
                public void run() {
                  verifyStoragePermissions(WebviewActivity.this);
                }
              }, 1000);
            }
          }
          // isFirstTime only affects the log line in onPageStarted.
          isFirstTime=false;
          if(!isLoadError){
            webview.setVisibility(View.VISIBLE);
            findViewById(R.id.errorTap).setVisibility(View.GONE);
          }
        }
        // Handles API 23+ errors; only failures of the main document swap the WebView for the
        // error overlay, so a broken image or script does not hide the page.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          super.onReceivedError(view, request, error);
          // super is called first, and on API 23+ the base implementation also passes main-frame
          // errors to the older overload below.
          if(request.isForMainFrame()){
            System.out.println("加载出错了！");
            webview.setVisibility(View.GONE);
            findViewById(R.id.errorTap).setVisibility(View.VISIBLE);
            isLoadError=true;
          }
        }

        // Deprecated overload used on older API levels. It returns early on M and above because
        // the request-based overload above already handled the error.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          super.onReceivedError(view, errorCode, description, failingUrl);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
          }
          System.out.println("加载出错了！");
          webview.setVisibility(View.GONE);
          findViewById(R.id.errorTap).setVisibility(View.VISIBLE);
          isLoadError=true;
        }
      });
    }else if (privatePage=="yes"){
      // In this branch no WebViewClient is set, so these pages get no link interception and no
      // error overlay; they only gain file upload support. The openFileChooser overloads cover
      // older WebView versions, and onShowFileChooser covers API 21+.
      webview.setWebChromeClient(new WebChromeClient() {
        public void openFileChooser(ValueCallback<Uri>uploadMsg) { //For Android  3.0-
          openFileChooserImpl(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri>uploadMsg,String acceptType) { //For Android 3.0+

          openFileChooserImpl(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri>uploadMsg, String acceptType,String capture) {//For Android 4.1
          openFileChooserImpl(uploadMsg);
        }
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

          openFileChooserImplForAndroid5(filePathCallback);
          // Returning true tells the WebView that the app owns filePathCallback and will call it
          // once onActivityResult runs.
          return true;
        }
        // Stores the single-Uri callback in the activity field and starts an image chooser.
        // onActivityResult answers it under FILECHOOSER_RESULTCODE.
        private void openFileChooserImpl(ValueCallback<Uri>uploadMsg) {

          mUploadMessage =uploadMsg;

          Intent i =new Intent(Intent.ACTION_GET_CONTENT);

          i.addCategory(Intent.CATEGORY_OPENABLE);

          i.setType("image/*");

          WebviewActivity.this.startActivityForResult(Intent.createChooser(i,"文件选择"), FILECHOOSER_RESULTCODE);

        }
        // Same as above for the array-based callback used from API 21, answered under
        // FILECHOOSER_RESULTCODE_FOR_ANDROID_5.
        @TargetApi(21)
        private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {

          mUploadMessageForAndroid5 = uploadMsg;

          Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);

          contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

          contentSelectionIntent.setType("image/*");

          Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

          chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);

          chooserIntent.putExtra(Intent.EXTRA_TITLE, "图片选择");

          WebviewActivity.this.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);

        }

        public void mUploadMessage(Intent data, int resultCode) {

          if (null == mUploadMessage) return;

          Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

          mUploadMessage.onReceiveValue(result);

          mUploadMessage = null;

        }

        public void mUploadMessageForAndroid5(Intent data, int resultCode) {

          if (null == mUploadMessageForAndroid5) return;

          Uri result = (data == null || resultCode != RESULT_OK)?null:data.getData();

          if (result != null) {

            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});

          } else {

            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});

          }

          mUploadMessageForAndroid5 = null;

        }

      });

    }

    webview.addJavascriptInterface(new PayJavaScriptInterface(), "js");
    //\u540e\u9000\u6309\u94ae
    goback.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // A webUrl page opened with an empty title goes back by starting MainActivity; every other
        // page simply finishes and reveals whatever is beneath it.
        if(action.equals("webUrl") && extra_para.equals("")){
          //如果传递过来没有title，则返回首页重新加载
          Intent intent = new Intent(WebviewActivity.this, MainActivity.class);
          startActivity(intent);
          finish();
        }else{
          //\u6709titile，显然是其他完整的页面,不需要重新loading
          finish();
        }
      }
    });


    // Tapping the error overlay reloads the last built url; onPageFinished hides the overlay again
    // once a load succeeds.
    findViewById(R.id.errorTap).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        System.out.println("点击没网络图标");
        webview.loadUrl(url);
      }
    });

  }

  /**
   * Pending upload callbacks, set by the chrome client's chooser methods and consumed exactly once
   * in onActivityResult.
   */
  private ValueCallback<Uri> mUploadMessage;

  private ValueCallback<Uri[]> mUploadMessageForAndroid5;

  /**
   * Request codes that tell onActivityResult which of the two pending callbacks to answer.
   */
  public static int FILECHOOSER_RESULTCODE = 1;

  public static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;


  /**
   * Sends the chooser result back to the page and then clears the pending callback. A cancelled
   * pick, or an empty result, sends null (single-Uri form) or an empty array (API 21 form), so the
   * page's file input is still answered.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    if(requestCode==FILECHOOSER_RESULTCODE)
    {
      if (null == mUploadMessage) return;

      Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

      // The callback must be invoked even with null; clearing it afterwards means a second result
      // cannot reach a callback that has already been answered.
      mUploadMessage.onReceiveValue(result);

      mUploadMessage = null;

      System.out.println("选中图片1");
    }else if (requestCode==FILECHOOSER_RESULTCODE_FOR_ANDROID_5)
    {

      if (null == mUploadMessageForAndroid5) return;

      Uri result = (data == null || resultCode != RESULT_OK)?null:data.getData();

      // An array is always delivered, holding one Uri on success or none at all.
      if (result != null) {

        mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});

      } else {

        mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});

      }

      mUploadMessageForAndroid5 = null;
      System.out.println("选中图片2");
    }

  }

  /**
   * Runs on every return to the front. It may redirect clipboard content to MainActivity as a
   * search, reload a product page after a login, or reload a feedback page. super.onResume() is
   * called last.
   */
  @Override
  protected void onResume() {

    final Sharedpreferences shared = new Sharedpreferences(WebviewActivity.this);
    // The clipboard is scanned only after the privacy terms were accepted, and never on the
    // privacy page itself.
    if(!TextUtils.isEmpty(shared.getData("IsAgreePrivate")) && isActive==false && !"Pirvate_title".equals(page_title)){
      ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
      String getdata = "";
      ClipData clipData = cmb.getPrimaryClip();
      if(clipData != null && clipData.getItemCount() > 0){
        getdata = clipData.getItemAt(0).coerceToText(this).toString();
      }
      // Skipped on product pages, and also skipped when the clipboard still holds the text this
      // app copied itself (saved as copyTxt by copyTxt and ckGhzName), so the app's own copies are
      // not treated as pasted links.
      if(!getdata.equals("") && !action.equals("GoodDetail") && !shared.getData("copyTxt").equals(getdata)){
        // Removes all whitespace before matching, for example "see https: x" becomes "seehttps:x".
        // This also runs before the product-code search below, so a code that was set off only by
        // spaces loses its separators.
        String regex = "\\s*|\t|\r|\n";
        if (getdata != null) {
          Pattern p = Pattern.compile(regex);
          Matcher m = p.matcher(getdata);
          getdata = m.replaceAll("");
        }
        // Either scheme anywhere in the text counts as a link.
        boolean isHave_http=Pattern.matches(".*http:.*", getdata);  //查询是否有http
        boolean isHave_https=Pattern.matches(".*https:.*", getdata);

        //商品id匹配
        String reg="[^a-zA-Z0-9]{1,1}([A-Za-z0-9]{11,11})[^a-zA-Z0-9]{1,1}";
        // Finds 11 letters or digits with exactly one non-alphanumeric character on each side, for
        // example "#Ab3Cd5Ef7Gh#" matches but "Ab3Cd5Ef7Gh" alone does not.
        Matcher container = Pattern.compile(reg).matcher(getdata);
        boolean isHave_productID=false;
        if (container.find()){
          isHave_productID=true;
          System.out.println("Found value: " + container.group(0) );
        }else{
          System.out.println("NO MATCH");
        }

        if(isHave_http || isHave_https || isHave_productID==true){ //判断是否有http字符串，有就跳转到首页进行搜索
          ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
          // The clipboard is emptied before handing off, so the same text does not trigger the
          // redirect again on the next resume.
          ClipData mClipData = ClipData.newPlainText("Label", "");
          cm.setPrimaryClip(mClipData);
          Intent intent = new Intent(WebviewActivity.this, MainActivity.class);
          Bundle b=new Bundle();
          b.putString("SearchKeyWord",getdata);   //字符、字符串、布尔、字节数组、浮点数等等，都可以传
          intent.putExtras(b);        //把Bundle塞入Intent里面
          startActivity(intent);
          finish();
        }
      }
    }

    // A product page opened while logged out is reloaded with the token once one has been stored,
    // for example after gotoLogin returns here. isLogin is not updated, so later resumes repeat
    // the reload while the token is present.
    final String token= shared.getData("token");
    if(action.equals("GoodDetail") && isLogin==false) {
      if(token.equals("")==false){
        //登录完，重新加载页面
        url = config.detailUrl+"&num_iid="+num_iid+"&token="+token;
        webview.loadUrl(url);
      }
    }

    // Feedback pages opened through webUrlBlank are reloaded on every resume to show fresh
    // content.
    if(action.equals("webUrlBlank") && OpenFeedback.equals("yes")){
      webview.loadUrl(url);
    }
    super.onResume();
  }


  private class PayJavaScriptInterface {

    /**
     * Returns the strings "yes" or "no" rather than a boolean so the page receives a plain string.
     */
    @JavascriptInterface
    public String is_agree_StoragePermissions(){
      if(function.is_agree_StoragePermissions(WebviewActivity.this)){
        return  "yes";
      }else{
        return  "no";
      }
    }

    @JavascriptInterface
    public void goback(){
      finish();
    }

    /**
     * Opens a product page in a new instance on top of this one; this page stays in the back
     * stack.
     */
    @JavascriptInterface
    public void gotoDetailPage(String num_iid,String source){
      System.out.println("点击商品");
      Intent intent = new Intent(WebviewActivity.this, WebviewActivity.class);
      Bundle b=new Bundle();
      b.putString("action", "GoodDetail");
      b.putString("num_iid", num_iid);
      b.putString("source", source);
      intent.putExtras(b);        //把Bundle塞入Intent里面
      startActivity(intent);
    }

    @JavascriptInterface
    public void gotoSearchResult(String word){
      System.out.println("点击搜索按钮");
      Intent intent = new Intent(WebviewActivity.this, WebviewActivity.class);
      Bundle b=new Bundle();
      b.putString("action", "SearchResult");
      b.putString("word",word);
      intent.putExtras(b);        //把Bundle塞入Intent里面
      startActivity(intent);
    }
    /**
     * This method and gotoTixian finish the current page, so switching between the two withdrawal
     * screens does not stack them.
     */
    @JavascriptInterface
    public void gotoSetTixianAccount(){
      System.out.println("点击修改按钮");
      Intent intent = new Intent(WebviewActivity.this, WebviewActivity.class);
      Bundle b=new Bundle();
      b.putString("action", "SetTixianAccount");
      intent.putExtras(b);        //把Bundle塞入Intent里面
      startActivity(intent);
      finish();
    }

    @JavascriptInterface
    public void gotoTixian(){
      System.out.println("点击提现");
      Intent intent = new Intent(WebviewActivity.this, WebviewActivity.class);
      Bundle b=new Bundle();
      b.putString("action", "Tixian");
      intent.putExtras(b);        //把Bundle塞入Intent里面
      startActivity(intent);
      finish();
    }


    /**
     * Copies txt, records it as copyTxt so onResume ignores it, then starts the launcher activity
     * of package com.tencent.mm. If that package is not installed, a toast is shown instead.
     */
    @JavascriptInterface
    public void ckGhzName(String txt){
      ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
      ClipData mClipData = ClipData.newPlainText("Label", txt);
      cm.setPrimaryClip(mClipData);
      Sharedpreferences shared=new Sharedpreferences(WebviewActivity.this);
      shared.saveData("copyTxt",txt);

      //设置跳转微信
      try
      {
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.setComponent(cn);
        startActivity(intent2);
      }
      catch (ActivityNotFoundException e)
      {
        Toast.makeText(WebviewActivity.this, "\u68c0\u67e5\u5230\u60a8\u624b\u673a\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1~~", Toast.LENGTH_SHORT).show();
      }

    }

    /**
     * Decodes a data-URI image sent by the page, writes it as PNG into config.Pic_Dir under
     * external storage, announces it to the media scanner, then starts the com.tencent.mm
     * launcher. That launch runs whether or not the save succeeded.
     */
    @JavascriptInterface
    public void savePic(String imgUrl,String fileName){
      File appDir = new File(Environment.getExternalStorageDirectory(), config.Pic_Dir);
      if (!appDir.exists()) {
        appDir.mkdir();
      }
      Bitmap bitmap= null;
      try {
        byte[] bitmapArray;
        // Only the text after the first comma is decoded, so "prefix,payload" yields the bytes of
        // payload. Any decoding failure is caught and leaves bitmap null.
        bitmapArray = Base64.decode(imgUrl.split(",")[1],Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // fileInDir returns null for a name that resolves outside appDir, and in that case nothing
      // is written.
      File file = fileInDir(appDir, fileName);
      if (file == null) {
        return;
      }
      // An IOException while writing shows the failure toast on the UI thread; the success path
      // toasts through onSaveSuccess.
      try {
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.flush();
        fos.close();
        onSaveSuccess(file);
      } catch (IOException e) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(WebviewActivity.this, "\u4fdd\u5b58\u5931\u8d25~~", Toast.LENGTH_SHORT).show();
          }
        });
        e.printStackTrace();
      }
      //设置跳转微信
      try
      {
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.setComponent(cn);
        startActivity(intent2);
      }
      catch (ActivityNotFoundException e)
      {
        Toast.makeText(WebviewActivity.this, "\u68c0\u67e5\u5230\u60a8\u624b\u673a\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1~~", Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Saves the image like savePic, then builds an image share request from the saved file with a
     * 150×150 thumbnail and sends it through api with the scene in mTargetScene.
     */
    @JavascriptInterface
    public void wxFriend(String imgUrl,String fileName){
      File appDir = new File(Environment.getExternalStorageDirectory(), config.Pic_Dir);
      if (!appDir.exists()) {
        appDir.mkdir();
      }
      Bitmap bitmap= null;
      try {
        byte[] bitmapArray;
        bitmapArray = Base64.decode(imgUrl.split(",")[1],Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      File file = fileInDir(appDir, fileName);
      if (file == null) {
        return;
      }
      try {
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.flush();
        fos.close();
        onSaveSuccessV1(file);
      } catch (IOException e) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(WebviewActivity.this, "\u4fdd\u5b58\u5931\u8d25~~", Toast.LENGTH_SHORT).show();
          }
        });
        e.printStackTrace();
      }

      // The share points at the file just written; the path is rebuilt from appDir and fileName,
      // which names the same file that fileInDir accepted.
      String filePath=appDir+"/"+fileName;
      WXImageObject imgObj = new WXImageObject();
      imgObj.setImagePath(filePath);



      WXMediaMessage msg = new WXMediaMessage();
      msg.mediaObject = imgObj;

      Bitmap bmp = BitmapFactory.decodeFile(filePath);
      // The thumbnail is always stretched to THUMB_SIZE on both sides, so a 300×600 image becomes
      // 150×150, and the full-size decode is recycled right after.
      Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
      bmp.recycle();
      msg.thumbData = Util.bmpToByteArray(thumb, true);

      SendMessageToWX.Req req = new SendMessageToWX.Req();
      // Gives each request a transaction id of "img" plus the current milliseconds, for example
      // "img12345".
      req.transaction = buildTransaction("img");
      req.message = msg;
      req.scene = mTargetScene;
      api.sendReq(req);      //调用api接口，发送数据到微信
    }

    /**
     * Same as wxFriend except that the request targets the timeline scene instead of mTargetScene.
     */
    @JavascriptInterface
    public void wxGroup(String imgUrl,String fileName){
      File appDir = new File(Environment.getExternalStorageDirectory(), config.Pic_Dir);
      if (!appDir.exists()) {
        appDir.mkdir();
      }
      Bitmap bitmap= null;
      try {
        byte[] bitmapArray;
        bitmapArray = Base64.decode(imgUrl.split(",")[1],Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      File file = fileInDir(appDir, fileName);
      if (file == null) {
        return;
      }
      try {
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.flush();
        fos.close();
        onSaveSuccessV1(file);
      } catch (IOException e) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(WebviewActivity.this, "\u4fdd\u5b58\u5931\u8d25~~", Toast.LENGTH_SHORT).show();
          }
        });
        e.printStackTrace();
      }

      String filePath=appDir+"/"+fileName;
      WXImageObject imgObj = new WXImageObject();
      imgObj.setImagePath(filePath);



      WXMediaMessage msg = new WXMediaMessage();
      msg.mediaObject = imgObj;

      Bitmap bmp = BitmapFactory.decodeFile(filePath);
      Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
      bmp.recycle();
      msg.thumbData = Util.bmpToByteArray(thumb, true);

      SendMessageToWX.Req req = new SendMessageToWX.Req();
      req.transaction = buildTransaction("img");
      req.message = msg;
      req.scene = SendMessageToWX.Req.WXSceneTimeline;
      api.sendReq(req);
    }


    /**
     * Same save steps as savePic, with extra logging and without launching another app afterwards.
     */
    @JavascriptInterface
    public void savePIC(String imgUrl,String fileName){
      //判断file是否存在，若不存在，则创建
      //需要android 6.0权限动态申请，代住




      File appDir = new File(Environment.getExternalStorageDirectory(), config.Pic_Dir);
      if (!appDir.exists()) {
        appDir.mkdir();
        System.out.println("apply create file");
      }else{
        System.out.println("file exit");
      }
      System.out.println("fileName:"+fileName);
      System.out.println("base64Code:"+imgUrl);
      Bitmap bitmap= null;
      try {
        byte[] bitmapArray;
        bitmapArray = Base64.decode(imgUrl.split(",")[1],Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
      File file = fileInDir(appDir, fileName);
      if (file == null) {
        return;
      }
      try {
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.flush();
        fos.close();
        onSaveSuccess(file);
      } catch (IOException e) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(WebviewActivity.this, "\u4fdd\u5b58\u5931\u8d25~~", Toast.LENGTH_SHORT).show();
          }
        });
        System.out.println("pirnt error log:");
        e.printStackTrace();
      }

    }

    /**
     * Builds dir/name and returns it only if its canonical path starts with dir's canonical path
     * plus a separator. For example, "a.png" is accepted while "../a.png" or "/tmp/a.png" return
     * null. An IOException while resolving also yields null.
     */
    private File fileInDir(File dir, String name) {
      try {
        File file = new File(dir, name);
        // The trailing separator stops a sibling folder whose name merely begins with the same
        // text, such as "Pics2" next to "Pics", from passing the check.
        String base = dir.getCanonicalPath() + File.separator;
        if (file.getCanonicalPath().startsWith(base)) {
          return file;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return null;
    }

    /**
     * The scan broadcast makes the saved PNG appear in gallery apps; the toast confirms the save.
     * Both run on the UI thread because bridge methods are not called on it.
     */
    private void onSaveSuccess(final File file) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
          Toast.makeText(WebviewActivity.this, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show();
        }
      });
    }


    /**
     * Variant used by the share methods: it only indexes the file and shows no toast.
     */
    private void onSaveSuccessV1(final File file) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
      });
    }



    /**
     * The activity stays open under the login screen; onResume reloads product pages once a token
     * exists.
     */
    @JavascriptInterface
    public void gotoLogin(){
      Intent intent = new Intent(WebviewActivity.this, LoginActivity.class);
      startActivity(intent);

    }

    /**
     * Opens url in a new instance with the action bar and the given title. With an empty title,
     * that instance's back button returns to MainActivity.
     */
    @JavascriptInterface
    public void webUrl(String url,String title){
      System.out.println("");
      Intent intent = new Intent(WebviewActivity.this, WebviewActivity.class);
      Bundle b=new Bundle();
      b.putString("action", "webUrl");
      b.putString("url", url);
      b.putString("title", title);
      intent.putExtras(b);        //把Bundle塞入Intent里面
      startActivity(intent);
    }

    /**
     * Opens url in a new instance without the action bar; the title doubles as a flag for feedback
     * and privacy behaviour in onCreate.
     */
    @JavascriptInterface
    public void webUrlBlank(String url,String title){
      System.out.println("");
      Intent intent = new Intent(WebviewActivity.this, WebviewActivity.class);
      Bundle b=new Bundle();
      b.putString("action", "webUrlBlank");
      b.putString("url", url);
      b.putString("title", title);
      intent.putExtras(b);        //把Bundle塞入Intent里面
      startActivity(intent);
    }



    /**
     * Configures and shows the shared loading dialog; closeLoading dismisses the same builder1
     * instance, so the page should pair the two calls.
     */
    @JavascriptInterface
    public void openLoading(){
      builder1.setIcon(R.drawable.loading_mores);
      builder1.setOutsideTouchable(false);
      builder1.setText("加载中");
      builder1.setPaddingTop(50);
      builder1.setPaddingRight(100);
      builder1.setPaddingLeft(100);
      builder1.setPaddingBottom(50);
      builder1.show();
    }

    @JavascriptInterface
    public void closeLoading(){
      builder1.dismiss();
    }

    /**
     * This method, gotoMain and gotoIndex start MainActivity and close this page.
     */
    @JavascriptInterface
    public void GoHome(){
      Intent intent = new Intent(WebviewActivity.this, MainActivity.class);
      startActivity(intent);
      finish();

    }
    /**
     * Saves the copied text as copyTxt so the clipboard check in onResume does not treat the app's
     * own copy as an external link.
     */
    @JavascriptInterface
    public void copyTxt(String txt){
      ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
      ClipData mClipData = ClipData.newPlainText("Label", txt);
      cm.setPrimaryClip(mClipData);
      Sharedpreferences shared=new Sharedpreferences(WebviewActivity.this);
      shared.saveData("copyTxt",txt);
    }

    @JavascriptInterface
    public void closePage(){
      finish();
    }

    @JavascriptInterface
    public void closeLogin(){
      finish();
    }

    /**
     * Clearing the token logs the user out for every screen that reads it; LoadingActivity
     * receives action "Loginout".
     */
    @JavascriptInterface
    public void gotoLogout(){
      System.out.println("点击退出");
      Sharedpreferences shared=new Sharedpreferences(WebviewActivity.this);
      shared.saveData("token","");
      Toast.makeText(WebviewActivity.this, "已退出", Toast.LENGTH_SHORT).show();

      Intent intent = new Intent(WebviewActivity.this, LoadingActivity.class);
      Bundle b=new Bundle();
      b.putString("action","Loginout");
      intent.putExtras(b);        //把Bundle塞入Intent里面
      startActivity(intent);
      finish();
    }
    /**
     * Stores the login token and the second value under "mobile", then registers the device with
     * the server through a blocking GET. Finally it closes the page whether or not the
     * registration succeeded.
     */
    @JavascriptInterface
    public void clogin(String token_id,String unionid){
      Sharedpreferences shared=new Sharedpreferences(WebviewActivity.this);
      try {
        // Round-trips through the platform charset and then URL-encodes, so the stored token is
        // already escaped, for example "a b+c" is stored as "a+b%2Bc".
        token_id = new String(token_id.getBytes(),"UTF-8");
        try {
          token_id = URLEncoder.encode(token_id ,"UTF-8");
        } catch (Exception e) {
        }
      } catch (Exception e) {
      }
      shared.saveData("token",token_id);
      shared.saveData("mobile",unionid);
      final String model = android.os.Build.MODEL;
      final String brand = Build.BRAND;
      final String deviceIMEI=shared.getData("deviceIMEI");
      // deviceIMEI, model and brand come from shared storage and Build; model and brand are
      // Uri-encoded, and the token was already encoded above.
      String url=config.app_api+"?action=bind_device&token="+token_id+"&deviceToken="+deviceIMEI+"&platform=2"+"&model="+Uri.encode(model)+"&brand="+Uri.encode(brand);
      String json= HttpUnit.HttpGet(url);
      System.out.println(json);

      try {
        // Only a JSON response whose status is "success" records isBandDevice; a malformed
        // response is logged and ignored.
        JSONObject obj = new JSONObject(json);

        if(obj.getString("status").equals("success")){
          shared.saveData("isBandDevice","yes");
          System.out.println("isBandDevice:yes");
        }
      } catch (JSONException e) {
        System.out.println("error");
        e.printStackTrace();
      }

      finish();

    }

    @JavascriptInterface
    public void gotoMain(){
      Intent intent = new Intent(WebviewActivity.this, MainActivity.class);
      startActivity(intent);
      finish();
    }

    /**
     * Puts content on the clipboard without recording it as copyTxt, then starts MainActivity and
     * closes this page.
     */
    @JavascriptInterface
    public void gotoIndex(String content){
      ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
      ClipData mClipData = ClipData.newPlainText("Label", content);
      cm.setPrimaryClip(mClipData);

      Intent intent = new Intent(WebviewActivity.this, MainActivity.class);
      startActivity(intent);
      finish();
    }


    /**
     * Opens config.download_app with whatever app handles ACTION_VIEW for that Uri.
     */
    @JavascriptInterface
    public void gotoGetApk(){
      Toast.makeText(WebviewActivity.this, "跳转官网下载新版返现易APP",Toast.LENGTH_LONG).show();
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.download_app));
      startActivity(intent);
    }

    /**
     * Lowers the stored unread count by readnum and never lets it go below zero. For example, with
     * 3 stored and 5 read, the result is -2 and is saved as 0. Both values are parsed with
     * Integer.parseInt.
     */
    @JavascriptInterface
    public void readNoticeNum(String readnum){
      Sharedpreferences shared=new Sharedpreferences(WebviewActivity.this);
      String noticeNum=shared.getData("notice_num");
      //计算阅读消息后的红点生减
      System.out.println("刚读通知："+readnum);
      int current_noticenum=Integer.parseInt(noticeNum)- Integer.parseInt(readnum);
      if(current_noticenum<0){
        current_noticenum=0;
      }
      //保存阅读消息后的红点数
      shared.saveData("notice_num",Integer.toString(current_noticenum));
    }


    /**
     * Gives the page the same stored token that onCreate checks against the empty string.
     */
    @JavascriptInterface
    public String getToken(){
      Sharedpreferences shared=new Sharedpreferences(WebviewActivity.this);
      String token=shared.getData("token");
      return token;
    }


    /**
     * Checks for package com.taobao.taobao and otherwise opens the download page from
     * config.url_api. When it is installed, url is handed to AlibcTrade.openByUrl with empty taoke
     * parameters and a back URL.
     */
    @JavascriptInterface
    public void totaobao(String sellerid,String url){

      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"com.taobao.taobao");
      String apk_download=config.url_api+"?action=third_apk_download&app=com.taobao.taobao";

      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装淘宝，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }


      //跳转代码：
      AlibcShowParams alibcShowParams = new AlibcShowParams();
      // All three taoke parameters are empty strings and exParams is empty, so no extra
      // attribution data is passed.
      final AlibcTaokeParams alibcTaokeParams = new AlibcTaokeParams("", "", "");
      final HashMap<String, String> exParams = new HashMap<>();
      //设置回跳地址
      alibcShowParams.setBackUrl("alisdk://");

      /**
       * 在第一个参数的位置，如果传入商品详情页url，则为按照detail的逻辑来执行。
       * 若传入其他类型链接，如店铺页，搜索页，等其他页面链接，那么按照page进行处理。
       *
       */
      AlibcTrade.openByUrl(WebviewActivity.this, "", url,
              null,
              new WebViewClient(),
              new WebChromeClient(),
              alibcShowParams, alibcTaokeParams, exParams, new AlibcTradeCallback() {
                @Override
                public void onTradeSuccess(AlibcTradeResult tradeResult) {
                }

                @Override
                public void onFailure(int code, String msg) {
                  // Only code -1 is handled, by showing the SDK's message; other failures and
                  // successes are ignored.
                  if(code==-1){ //openByCode 仅当传入单个参数url时触发此回调。此时说明没有安装taobao sdk，无法初始化，调用 H5页面进行打开。正常逻辑不应用该回调。
                    Toast.makeText(WebviewActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                  }
                }
              });
    }

    /**
     * Checks for package com.jingdong.app.mall, otherwise sends the user to its download page;
     * then asks the Kepler web view service to open url and keeps the returned task in
     * mKelperTask.
     */
    @JavascriptInterface
    public void tojd(String url){
      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"com.jingdong.app.mall");
      String apk_download=config.url_api+"?action=third_apk_download&app=com.jingdong.app.mall";
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装京东APP，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }
      mHandler = new Handler();
      //回传页面跳转回调（非主线程）
      OpenAppAction openAppAction = new OpenAppAction() {
        // Status callbacks arrive off the main thread, so they are posted through mHandler; any
        // status other than 1 clears mKelperTask.
        @Override
        public void onStatus(final int i) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              if (i == 1) {
                // 成功打开

              } else {
                // 打开报错，返回码
                mKelperTask = null;
              }
            }
          });
        }
      };

      try {
        KeplerAttachParameter keplerAttachParameter = new KeplerAttachParameter();
        mKelperTask = KeplerApiManager.getWebViewService().openJDUrlPage(
                url, keplerAttachParameter, WebviewActivity.this, openAppAction, 15);

      } catch (Exception e) {
        System.out.println("出错了"+e.getMessage());
      }
    }

    /**
     * After the install check, opens the store app by adding url to the app's own URI scheme and
     * package prefix; url should therefore be a path relative to that prefix.
     */
    @JavascriptInterface
    public void topdd(String url){
      //跳转拼多多
      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"com.xunmeng.pinduoduo");
      String apk_download=config.url_api+"?action=third_apk_download&app=com.xunmeng.pinduoduo";
      System.out.println("Is install pdd:"+isinstall);
      System.out.println("Pdd link:"+url);
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装拼多多，快去安装吧",Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }

      // No action or component is set, so the system resolves the target only from the data Uri.
      Intent intent = new Intent();
      intent.setData(Uri.parse("pinduoduo://com.xunmeng.pinduoduo/"+url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);

    }

    /**
     * Always opens url with ACTION_VIEW and does no install check.
     */
    @JavascriptInterface
    public void tosn(String url){
      //跳转苏宁
      Toast.makeText(WebviewActivity.this,"通过浏览器打开苏宁页面", Toast.LENGTH_LONG).show();
      Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse(url));
      startActivity(intent);
    }

    /**
     * Same install check and data-only launch as tokaola, tobooking and toctrip, differing only in
     * package name and message.
     */
    @JavascriptInterface
    public void tomeituan(String url){
      // 跳转美团
      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"com.sankuai.meituan");
      String apk_download="https://sj.qq.com/myapp/detail.htm?apkName="+"com.sankuai.meituan";
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装美团，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }

      Intent intent = new Intent();
      intent.setData(Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
    @JavascriptInterface
    public void tokaola(String url){
      //跳转考拉海购
      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"com.kaola");
      String apk_download="https://sj.qq.com/myapp/detail.htm?apkName="+"com.kaola";
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装考拉海购，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }

      Intent intent = new Intent();
      intent.setData(Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);

    }

    /**
     * After the install check, looks up the package's launcher activity and starts it explicitly
     * with url as data, instead of relying on an implicit intent.
     */
    @JavascriptInterface
    public void tosuning(String url){
      //跳转苏宁
      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"com.suning.mobile.ebuy");
      String apk_download="https://sj.qq.com/myapp/detail.htm?apkName="+"com.suning.mobile.ebuy";
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装苏宁易购，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }

      // getLaunchIntentForPackage returns null if the package has no launcher activity, and in
      // that case nothing is started.
      PackageManager pm  = WebviewActivity.this.getApplicationContext().getPackageManager();
      Intent tmpIntent   = pm.getLaunchIntentForPackage("com.suning.mobile.ebuy");
      if (tmpIntent == null) {
        return;
      }
      String mainAct     = tmpIntent.getComponent().getClassName();

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application context,
      // not an activity. SINGLE_TOP reuses the launcher activity if it is already on top of its
      // task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.setData(Uri.parse(url));
      ComponentName cn   = new ComponentName("com.suning.mobile.ebuy", mainAct);
      intent.setComponent(cn);
      WebviewActivity.this.getApplicationContext().startActivity(intent);
    }

    /**
     * Uses ACTION_VIEW with the url as data once the package is confirmed installed.
     */
    @JavascriptInterface
    public void tovip(String url){
      //跳转唯品会
      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"com.achievo.vipshop");
      String apk_download="https://sj.qq.com/myapp/detail.htm?apkName="+"com.achievo.vipshop";
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装唯品会，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      startActivity(intent);
    }
    @JavascriptInterface
    public void tobooking(String url){
      //跳转Booking
      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"com.booking");
      String apk_download="https://sj.qq.com/myapp/detail.htm?apkName="+"com.booking";
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装缤纷客，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }

      Intent intent = new Intent();
      intent.setData(Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
    @JavascriptInterface
    public void toctrip(String url){
      //跳转携程

      Boolean isinstall=function.isInstallApk(WebviewActivity.this,"ctrip.android.view");
      String apk_download="https://sj.qq.com/myapp/detail.htm?apkName="+"ctrip.android.view";
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装携程旅行，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }

      Intent intent = new Intent();
      intent.setData(Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);

    }
    /**
     * Opens url with ACTION_VIEW after a toast, with no install check.
     */
    @JavascriptInterface
    public void browser(String url){
      //通过浏览器跳转
      Toast.makeText(WebviewActivity.this,"通过浏览器跳转商家页面", Toast.LENGTH_LONG).show();
      System.out.println("通过浏览器跳转商家页面！");
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(intent);

    }

    /**
     * Generic launcher for any package named by the page. If apk is not installed, it opens
     * config.url_api's download page for it. Otherwise targetType picks how url_json is opened.
     * "NEW" uses a data-only intent, "VIEW" uses ACTION_VIEW, and any other value starts the
     * package's launcher activity explicitly, as tosuning does.
     */
    @JavascriptInterface
    public void JumpAPP(String url_json,String apk,String title,String targetType){
      //跳转javascript传递过来的包名
      Boolean isinstall=function.isInstallApk(WebviewActivity.this,apk);
      String apk_download=config.url_api+"?action=third_apk_download&app="+apk;
      if(isinstall==false){
        Toast.makeText(WebviewActivity.this, "您还没安装"+title+"，快去安装吧", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_download));
        startActivity(intent);
        return;
      }
      //判断是直接内部打开，原生方式打开,浏览器打开

      if(targetType.equals("NEW")){
        Intent intent = new Intent();
        intent.setData(Uri.parse(url_json));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }else if(targetType.equals("VIEW")){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url_json));
        startActivity(intent);
      }else{
        // Fallback path: it does nothing if the package exposes no launcher activity, and it needs
        // NEW_TASK because the start goes through the application context.
        PackageManager pm  = WebviewActivity.this.getApplicationContext().getPackageManager();
        Intent tmpIntent   = pm.getLaunchIntentForPackage(apk);
        if (tmpIntent == null) {
          return;
        }
        String mainAct     = tmpIntent.getComponent().getClassName();


        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Uri.parse(url_json));
        ComponentName cn   = new ComponentName(apk, mainAct);
        intent.setComponent(cn);
        WebviewActivity.this.getApplicationContext().startActivity(intent);

      }
    }

    /**
     * Stores the language, then restarts at MainActivity so that pages opened afterwards get the
     * new lang in their URLs.
     */
    @JavascriptInterface
    public void setLanguage(String lang){
      //设置语言
      Sharedpreferences shared=new Sharedpreferences(WebviewActivity.this);
      shared.saveData("lang",lang);
      Toast.makeText(WebviewActivity.this, "切换语言",Toast.LENGTH_SHORT).show();
      Intent intent = new Intent(WebviewActivity.this, MainActivity.class);
      startActivity(intent);
      finish();
      //重载页面
    }

    /**
     * Sets the bar title only while page_title is empty or null. For example, GoodDetail starts
     * with "", so the first call sets the title and later calls are ignored; webUrl pages that
     * already have a title ignore every call. The TextView update is posted to the UI thread.
     */
    @JavascriptInterface
    public void setBarTitle(String bar_title){
      //设置标题栏标题
      if("".equals(page_title) || page_title==null){
        page_title=bar_title;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            text.setText(page_title);
          }
        });

      }

    }

    /**
     * Recording agreement enables the messaging API registration and clipboard scanning in
     * instances created afterwards, then restarts through LoadingActivity.
     */
    @JavascriptInterface
    public void go_into_APP(){
      //同意隐私协议,并进入app
      Sharedpreferences shared=new Sharedpreferences(WebviewActivity.this);
      shared.saveData("IsAgreePrivate","yes");
      Intent intent = new Intent(WebviewActivity.this, LoadingActivity.class);
      startActivity(intent);
      finish();
    }


    @JavascriptInterface
    public void go_out_APP(){
      //拒绝隐私协议,并退出进入app
      finish();
      // Ends the whole process, not just this activity, after the user declines the privacy terms.
      System.exit(0);
    }


  }



  /**
   * A null type gives only the current milliseconds; otherwise the type is prefixed, for example
   * "img" with 12345 gives "img12345".
   */
  private String buildTransaction(final String type) {
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }
}

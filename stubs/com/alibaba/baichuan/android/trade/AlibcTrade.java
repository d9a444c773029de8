// Stand-in for the Taobao trade SDK (Alibc), which no registry here serves: opens a URL in the
// Taobao app with an intent, and reports failure when no installed app takes it.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.trade.biz.AlibcTradeCallback;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;

import java.util.Map;

public class AlibcTrade {

    public static final String TAOBAO = "com.taobao.taobao";

    public static int openByUrl(Activity activity, String identity, String url, WebView webView,
                                WebViewClient webViewClient, WebChromeClient webChromeClient,
                                AlibcShowParams showParams, AlibcTaokeParams taokeParams,
                                Map<String, String> trackParams, AlibcTradeCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(TAOBAO);
        intent.putExtra("backURL", showParams.getBackUrl());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            callback.onFailure(-1, "未能打开淘宝");
            return -1;
        }
        activity.startActivity(intent);
        return 0;
    }
}

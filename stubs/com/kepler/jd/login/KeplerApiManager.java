// Stand-in for the JD Kepler SDK, which no registry here serves: opens a URL in the JD app with an
// intent and reports through OpenAppAction whether the app took it.
package com.kepler.jd.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.sdk.bean.KelperTask;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

public class KeplerApiManager {

    public static final String JD = "com.jingdong.app.mall";

    private static final KeplerApiManager service = new KeplerApiManager();

    public static KeplerApiManager getWebViewService() {
        return service;
    }

    public KelperTask openJDUrlPage(String url, KeplerAttachParameter parameter, Context context,
                                    OpenAppAction action, int timeout) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(JD)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            action.onStatus(OpenAppAction.OpenAppAction_result_NoJDAPP);
        } else {
            context.startActivity(intent);
            action.onStatus(OpenAppAction.OpenAppAction_result_APP);
        }
        return new KelperTask();
    }
}

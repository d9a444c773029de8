package cn.velvofen.common;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

public class function {

    /** The server's count of unread notices for this token, as text; "0" when the request fails. */
    public static String get_notice_num(String token) {
        String num = HttpUnit.HttpGet(config.app_api + "?action=notice_num&token=" + token);
        return num.isEmpty() ? "0" : num;
    }

    public static boolean is_agree_StoragePermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isInstallApk(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * For a page's WebViewClient: an http(s) link to another host than the app's server opens
     * outside the app, so that no foreign page gets the `js` bridge; true when it was handed on.
     */
    public static boolean openOutside(Context context, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && !Uri.parse(config.app_api).getHost().equalsIgnoreCase(uri.getHost())) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                System.out.println("出错了" + e.getMessage());
            }
            return true;
        }
        return false;
    }
}

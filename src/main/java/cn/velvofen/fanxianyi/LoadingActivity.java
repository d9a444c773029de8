/*
 * Decides where the app goes at launch. When online and the privacy agreement is stored, onCreate
 * waits 2 s or for a logo tap, then goInBackground runs GotoActivity on a worker thread.
 * GotoActivity checks reachability and stores a default language if none is set. It then asks the
 * server about updates and opens one target, chosen in this order: update page, first-run landing
 * page, deep-link page, server-enabled boot page, or MainActivity. The static first_init_flag,
 * flipped in onResume, sends any resume after the first straight to MainActivity.
 */
package cn.velvofen.fanxianyi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.velvofen.common.HttpUnit;
import cn.velvofen.common.NetworkUtil;
import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.config;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends AppCompatActivity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    public ImageView loading;
    /**
     * Static, so it lasts for the whole process. onResume sets it to "no" on the first resume.
     * After that, every resume of any LoadingActivity instance in the process goes straight to
     * MainActivity, and that includes a newly created instance.
     */
    public static String first_init_flag = "yes";
    /**
     * Holds "yes" or "no". It is written by IsLogin on the main thread just before each
     * goInBackground call and read later on the worker thread.
     */
    public static String lg;
    /** Runs the 2 s timer below; a logo tap or a later resume takes its place. */
    private Handler timer = new Handler();




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the system only brought an existing task to the front, this copy closes at once,
        // before any layout, timer or listener is set up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
        finish();
            return;
        }
        setContentView(R.layout.activity_loading);

        if(NetworkUtil.isNetworkAvailable(LoadingActivity.this) == true) {

            // With no stored agreement, the privacy page opens and this activity finishes. No
            // timer is posted, so GotoActivity does not run during this launch.
            if (IsAgreePrivate(this).equals("no") ){
                Intent i = new Intent(this, WebviewActivity.class);

                // 在此处添加需要传递给Activity的数据
                Bundle bundle = new Bundle();
                bundle.putString("action", "webUrlBlank");
                bundle.putString("url",config.privateUrl);
                bundle.putString("title","Pirvate_title");

                i.putExtras(bundle);

                startActivity(i);
                finish();
                return;

            }


            // Tapping the logo navigates immediately instead of waiting for the 2000 ms timer
            // below, which it cancels. GotoActivity calls the server, so it runs off the main
            // thread.
            ImageView loading = findViewById(R.id.mlogo);
            loading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timer.removeCallbacksAndMessages(null);
                    lg = IsLogin(LoadingActivity.this);
                    goInBackground();
                }
            });

            // Posted on the main thread. The logo tap and onResume both clear it with
            // removeCallbacksAndMessages(null), so only one of these paths goes on to navigate.
            timer.postDelayed(new Runnable() {
                public void run() {
                    lg = IsLogin(LoadingActivity.this);
                    goInBackground();
                }
            }, 2000);


        }else{
            //  alert!
            Toast.makeText(this,"网络不可用，请设置无线网络~",Toast.LENGTH_SHORT).show();

            // Offline, no timer is posted, so the splash stays until a tap. Each tap checks the
            // network again before going on.
            ImageView loading = findViewById(R.id.mlogo);
            loading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(NetworkUtil.isNetworkAvailable(LoadingActivity.this) == true) {
                        lg = IsLogin(LoadingActivity.this);
                        goInBackground();
                    }else{
                        //  alert!
                        Toast.makeText(LoadingActivity.this,"网络不可用，请设置无线网络!",Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }


    }

    /** Runs GotoActivity on a thread of its own, so that its server calls don't hold the screen. */
    private void goInBackground() {
        new Thread(new Runnable() {
            public void run() {
                GotoActivity(lg, LoadingActivity.this);
            }
        }).start();
    }

    /**
     * TextUtils.isEmpty treats null and "" the same way, so a missing token gives "no".
     */
    protected String IsLogin(Context context){
        Sharedpreferences sharedpreferences = new Sharedpreferences(context);
        if (TextUtils.isEmpty(sharedpreferences.getData("token"))) {
            return "no";
        } else {
            return "yes";
        }
    }

    /**
     * Same test on the IsAgreePrivate key: any non-empty stored value counts as agreed.
     */
    protected String IsAgreePrivate(Context context){
        Sharedpreferences sharedpreferences = new Sharedpreferences(context);
        if (TextUtils.isEmpty(sharedpreferences.getData("IsAgreePrivate"))) {
            return "no";
        } else {
            return "yes";
        }
    }


    /**
     * Runs on the worker thread started by goInBackground. Each branch below opens at most one
     * screen and then returns, so the order of the checks sets priority. A failed ping opens
     * nothing.
     */
    protected void GotoActivity(String lg, Context context){

        // On failure, the toast is posted to the UI thread because Toast needs a Looper thread.
        // The splash then stays, and a logo tap can retry.
        if (HttpUnit.ping() !=true){

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "检测到网络不可用", Toast.LENGTH_LONG).show();
                }
            });

            return;
        }


        // config .lang；
        Sharedpreferences sharedpreferences = new Sharedpreferences(LoadingActivity.this);
        // A language is written only when none is stored, so a choice saved elsewhere is kept.
        if (sharedpreferences.getData("lang") == "") {
            String lang = Locale.getDefault().toString();
            // Only zh_TW and zh_HK, with or without a script such as "_#Hant", map to "zh_hk".
            // Every other locale, including non-Chinese ones, is stored as "zh_cn".
            if (lang.startsWith("zh_TW") || lang.startsWith("zh_HK")) {
                sharedpreferences.saveData("lang", "zh_hk");
            } else {
                sharedpreferences.saveData("lang", "zh_cn");
            }
        }


        // 调用检查更新
        String mToken = sharedpreferences.getData("token");
        // The stored token goes into the query unchanged. clogin in the login screens saves it
        // already URL-encoded.
        String urlStr = config.getversionUrl + "&token=" + mToken;
        String version_code = HttpUnit.HttpGet(urlStr);
        System.out.println("check_update:" + version_code);
        // Stays "no" unless the server answers with status success, so a failed or unparsable
        // reply skips the boot page.
        String is_open_loading="no";
        try {
            JSONObject versionInfo = new JSONObject(version_code);
            if (versionInfo.getString("status").equals("success")) {
                String versionCode = versionInfo.getString("versionCode");
                is_open_loading = versionInfo.getString("is_open_loading");

                // Falls back to 0 if the package lookup fails, which makes any server versionCode
                // above 0 count as newer.
                int oldVersion = 0;
                try {
                    oldVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Compared as numbers: for example, server "105" against installed 104 opens the
                // update page. This branch returns without finish(). When the user comes back,
                // onResume finds the flag already "no" and opens MainActivity.
                if(Integer.parseInt(versionCode)>oldVersion){
                    System.out.println("有新版本了");
                    // 弹出更新通知
                    Intent i = new Intent(LoadingActivity.this, WebviewActivity.class);
                    // 在此处添加需要传递给Activity的数据
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "webUrlBlank");
                    bundle.putString("url",config.update_app);
                    bundle.putString("title","更新APP");
                    i.putExtras(bundle);
                    startActivity(i);

                    return;
                }
            }
        } catch (JSONException e) {
            System.out.println("error");
            e.printStackTrace();
        }


        //app第一次启动 加载着陆页
        if (sharedpreferences.getData("isFirstLogin")== ""){
            // Saved before the landing page opens, so the next launch skips this branch even if
            // the page is closed early.
            sharedpreferences.saveData("isFirstLogin", "yes");

            Intent i = new Intent(LoadingActivity.this, WebviewActivity.class);

            // 在此处添加需要传递给Activity的数据
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrlBlank");
            bundle.putString("url",config.loading_page);
            bundle.putString("title","着陆页");

            i.putExtras(bundle);
            startActivity(i);
            LoadingActivity.this.finish();
            return;

        }


        // 处理自定义协议
        Intent intent = getIntent();


        // A launch through a custom scheme carries a Uri whose url query parameter names the page
        // to open. A missing url, or the value "homepage", falls through to the normal start.
        Uri data = intent.getData();
        if(data != null) {


            String url = data.getQueryParameter("url");

            if (url != null && !url.equals("homepage")) {
                // For example, a url with no '?' gains "?f=scheme". A url that already has a query
                // is left as it is.
                if (url.indexOf("?") == -1) {
                    url = url + "?f=scheme";
                }
                String action = data.getQueryParameter("web");


                // Only webUrl and webUrlBlank are passed on. A missing or unknown value of the web
                // parameter becomes webUrl.
                if (action == null || (!(action.equals("webUrl")) && !(action.equals("webUrlBlank")))) {
                    action = "webUrl";
                }
                String title = "";

                // Opens only paths containing "commission/" on a host that isAppPage accepts. Any
                // other url is ignored, and the launch continues below.
                if (url.indexOf("commission/") != -1 && isAppPage(url)) {
                    Intent i = new Intent(LoadingActivity.this, WebviewActivity.class);

                    // 在此处添加需要传递给Activity的数据
                    Bundle bundle = new Bundle();
                    bundle.putString("action", action);
                    bundle.putString("url", url);
                    bundle.putString("title", title);

                    i.putExtras(bundle);

                    startActivity(i);
                    LoadingActivity.this.finish();
                    return;
                }

            }


        }

        if (is_open_loading.equals("yes")) {

            Intent i = new Intent(LoadingActivity.this, WebviewActivity.class);

            // 在此处添加需要传递给Activity的数据
            Bundle bundle = new Bundle();
            bundle.putString("action", "webUrlBlank");
            // The parameter is joined with '&', so it parses as a query parameter only when
            // config.loading_page already contains '?'.
            bundle.putString("url", config.loading_page+"&action=loading_kaiji");
            bundle.putString("title", "打开开机页面");

            i.putExtras(bundle);
            startActivity(i);
            LoadingActivity.this.finish();

        }else {

            Intent go = new Intent(LoadingActivity.this, MainActivity.class);
            startActivity(go);
            LoadingActivity.this.finish();
        }
    }


    /**
     * Accepts only http or https, matched ignoring case, whose host equals the host of
     * config.app_api or config.loading_page. A url with no scheme or host, such as a relative
     * path, returns false, and so does any other scheme. Null config entries are skipped.
     */
    private boolean isAppPage(String url) {
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        if (scheme == null || host == null
                || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
            return false;
        }
        String[] appUrls = {config.app_api, config.loading_page};
        for (String appUrl : appUrls) {
            if (appUrl != null && host.equalsIgnoreCase(Uri.parse(appUrl).getHost())) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onResume() {

        // The first resume after launch only flips the flag, leaving the timer or tap to navigate.
        // A later resume, for example returning from the update page, cancels any pending timer
        // and opens MainActivity directly.
        if (first_init_flag.equals("yes")) {
            first_init_flag = "no";
        } else {
            timer.removeCallbacksAndMessages(null);
            Intent go = new Intent(LoadingActivity.this, MainActivity.class);
            startActivity(go);
            LoadingActivity.this.finish();
        }
        super.onResume();
    }

}

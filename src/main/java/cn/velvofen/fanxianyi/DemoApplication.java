/*
 * On each process start, saves the device's ANDROID_ID under deviceIMEI only while that key is
 * still empty, so later launches keep the first value; setMainActivity keeps a static MainActivity
 * reference.
 */
package cn.velvofen.fanxianyi;

import android.app.Application;
import android.provider.Settings;

import cn.velvofen.common.Sharedpreferences;

public class DemoApplication extends Application {

    private static MainActivity mainActivity;

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Sharedpreferences pf = new Sharedpreferences(this);
        if (pf.getData("deviceIMEI").equals("")) {
            pf.saveData("deviceIMEI", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }
}

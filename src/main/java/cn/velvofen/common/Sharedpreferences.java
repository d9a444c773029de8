package cn.velvofen.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store. getData returns "" for a key never stored.
 */
public class Sharedpreferences {

    private SharedPreferences sp;

    public Sharedpreferences(Context context) {
        sp = context.getSharedPreferences("fanxianyi", Context.MODE_PRIVATE);
    }

    public String getData(String key) {
        return sp.getString(key, "");
    }

    public void saveData(String key, String value) {
        sp.edit().putString(key, value).commit();
    }
}

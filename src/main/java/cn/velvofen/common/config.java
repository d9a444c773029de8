/*
 * Holds the app's endpoints as static strings built by concatenation when the class is
 * initialized, so they take whatever server address is in force at that moment, and setting the
 * property later changes none of them. Every page URL shares one base, server + "/page?action=",
 * with the page's name appended.
 */
package cn.velvofen.common;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * The app's addresses and keys. Every URL derives from the server's address, the system property
 * fanxianyi.server (default http://localhost:8080).
 */
public class config {

    public static String server = System.getProperty("fanxianyi.server", "http://localhost:8080");

    public static String app_api = server + "/api";
    /**
     * url_api is the same string as app_api, not a separate endpoint.
     */
    public static String url_api = app_api;
    public static String getversionUrl = app_api + "?action=get_version";
    public static String wxApiUrl = server + "/wxlogin";

    public static String page = server + "/page?action=";
    public static String privateUrl = page + "privacy";
    public static String update_app = page + "update_app";
    public static String loading_page = page + "loading";
    public static String loginUrl = page + "login";
    public static String loginAccountUrl = page + "login_account";
    public static String indexUrl = page + "index";
    public static String mallUrl = page + "mall";
    public static String shoppingUrl = page + "shopping";
    public static String hometUrl = page + "home";
    public static String settingUrl = page + "setting";
    public static String shareGuideUrl = page + "share_guide";
    public static String orderListUrl = page + "order_list";
    public static String tixianUrl = page + "tixian";
    public static String setTixianAccountUrl = page + "set_tixian_account";
    public static String detailUrl = page + "detail";
    public static String searchUrl = page + "search";
    public static String searchResultUrl = page + "search_result";
    public static String download_app = page + "download_app";

    /** Put before every URL that WebviewActivity is handed; those URLs are absolute. */
    public static String defaultRoute = "";

    public static String Pic_Dir = "fanxianyi";

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Null until something assigns it, so code using it must run after that assignment.
     */
    public static IWXAPI wx_api;
}

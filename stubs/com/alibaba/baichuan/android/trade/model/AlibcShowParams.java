// Stand-in for the Taobao trade SDK's show parameters: holds the URL the Taobao app returns to.
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {

    private String backUrl;

    public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }

    public String getBackUrl() {
        return backUrl;
    }
}

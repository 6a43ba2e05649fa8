package com.tencent.ugc;

import android.content.Context;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): keeps the licence that the
 * plugins set; checks nothing.
 */
public class TXUGCBase {
    private static TXUGCBase sInstance;
    private String mLicenceUrl;
    private String mLicenceKey;

    public static synchronized TXUGCBase getInstance() {
        if (sInstance == null) sInstance = new TXUGCBase();
        return sInstance;
    }

    public void setLicence(Context context, String url, String key) {
        mLicenceUrl = url;
        mLicenceKey = key;
    }
}

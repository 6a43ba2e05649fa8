package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for uni-app's runtime (not served): the page instance that the runtime hands to each
 * plugin. Only the members that the plugins call.
 */
public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}

package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for uni-app's runtime (not served): the base of a module; the runtime sets
 * mWXSDKInstance before it calls the module's methods, and passes the page's permission answers
 * to onRequestPermissionsResult.
 */
public abstract class UniModule {
    public UniSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

/*
 * Receives WeChat OAuth callbacks; all of its behavior comes from the inherited uni-app base
 * activity.
 */
package com.torrevio.dz.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}

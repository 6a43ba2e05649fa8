/*
 * Receives WeChat Pay callbacks; all of its behavior comes from the inherited uni-app base
 * activity.
 */
package com.torrevio.dz.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}

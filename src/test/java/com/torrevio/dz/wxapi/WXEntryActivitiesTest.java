/*
 * Checks that the two WeChat callback activities are exported in the manifest and resolve from an
 * explicit intent, and that each one finishes as soon as it is set up. The payment activity must
 * also finish with RESULT_CANCELED.
 */
package com.torrevio.dz.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {

    /** The WeChat app starts each activity by its class name, as an exported manifest entry. */
    private Intent wechatIntent(String className) throws Exception {
        // The manifest entry is looked up through the PackageManager, which fails if no activity
        // with that name is declared.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName("com.torrevio.dz", className);
        ActivityInfo info = pm.getActivityInfo(component, 0);
        assertTrue(className + " must be exported", info.exported);
        // The intent carries the command-type extra set to 1, and it must resolve to a declared
        // activity.
        Intent intent = new Intent().setComponent(component).putExtra("_wxapi_command_type", 1);
        assertNotNull(pm.resolveActivity(intent, 0));
        return intent;
    }

    @Test
    public void signInCallbackStartsFromItsManifestEntryAndFinishes() throws Exception {
        Intent intent = wechatIntent("com.torrevio.dz.wxapi.WXEntryActivity");
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // The sign-in callback is expected to be finishing right after setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paymentCallbackFinishesAnsweringNotPaid() throws Exception {
        Intent intent = wechatIntent("com.torrevio.dz.wxapi.WXPayEntryActivity");
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // The payment callback finishes with RESULT_CANCELED set as its result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}

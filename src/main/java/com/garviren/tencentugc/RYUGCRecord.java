/*
 * Hosts a camera preview inside a uni-app component and exposes JavaScript-callable methods that
 * forward to a shared TXUGCRecord for recording, beauty and filter, background music, voice
 * effects, snapshots and recorded-part management. init has to run first: it asks for permissions,
 * sets the licence, decides the isAuth flag, creates the two preview configs and fetches the
 * recorder with its beauty and parts managers, all of which later methods read from fields.
 * startCameraSimple or startCameraCustom then adds a TXCloudVideoView to the container at a
 * rectangle scaled by dipToPix, and stopCameraPreview removes it again. Several methods translate
 * JavaScript integer codes through RYUGCRecordDataModel's hy methods before calling the recorder,
 * and every method answers through the callbackSucc, callbackFail and callbackParam helpers. The
 * two listener pairs keep their callbacks alive so that recorder and music events can keep
 * reaching JavaScript.
 */
package com.garviren.tencentugc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;
import com.tencent.ugc.TXUGCBase;
import com.tencent.ugc.TXUGCPartsManager;
import com.tencent.ugc.TXUGCRecord;
import com.tencent.ugc.TXVideoEditConstants;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Five methods are marked uiThread = true because they touch views or the preview:
 * startCameraSimple, startCameraCustom, updateRecordView, setVideoResolution and
 * stopCameraPreview. Every other exposed method is marked false, and the marking decides which
 * thread the uni-app bridge runs each call on.
 */
public class RYUGCRecord extends UniComponent {

    /**
     * Root of the inflated ugc_record layout. Only its container child is handed to the framework
     * as the host view, and this field keeps the root referenced.
     */
    private View mUgcRecordLayout;
    /**
     * Assigned in init from TXUGCRecord.getInstance and set to null by destroy. Almost every
     * exposed method dereferences it, so init must have run before them.
     */
    private TXUGCRecord mRecord;
    /**
     * Created in init and reused by every startCameraSimple call. Each call changes only the
     * fields whose keys appear in config, so a setting from an earlier call stays in place when a
     * later call leaves it out.
     */
    private TXRecordCommon.TXUGCSimpleConfig mSimpleConfig;
    /**
     * Same lifecycle as mSimpleConfig, but used by startCameraCustom. Fields not named in a call
     * keep their earlier or default values.
     */
    private TXRecordCommon.TXUGCCustomConfig mCustomConfig;
    /**
     * Obtained from mRecord in init and used by the beauty and filter methods, each of which first
     * checks isAuth. destroy sets it to null.
     */
    private TXBeautyManager mBeautyManager;
    /**
     * Parts manager obtained from mRecord in init. It backs getDuration, getVideoPathList and the
     * delete and insert part methods.
     */
    private TXUGCPartsManager mPartManager;
    /**
     * The preview view that is currently attached. It is null until a startCamera call runs and
     * again after stopCameraPreview. updateRecordView dereferences it without a check.
     */
    private TXCloudVideoView mRecordView;
    /**
     * Holds the singleton from RYUGCRecordDataModel.getInstance, which stores the docPath and
     * provides the hy translation methods plus the jsRecordResult and jsImage converters. destroy
     * sets it to null.
     */
    private RYUGCRecordDataModel mDataModel;//录制数据模型
    /**
     * The host view returned to the framework. Preview views are added to it as children, and each
     * child is placed by its left and top margins.
     */
    private RelativeLayout mContainer;
    /**
     * docPath as given to init. It is also forwarded to the data model with setPath, and init
     * rejects calls that lack it.
     */
    private String mDocPath;
    /**
     * Set only by init. It is true only when isServerAuth is requested and the server check
     * passes. It gates updateRecordView and the beauty and filter methods, which answer with code
     * 110 when it is false.
     */
    private boolean isAuth;//是否授权


    /**
     * Passes the instance, parent and component data straight to UniComponent. Recorder state is
     * not created until init is called.
     */
    public RYUGCRecord(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        // Inflated with no parent. The root is kept in a field, and the container found inside it
        // is what the framework places on the page.
        mUgcRecordLayout = View.inflate(getContext(), R.layout.ugc_record, null);
        mContainer = mUgcRecordLayout.findViewById(R.id.container);
        return mContainer;
    }

    /**
     * 腾讯云短视频相关api
     * 包括录制、滤镜&美颜设置、BGM、变声混响、视频片段管理等功能
     */

    /********************************************** init、licence、创建视图 **********************************************/

    /**
     * init 必须放在最前面
     *
     * @param data     {
     *                 isServerAuth: true,//是否服务器授权
     *                 docPath:"",//必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径
     *                 licence: {
     *                 url: "",//licence 的url
     *                 key: "",//licence 的key
     *                 },
     *                 }
     * @param callback {
     *                 status: true,//调用是否成功
     *                 code: xxxxx,//错误码(如果发生错误才会出现错误码)
     *                 msg: "成功"//返回错误说明(如果发生错误才会出现)
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject data, UniJSCallback callback) {
        // Runs before any validation, so permissions are requested even when this call then fails
        // for a missing licence. requestPermissions does not block, so init continues without
        // waiting for the user's answer.
        checkPermission();
        // A missing licence object answers with code 911 and returns before any recorder objects
        // are created, so mRecord stays null and later calls have nothing to use.
        if (!data.containsKey("licence")) {
            this.callbackFail(callback, "licence参数为必填");
            return;
        }
        //licence授权
        JSONObject licence = data.getJSONObject("licence");
        // getString gives null for an absent key. The key and url are passed to setLicenceUrl and
        // to the auth payload unchanged.
        String licenceKey = licence.getString("key");
        String licenceUrl = licence.getString("url");
        // The licence is registered before TXUGCRecord.getInstance is called further down, so the
        // recorder is created after the licence is set.
        setLicenceUrl(licenceUrl, licenceKey);
        //是否服务器授权
        if (data.containsKey("isServerAuth") && data.getBooleanValue("isServerAuth")) {
            String appPackage = getContext().getPackageName();
            // The payload carries the licence key, this app's package name and the fixed module
            // name "ugc".
            JSONObject dataJSON = new JSONObject();
            dataJSON.put("licenceKey", licenceKey);
            dataJSON.put("packageName", appPackage);
            dataJSON.put("module", "ugc");
            // The result of checkAuth for "/app/ugc/auth" with this payload sets isAuth directly.
            // The call runs on whatever thread the bridge uses for this method, since init is
            // marked uiThread = false.
            isAuth = RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", dataJSON);
        } else {
            isAuth = false;
        }
        // Every component instance gets the same model object from getInstance, so the docPath set
        // below is shared.
        mDataModel = RYUGCRecordDataModel.getInstance();
        // New config objects replace any from an earlier init, which drops settings made by
        // earlier startCamera calls.
        mSimpleConfig = new TXRecordCommon.TXUGCSimpleConfig();
        mCustomConfig = new TXRecordCommon.TXUGCCustomConfig();
        // The recorder, beauty manager and parts manager are fetched in this order because the
        // last two come from the recorder itself.
        mRecord = TXUGCRecord.getInstance(getContext());
        mBeautyManager = mRecord.getBeautyManager();
        mPartManager = mRecord.getPartsManager();
        // docPath is checked only after all recorder objects exist. A call without it therefore
        // leaves the recorder usable but answers with code 110 and the docPath message instead of
        // success.
        if (data.containsKey("docPath")) {
            mDocPath = data.getString("docPath");
            mDataModel.setPath(mDocPath);//保存docPath
            callbackSucc(callback);
        } else {
            this.callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
        }
    }

    /**
     * setRecordListener
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 }
     */
    UniJSCallback mRecordListenerCallback;
    /**
     * The listener built by setRecordListener. It is kept in a field so that removeRecordListener
     * can drop the reference.
     */
    TXRecordCommon.ITXVideoRecordListener mRecordListener;

    @UniJSMethod(uiThread = false)
    public void setRecordListener(JSONObject data, UniJSCallback callback) {
        // The callback is stored in a field, and each listener method reads that field when an
        // event arrives. Clearing it in removeRecordListener therefore silences events even if the
        // recorder still holds the listener.
        this.mRecordListenerCallback = callback;
        // A new listener is built on every call. Together with the overwritten callback field,
        // only the most recent JavaScript callback receives events.
        this.mRecordListener = new TXRecordCommon.ITXVideoRecordListener() {
            @Override
            public void onRecordEvent(int i, Bundle bundle) {
                // The null guard lets events that arrive after removeRecordListener be dropped
                // quietly instead of throwing.
                if (mRecordListenerCallback == null) return;
                JSONObject call = new JSONObject();
                call.put("eventType", "onRecordEvent");
                // The integer event code from the recorder is sent unchanged; it is not translated
                // through the data model.
                call.put("event", i);
                mRecordListenerCallback.invokeAndKeepAlive(call);
            }

            @Override
            public void onRecordProgress(long l) {
                if (mRecordListenerCallback == null) return;
                JSONObject call = new JSONObject();
                call.put("eventType", "onRecordProgress");
                // Progress is forwarded as the long value the recorder reports, under the key
                // milliSecond.
                call.put("milliSecond", l);
                mRecordListenerCallback.invokeAndKeepAlive(call);
            }

            @Override
            public void onRecordComplete(TXRecordCommon.TXRecordResult txRecordResult) {
                if (mRecordListenerCallback == null) return;
                // The recorder's result object is converted by the data model's jsRecordResult
                // into JSON before it is wrapped under the key result.
                JSONObject result = mDataModel.jsRecordResult(txRecordResult);
                JSONObject call = new JSONObject();
                call.put("eventType", "onRecordComplete");
                call.put("result", result);
                mRecordListenerCallback.invokeAndKeepAlive(call);
            }
        };
        // Registering the listener replaces whatever listener the recorder held before.
        mRecord.setVideoRecordListener(mRecordListener);
        JSONObject success = new JSONObject();
        success.put("status", true);
        // The confirmation uses invokeAndKeepAlive on the same callback that later carries events.
        // A plain invoke would be a one-time call and would end that callback.
        mRecordListenerCallback.invokeAndKeepAlive(success);
    }

    /**
     * removeRecordListener
     *
     * @param data     {}
     * @param callback {
     *                 status:true
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void removeRecordListener(JSONObject data, UniJSCallback callback) {
        // The callback field is cleared first, so any event already on its way hits the null guard
        // in the listener.
        if (mRecordListenerCallback != null) {
            mRecordListenerCallback = null;
        }
        // The recorder is detached from the listener as well, so it stops calling into this
        // component.
        mRecord.setVideoRecordListener(null);
        mRecordListener = null;
        callbackSucc(callback);
    }

    /**
     * destroy
     *
     * @param data     {}
     * @param callback {
     *                 status:true
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void destroy(JSONObject data, UniJSCallback callback) {
        // After this method the data model, recorder and both managers are null, so init must run
        // again before any other method that uses them.
        mDataModel = null;
        // release is called before the field is set to null, because the null field could not be
        // released afterwards.
        mRecord.release();
        mRecord = null;
        mBeautyManager = null;
        mPartManager = null;
        callbackSucc(callback);
    }

    /**
     * 创建视图，使用推荐配置开启自定义相机进行视频录制
     * TXUGCSimpleConfig方式方便开发者快速接入
     *
     * @param data     {
     *                 rect: {           //视图大小
     *                 x: xxxxx,
     *                 y: xxxxx,
     *                 w: xxxxx,
     *                 h: xxxxx
     *                 },
     *                 config: {          // 录制时的部分配置信息
     *                 videoQuality: xxxxx,    //视频质量
     *                 isFrontCamera: xxxxx,  // 是否为前置摄像头
     *                 minDuration: xxxxx,    // 最短录制时长（单位：毫秒）
     *                 maxDuration: xxxxx,     // 最大录制时长（单位：毫秒）
     *
     *                 isTouchFocus: xxxxx,   // 是否开启手触对焦功能
     *                 isNeedEdit: xxxxx,     // 是否需要编辑
     *                 }
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = true)
    public void startCameraSimple(JSONObject data, UniJSCallback callback) {
        // A missing rect answers with code 911 and returns before the preview or config is
        // touched.
        if (!data.containsKey("rect")) {
            this.callbackFail(callback, "rect参数为必填");
            return;
        }
        //配置容器
        JSONObject rect = data.getJSONObject("rect");
        // Each rect value is scaled by densityDpi/160 before use; see dipToPix.
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));
        // Width and height become the view size, and x and y become left and top margins inside
        // the RelativeLayout container. For example, rect {x:10, y:20, w:300, h:400} at 480 dpi
        // gives margins of 30 and 60 and a size of 900 by 1200 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);
        // Every call replaces the earlier view with a new one, so stopCameraPreview removes the
        // only one.
        if (mRecordView != null) mContainer.removeView(mRecordView);
        // A new TXCloudVideoView is created for every call, so the preview always renders into a
        // view that has just been attached to the container.
        mRecordView = new TXCloudVideoView(getContext());
        mContainer.addView(mRecordView, params);
        //设置录制模式
        if (data.containsKey("config")) {
            JSONObject config = data.getJSONObject("config");
            if (config.containsKey("videoQuality")) {
                int videoQuality = config.getIntValue("videoQuality");
                // The JavaScript quality number is mapped to the recorder's constant by the data
                // model's hyVideoQuality before it is stored.
                videoQuality = mDataModel.hyVideoQuality(videoQuality);
                mSimpleConfig.videoQuality = videoQuality;
            }
            if (config.containsKey("isFrontCamera")) {
                boolean isFrontCamera = config.getBooleanValue("isFrontCamera");
                mSimpleConfig.isFront = isFrontCamera;
            }
            if (config.containsKey("minDuration")) {
                int minDuration = config.getIntValue("minDuration");
                // The minimum and maximum durations are stored as given, in the milliseconds the
                // JavaScript side passes.
                mSimpleConfig.minDuration = minDuration;
            }
            if (config.containsKey("maxDuration")) {
                int maxDuration = config.getIntValue("maxDuration");
                mSimpleConfig.maxDuration = maxDuration;
            }
            if (config.containsKey("isTouchFocus")) {
                boolean isTouchFocus = config.getBooleanValue("isTouchFocus");
                mSimpleConfig.touchFocus = isTouchFocus;
            }
            if (config.containsKey("isNeedEdit")) {
                boolean isNeedEdit = config.getBooleanValue("isNeedEdit");
                mSimpleConfig.needEdit = isNeedEdit;
            }
        }
        // The recorder's integer result decides the reply: 0 means success, and any other value
        // becomes the failure code.
        int result = mRecord.startCameraSimplePreview(mSimpleConfig, mRecordView);
        // Message choice for this method: 0 answers success, -2 gives the encoder message, 1 gives
        // the camera-not-closed message, and any other code gets the generic "操作失败". In every
        // failure case the raw result is the code.
        if (result == 0) {
            callbackSucc(callback);
        } else {
            String msg = "操作失败";
            if (result == -2) {
                msg = "编码器初始化失败";
            } else if (result == 1) {
                msg = "摄像头尚未关闭 请先调用stopCameraPreview关闭";
            }
            callbackFail(callback, result, msg);
        }
    }

    /**
     * 创建视图，使用自定义的配置开启自定义相机进行视频录制
     * TXUGCCustomConfig方式允许开发者进一步细化
     *
     * @param data     {
     *                 rect: {           //视图大小
     *                 x: xxxxx,
     *                 y: xxxxx,
     *                 w: xxxxx,
     *                 h: xxxxx
     *                 },
     *                 config: {          // 录制时的部分配置信息（包括分辨率、码率、帧率等）
     *                 videoResolution: xxxxx, //视频分辨率
     *                 videoFps: xxxxx,
     *                 videoBitratePIN: xxxxx,
     *                 isFrontCamera: xxxxx,
     *                 enableAEC: xxxxx,
     *                 enableAGC: xxxxx,
     *                 enableANS: xxxxx,
     *                 videoGop: xxxxx,        // 关键帧间隔
     *                 audioSampleRate: xxxxx  // 音频采样率
     *
     *                 minDuration: xxxxx   //最短录制时长（单位:毫秒）
     *                 maxDuration: xxxxx   //最大录制时长（单位:毫秒）
     *
     *                 isTouchFocus: xxxxx //是否开启手触对焦功能
     *                 isNeedEdit: xxxxx   //是否需要编辑
     *                 }
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = true)
    public void startCameraCustom(JSONObject data, UniJSCallback callback) {
        // Validates and places the view in the same way as startCameraSimple, but stores its
        // settings in mCustomConfig and starts the preview with startCameraCustomPreview.
        if (!data.containsKey("rect")) {
            this.callbackFail(callback, "rect参数为必填");
            return;
        }
        //配置容器
        JSONObject rect = data.getJSONObject("rect");
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);
        // Any earlier preview view is removed before the new one is added, so the container holds
        // at most one view from these methods.
        if (mRecordView != null) mContainer.removeView(mRecordView);
        mRecordView = new TXCloudVideoView(getContext());
        mContainer.addView(mRecordView, params);
        //设置录制模式
        if (data.containsKey("config")) {
            JSONObject config = data.getJSONObject("config");
            if (config.containsKey("videoResolution")) {
                int videoResolution = config.getIntValue("videoResolution");
                // The resolution is translated by hyVideoResolution. The frame rate, bitrate, GOP
                // and durations below are stored as given.
                videoResolution = mDataModel.hyVideoResolution(videoResolution);
                mCustomConfig.videoResolution = videoResolution;
            }
            if (config.containsKey("videoFps")) {
                int videoFps = config.getIntValue("videoFps");
                mCustomConfig.videoFps = videoFps;
            }
            if (config.containsKey("videoBitratePIN")) {
                int videoBitratePIN = config.getIntValue("videoBitratePIN");
                // The JavaScript key is videoBitratePIN, but the value is written to the config's
                // videoBitrate field.
                mCustomConfig.videoBitrate = videoBitratePIN;
            }
            if (config.containsKey("isFrontCamera")) {
                boolean value = config.getBooleanValue("isFrontCamera");
                mCustomConfig.isFront = value;
            }
            // enableAEC, enableAGC and enableANS are each read as booleans and copied to the
            // config field of the same name.
            if (config.containsKey("enableAEC")) {
                boolean value = config.getBooleanValue("enableAEC");
                mCustomConfig.enableAEC = value;
            }
            if (config.containsKey("enableAGC")) {
                boolean value = config.getBooleanValue("enableAGC");
                mCustomConfig.enableAGC = value;
            }
            if (config.containsKey("enableANS")) {
                boolean value = config.getBooleanValue("enableANS");
                mCustomConfig.enableANS = value;
            }
            if (config.containsKey("videoGop")) {
                int videoGop = config.getIntValue("videoGop");
                mCustomConfig.videoGop = videoGop;
            }
            if (config.containsKey("audioSampleRate")) {
                int audioSampleRate = config.getIntValue("audioSampleRate");
                // The sample rate is translated by hyAudioSampleRate before it is stored, as the
                // resolution is.
                audioSampleRate = mDataModel.hyAudioSampleRate(audioSampleRate);
                mCustomConfig.audioSampleRate = audioSampleRate;
            }
            if (config.containsKey("minDuration")) {
                int minDuration = config.getIntValue("minDuration");
                mCustomConfig.minDuration = minDuration;
            }
            if (config.containsKey("maxDuration")) {
                int maxDuration = config.getIntValue("maxDuration");
                mCustomConfig.maxDuration = maxDuration;
            }
            if (config.containsKey("isTouchFocus")) {
                boolean value = config.getBooleanValue("isTouchFocus");
                mCustomConfig.touchFocus = value;
            }
            if (config.containsKey("isNeedEdit")) {
                boolean value = config.getBooleanValue("isNeedEdit");
                mCustomConfig.needEdit = value;
            }
        }
        // The result decides the reply in the same way as in the simple variant.
        int result = mRecord.startCameraCustomPreview(mCustomConfig, mRecordView);
        if (result == 0) {
            callbackSucc(callback);
        } else {
            // Here -2 gives the encoder message and -1 gives the camera-not-closed message. Other
            // non-zero codes get "操作失败", and the raw result is always the code.
            String msg = "操作失败";
            if (result == -2) {
                msg = "编码器初始化失败";
            } else if (result == -1) {
                msg = "摄像头尚未关闭 请先调用stopCameraPreview关闭";
            }
            callbackFail(callback, result, msg);
        }
    }

    /**
     * 更新录制视图的位置、大小与层级
     *
     * @param data     {
     *                 rect: {           //视图大小
     *                 x: xxxxx,
     *                 y: xxxxx,
     *                 w: xxxxx,
     *                 h: xxxxx
     *                 },
     *                 isFront: xxxxx     //录制控件是否置于最前
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = true)
    public void updateRecordView(JSONObject data, UniJSCallback callback) {
        // Unlike startCameraSimple and startCameraCustom, this method is blocked when isAuth is
        // false. In that case it answers with code 110 and changes nothing.
        if (!isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        //设置视图大小
        if (data.containsKey("rect")) {
            JSONObject rect = data.getJSONObject("rect");
            int x = dipToPix(rect.getIntValue("x"));
            int y = dipToPix(rect.getIntValue("y"));
            int w = dipToPix(rect.getIntValue("w"));
            int h = dipToPix(rect.getIntValue("h"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
            //修改视图大小
            mRecordView.setLayoutParams(params);
        }
        //是否置于最前
        if (data.containsKey("isFront") && data.getBooleanValue("isFront")) {
            // bringToFront changes the child order, and requestLayout and invalidate follow so
            // that the container measures and redraws with the preview on top.
            mRecordView.bringToFront();
            mContainer.requestLayout();
            mContainer.invalidate();
        }
        // Success is reported whether or not either key was present; a call with neither key is a
        // no-op that still succeeds.
        callbackSucc(callback);
    }


    /******************************************** 视频录制相关 ********************************************/

    /**
     * 设置视频分辨率
     *
     * @param data     {
     *                 resolution:1//分辨率
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = true)
    public void setVideoResolution(JSONObject data, UniJSCallback callback) {
        // A missing resolution answers with code 110. Otherwise the value goes through
        // hyVideoResolution before it reaches the recorder.
        if (!data.containsKey("resolution")) {
            this.callbackParam(callback, "resolution参数为必填");
            return;
        }
        int resolution = data.getIntValue("resolution");
        resolution = mDataModel.hyVideoResolution(resolution);
        // Applied directly to the recorder and not through mCustomConfig, so a later
        // startCameraCustom with videoResolution writes only the config.
        mRecord.setVideoResolution(resolution);
        callbackSucc(callback);
    }

    /**
     * 设置视频渲染模式
     *
     * @param data     {
     *                 mode:1//渲染模式
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setVideoRenderMode(JSONObject data, UniJSCallback callback) {
        // A missing mode answers with code 110. The value is mapped by hyVideoRenderMode before it
        // reaches the recorder.
        if (!data.containsKey("mode")) {
            this.callbackParam(callback, "mode参数为必填");
            return;
        }
        int mode = data.getIntValue("mode");
        mode = mDataModel.hyVideoRenderMode(mode);
        mRecord.setVideoRenderMode(mode);
        callbackSucc(callback);
    }

    /**
     * 设置视频编码码率
     *
     * @param data     {
     *                 videoBitrate:xxxx//码率
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setVideoBitrate(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("videoBitrate")) {
            this.callbackParam(callback, "videoBitrate参数为必填");
            return;
        }
        // The bitrate is passed to the recorder unchanged, without a data model translation.
        int videoBitrate = data.getIntValue("videoBitrate");
        mRecord.setVideoBitrate(videoBitrate);
        callbackSucc(callback);
    }

    /**
     * 设置手机拉近拉远
     *
     * @param data     {
     *                 distance:xxxx//拉近拉远值
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setZoom(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("distance")) {
            this.callbackParam(callback, "distance参数为必填");
            return;
        }
        // distance is read as an integer and passed unchanged to the recorder's setZoom.
        int distance = data.getIntValue("distance");
        boolean result = mRecord.setZoom(distance);
        // The boolean from setZoom becomes status, so a refused zoom answers {status:false} with
        // no code or msg, unlike the failure replies.
        callbackSucc(callback, result);
    }

    /**
     * 切换摄像头
     *
     * @param data     {
     *                 isFront:true//是否前置摄像头
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void switchCamera(JSONObject data, UniJSCallback callback) {
        // Defaults to true, so a call without isFront switches to the front camera.
        boolean isFront = true;
        if (data.containsKey("isFront")) {
            isFront = data.getBooleanValue("isFront");
        }
        // The recorder's boolean result is sent back as status, as in setZoom.
        boolean result = mRecord.switchCamera(isFront);
        callbackSucc(callback, result);
    }

    /**
     * 打开或关闭闪光灯
     *
     * @param data     {
     *                 enable:true//是否开启闪光灯
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void toggleTorch(JSONObject data, UniJSCallback callback) {
        // Defaults to false, so a call without enable turns the torch off.
        boolean enable = false;
        if (data.containsKey("enable")) {
            enable = data.getBooleanValue("enable");
        }
        boolean result = mRecord.toggleTorch(enable);
        callbackSucc(callback, result);
    }

    /**
     * 关闭相机预览
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = true)
    public void stopCameraPreview(JSONObject data, UniJSCallback callback) {
        // The preview is stopped before its view is removed from the container, and the field is
        // cleared so the next startCamera call does not try to remove it again.
        mRecord.stopCameraPreview();
        mContainer.removeView(mRecordView);
        mRecordView = null;
        callbackSucc(callback);
    }

    /**
     * 设置视频方向
     *
     * @param data     {
     *                 orientation:0//方向
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setHomeOrientation(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("orientation")) {
            this.callbackParam(callback, "orientation参数为必填");
            return;
        }
        int orientation = data.getIntValue("orientation");
        // The orientation is mapped by hyVideoHomeOrientation before it is handed to
        // setHomeOrientation.
        orientation = mDataModel.hyVideoHomeOrientation(orientation);
        mRecord.setHomeOrientation(orientation);
        callbackSucc(callback);
    }

    /**
     * 设置本地画面的 rotation 角度
     *
     * @param data     {
     *                 rotation:0//角度
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setRenderRotation(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("rotation")) {
            this.callbackParam(callback, "rotation参数为必填");
            return;
        }
        int rotation = data.getIntValue("rotation");
        // The rotation is mapped by hyRenderRotation. A missing key answers with code 110 before
        // any change is made.
        rotation = mDataModel.hyRenderRotation(rotation);
        mRecord.setRenderRotation(rotation);
        callbackSucc(callback);
    }

    /**
     * 设置视频的横纵比例
     *
     * @param data     {
     *                 ratio:1//横纵比
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setAspectRatio(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("ratio")) {
            this.callbackParam(callback, "ratio参数为必填");
            return;
        }
        int ratio = data.getIntValue("ratio");
        // The ratio code is mapped by hyVideoAspectRatio before it reaches setAspectRatio.
        ratio = mDataModel.hyVideoAspectRatio(ratio);
        mRecord.setAspectRatio(ratio);
        callbackSucc(callback);
    }

    /**
     * 设置录制速度
     *
     * @param data     {
     *                 speed:xxx//录制速度
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setRecordSpeed(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("speed")) {
            this.callbackParam(callback, "speed参数为必填");
            return;
        }
        int speed = data.getIntValue("speed");
        // The speed code is mapped by hyVideoRecordSpeed before it reaches setRecordSpeed.
        speed = mDataModel.hyVideoRecordSpeed(speed);
        mRecord.setRecordSpeed(speed);
        callbackSucc(callback);
    }

    /**
     * 设置静音
     *
     * @param data     {
     *                 isMute:true//是否静音
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setMute(JSONObject data, UniJSCallback callback) {
        // Defaults to false, so a call without isMute turns the sound back on.
        boolean mute = false;
        if (data.containsKey("isMute")) {
            mute = data.getBooleanValue("isMute");
        }
        mRecord.setMute(mute);
        callbackSucc(callback);
    }

    /**
     * 开始录制
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void startRecord(JSONObject data, UniJSCallback callback) {
        // No output path is given here; where the recording goes is left to the recorder. Zero
        // means success, and any other result is returned as the failure code with "开始录制失败".
        int result = mRecord.startRecord();
        if (result == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, result, "开始录制失败");
        }
    }

    /**
     * 开始录制 1
     *
     * @param data     {
     *                 videoPath:""//视频地址,
     *                 coverPath:""//封面地址
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void startRecordWithCover(JSONObject data, UniJSCallback callback) {
        String videoPath;
        String coverPath;
        // Both paths are required. If either is missing, the reply is code 110 and recording is
        // not started.
        if (!data.containsKey("videoPath") || !data.containsKey("coverPath")) {
            this.callbackParam(callback, "videoPath和coverPath参数为必填");
            return;
        }
        videoPath = data.getString("videoPath");
        coverPath = data.getString("coverPath");
        // The two-argument startRecord overload receives the paths exactly as given.
        int result = mRecord.startRecord(videoPath, coverPath);
        if (result == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, result, "开始录制失败");
        }
    }

    /**
     * 开始录制 2
     *
     * @param data     {
     *                 videoPath:""//视频地址,
     *                 videoPartsFolder:""//视频段落存储目录
     *                 coverPath:""//封面地址
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void startRecordWithFolderAndCover(JSONObject data, UniJSCallback callback) {
        String videoPath;
        String videoPartsFolder;
        String coverPath;
        // All three keys are required. A missing one answers with code 110 and nothing is started.
        if (!data.containsKey("videoPath") || !data.containsKey("videoPartsFolder") || !data.containsKey("coverPath")) {
            this.callbackParam(callback, "videoPath、videoPartsFolder和coverPath参数为必填");
            return;
        }
        videoPath = data.getString("videoPath");
        videoPartsFolder = data.getString("videoPartsFolder");
        coverPath = data.getString("coverPath");

        // The three-argument overload also receives the folder that recorded parts are stored in.
        int result = mRecord.startRecord(videoPath, videoPartsFolder, coverPath);
        if (result == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, result, "开始录制失败");
        }
    }

    /**
     * 暂停录制
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void pauseRecord(JSONObject data, UniJSCallback callback) {
        // As with startRecord, zero means success and any other result is returned as the code,
        // here with "暂停录制失败".
        int result = mRecord.pauseRecord();
        if (result == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, result, "暂停录制失败");
        }
    }

    /**
     * 恢复录制
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void resumeRecord(JSONObject data, UniJSCallback callback) {
        // A non-zero result from resumeRecord is returned as the code with "恢复录制失败".
        int result = mRecord.resumeRecord();
        if (result == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, result, "恢复录制失败");
        }
    }

    /**
     * 停止录制
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void stopRecord(JSONObject data, UniJSCallback callback) {
        // A non-zero result from stopRecord is returned as the code with "停止录制失败". The finished
        // result, if any, arrives through the record listener's onRecordComplete.
        int result = mRecord.stopRecord();
        if (result == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, result, "停止录制失败");
        }
    }

    /**
     * 设置录制水印
     *
     * @param data     {
     *                 img:'',// 水印图片
     *                 rect:{
     *                 x:0.1, // 水印图片显示的X坐标
     *                 y:0.1,// 水印图片显示的Y坐标
     *                 w:0.1,// 水印图片宽度
     *                 }
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setWatermark(JSONObject data, UniJSCallback callback) {
        // img and rect are both required. A missing one answers with code 110.
        if (!data.containsKey("img") || !data.containsKey("rect")) {
            this.callbackParam(callback, "img和rect参数为必填");
            return;
        }
        String img = data.getString("img");
        JSONObject rectOBJ = data.getJSONObject("rect");
        // The rect values are read as floats and used without dipToPix scaling, unlike the preview
        // rect. Only x, y and width are filled into the TXRect.
        float x = rectOBJ.getFloatValue("x");
        float y = rectOBJ.getFloatValue("y");
        float w = rectOBJ.getFloatValue("w");
        TXVideoEditConstants.TXRect rect = new TXVideoEditConstants.TXRect();
        rect.x = x;
        rect.y = y;
        rect.width = w;
        // decodeFile returns null when the file cannot be read or decoded, and whatever it returns
        // is handed to setWatermark. The reply is success either way.
        Bitmap bitmap = BitmapFactory.decodeFile(img);
        mRecord.setWatermark(bitmap, rect);
        callbackSucc(callback);
    }


    /******************************************** 滤镜&美颜设置  ********************************************/

    /**
     * 设置美颜风格
     *
     * @param data     {
     *                 mode: 0 //风格
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setBeautyStyle(JSONObject data, UniJSCallback callback) {
        // The isAuth check comes before the parameter check, so an unauthorised call gets the
        // registration message even when mode is also missing. Both cases use code 110.
        if (!isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("mode")) {
            this.callbackParam(callback, "mode参数为必填");
            return;
        }
        int mode = data.getIntValue("mode");
        // The style code is mapped by hyBeautyStyle. The levels in the next three methods are
        // passed raw.
        mode = mDataModel.hyBeautyStyle(mode);
        mBeautyManager.setBeautyStyle(mode);
        callbackSucc(callback);
    }

    /**
     * 设置美颜等级
     *
     * @param data     {
     *                 level:0//等级
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setBeautyLevel(JSONObject data, UniJSCallback callback) {
        if (!isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("level")) {
            this.callbackParam(callback, "level参数为必填");
            return;
        }
        int level = data.getIntValue("level");
        // The level is passed unchanged to the beauty manager, without range checking or
        // translation.
        mBeautyManager.setBeautyLevel(level);
        callbackSucc(callback);
    }

    /**
     * 设置美白等级
     *
     * @param data     {
     *                 level:0//等级
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setWhitenessLevel(JSONObject data, UniJSCallback callback) {
        if (!isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("level")) {
            this.callbackParam(callback, "level参数为必填");
            return;
        }
        int level = data.getIntValue("level");
        // The whiteness level is passed unchanged, after the same isAuth and key checks as
        // setBeautyLevel.
        mBeautyManager.setWhitenessLevel(level);
        callbackSucc(callback);
    }

    /**
     * 设置红润等级
     *
     * @param data     {
     *                 level:0//等级
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setRuddyLevel(JSONObject data, UniJSCallback callback) {
        if (!isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("level")) {
            this.callbackParam(callback, "level参数为必填");
            return;
        }
        int level = data.getIntValue("level");
        // The ruddy level is passed unchanged, after the same isAuth and key checks.
        mBeautyManager.setRuddyLevel(level);
        callbackSucc(callback);
    }

    /**
     * 开启锐化
     *
     * @param data     {
     *                 enable:true//打开锐化
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void enableSharpnessEnhancement(JSONObject data, UniJSCallback callback) {
        if (!isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Defaults to false, so a call without enable turns sharpening off.
        boolean enable = false;
        if (data.containsKey("enable")) {
            enable = data.getBooleanValue("enable");
        }
        mBeautyManager.enableSharpnessEnhancement(enable);
        callbackSucc(callback);
    }

    /**
     * 设置指定素材滤镜特效
     *
     * @param data     {
     *                 img:''//素材地址
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setFilter(JSONObject data, UniJSCallback callback) {
        if (!isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Without img the bitmap stays null and null is passed to setFilter. With img, it is
        // whatever decodeFile returns for that path.
        Bitmap bitmap = null;
        if (data.containsKey("img")) {
            String img = data.getString("img");
            bitmap = BitmapFactory.decodeFile(img);
        }
        mBeautyManager.setFilter(bitmap);
        callbackSucc(callback);
    }

    /**
     * 设置滤镜浓度
     *
     * @param data     {
     *                 strength:0.5//浓度, 默认0.5
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setFilterStrength(JSONObject data, UniJSCallback callback) {
        if (!isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Defaults to 0.5 when strength is missing. Any given value is passed to setFilterStrength
        // unchanged.
        float strength = 0.5f;
        if (data.containsKey("strength")) {
            strength = data.getFloatValue("strength");
        }
        mBeautyManager.setFilterStrength(strength);
        callbackSucc(callback);
    }

    /******************************************** BGM设置  ********************************************/

    /**
     * 设置BGM
     *
     * @param data     {
     *                 path:''//bgm路径,
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx",
     *                 duration:xxx//成功时返回bgm时长
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setBGM(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("path")) {
            this.callbackParam(callback, "path参数为必填");
            return;
        }
        String path = data.getString("path");
        // setBGM returns the music duration. Any value of 0 or more, including 0, counts as
        // success, and a negative value answers with code 911 and "调用失败".
        int duration = mRecord.setBGM(path);
        if (duration >= 0) {
            JSONObject success = new JSONObject();
            success.put("status", true);
            success.put("duration", duration);
            // Uses callback.invoke directly instead of callbackSucc because the reply carries the
            // extra duration field.
            callback.invoke(success);
        } else {
            callbackFail(callback, "调用失败");
        }
    }

    /**
     * 是否设置BGM循环播放
     *
     * @param data     {
     *                 isLoop:true//是否循环
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setBGMLoop(JSONObject data, UniJSCallback callback) {
        // Loop is on only when isLoop is present and true. A missing key turns looping off.
        boolean value = data.containsKey("isLoop") && data.getBooleanValue("isLoop");
        mRecord.setBGMLoop(value);
        callbackSucc(callback);
    }

    /**
     * setBGMListener
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 }
     *
     */
    UniJSCallback mBGMListenCallback;
    /**
     * Background music listener built by setBGMListener. It is kept in a field so
     * removeBGMListener can drop it.
     */
    TXRecordCommon.ITXBGMNotify mBGMListener;

    @UniJSMethod(uiThread = false)
    public void setBGMListener(JSONObject data, UniJSCallback callback) {
        // As with the record listener, the callback is stored in a field and each event reads it.
        // Clearing the field silences events, and only the latest callback receives them.
        this.mBGMListenCallback = callback;
        this.mBGMListener = new TXRecordCommon.ITXBGMNotify() {
            @Override
            public void onBGMStart() {
                // The null guard drops music events that arrive after removeBGMListener has
                // cleared the callback.
                if (mBGMListenCallback == null) return;
                JSONObject call = new JSONObject();
                call.put("eventType", "onBGMStart");
                mBGMListenCallback.invokeAndKeepAlive(call);
            }

            @Override
            public void onBGMProgress(long l, long l1) {
                if (mBGMListenCallback == null) return;
                JSONObject call = new JSONObject();
                call.put("eventType", "onBGMProgress");
                // Both long arguments are forwarded as received, the first as progress and the
                // second as duration.
                call.put("progress", l);
                call.put("duration", l1);
                mBGMListenCallback.invokeAndKeepAlive(call);
            }

            @Override
            public void onBGMComplete(int i) {
                if (mBGMListenCallback == null) return;
                JSONObject call = new JSONObject();
                call.put("eventType", "onBGMComplete");
                // The completion code is sent unchanged as errCode.
                call.put("errCode", i);
                mBGMListenCallback.invokeAndKeepAlive(call);
            }
        };
        // The method name setBGMNofify is spelled as the recorder's API declares it. Registering
        // replaces any earlier music listener.
        mRecord.setBGMNofify(mBGMListener);
        JSONObject success = new JSONObject();
        success.put("status", true);
        // The confirmation keeps the callback alive, so later music events still reach the same
        // JavaScript function.
        mBGMListenCallback.invokeAndKeepAlive(success);
    }

    /**
     * removeBGMListener
     *
     * @param data     {}
     * @param callback {
     *                 status:true
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void removeBGMListener(JSONObject data, UniJSCallback callback) {
        // The callback is cleared before the recorder is detached, so an event in flight hits the
        // null guard.
        if (mBGMListenCallback != null) {
            mBGMListenCallback = null;
        }
        // Passing null detaches this component from the recorder's music notifications.
        mRecord.setBGMNofify(null);
        mBGMListener = null;
        callbackSucc(callback);
    }

    /**
     * 播放BGM
     *
     * @param data     {
     *                 startTime//开始时间
     *                 endTime//结束时间
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void playBGMFromTime(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("startTime") || !data.containsKey("endTime")) {
            this.callbackParam(callback, "startTime和endTime参数为必填");
            return;
        }
        // Both times are read as integers and passed unchanged. The boolean from playBGMFromTime
        // becomes status.
        int startTime = data.getIntValue("startTime");
        int endTime = data.getIntValue("endTime");
        boolean value = mRecord.playBGMFromTime(startTime, endTime);
        callbackSucc(callback, value);
    }

    /**
     * 停止播放BGM
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void stopBGM(JSONObject data, UniJSCallback callback) {
        // stopBGM's boolean becomes status. pauseBGM and resumeBGM below reply the same way.
        boolean result = mRecord.stopBGM();
        callbackSucc(callback, result);
    }

    /**
     * 暂停播放BGM
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void pauseBGM(JSONObject data, UniJSCallback callback) {
        boolean result = mRecord.pauseBGM();
        callbackSucc(callback, result);
    }

    /**
     * 恢复播放BGM
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void resumeBGM(JSONObject data, UniJSCallback callback) {
        boolean result = mRecord.resumeBGM();
        callbackSucc(callback, result);
    }

    /**
     * 设置麦克风音量
     *
     * @param data     {
     *                 volume:xxx//音量
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setMicVolume(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("volume")) {
            this.callbackParam(callback, "volume参数为必填");
            return;
        }
        // The volume is read as a float and passed unchanged. setMicVolume's boolean becomes
        // status.
        float volume = data.getFloatValue("volume");
        boolean result = mRecord.setMicVolume(volume);
        callbackSucc(callback, result);
    }

    /**
     * 设置BGM音量
     *
     * @param data     {
     *                 volume:xxx//音量
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setBGMVolume(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("volume")) {
            this.callbackParam(callback, "volume参数为必填");
            return;
        }
        // Same pattern as setMicVolume, applied to the background music volume.
        float volume = data.getFloatValue("volume");
        boolean result = mRecord.setBGMVolume(volume);
        callbackSucc(callback, result);
    }

    /******************************************** 音乐变声混响设置  ********************************************/

    /**
     * 设置混响效果
     *
     * @param data     {
     *                 type:0//类型
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setVoiceReverbType(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("type")) {
            this.callbackParam(callback, "type参数为必填");
            return;
        }
        int type = data.getIntValue("type");
        // The type code is mapped by hyVoiceReverbType and applied with the recorder's setReverb.
        type = mDataModel.hyVoiceReverbType(type);
        mRecord.setReverb(type);
        callbackSucc(callback);
    }

    /**
     * 设置变声效果
     *
     * @param data     {
     *                 type:0//类型
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setVoiceChangerType(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("type")) {
            this.callbackParam(callback, "type参数为必填");
            return;
        }
        int type = data.getIntValue("type");
        // The type code is mapped by hyVoiceChangerType before setVoiceChangerType is called.
        type = mDataModel.hyVoiceChangerType(type);
        mRecord.setVoiceChangerType(type);
        callbackSucc(callback);
    }

    /******************************************** 截图设置 ********************************************/

    /**
     * 截图
     * 录制的时候可以获取当前的录制内容截图
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 path:"",//截图保存路径
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void snapshot(JSONObject data, UniJSCallback callback) {
        // The reply is sent only from inside onSnapshot, so JavaScript hears nothing until the
        // recorder delivers the frame. If the listener is never called, there is no reply.
        mRecord.snapshot(new TXRecordCommon.ITXSnapshotListener() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                // Each shot gets a fresh random UUID under tencentUGCRecord/, for example
                // tencentUGCRecord/<uuid>.png, so a new snapshot does not overwrite an earlier
                // one.
                String uuid = "tencentUGCRecord/" + UUID.randomUUID().toString();
                uuid += ".png";
                // jsImage receives the bitmap and the relative name and returns the path that is
                // sent back to JavaScript.
                String path = mDataModel.jsImage(bitmap, uuid);
                // This local data object shadows the method's parameter of the same name, which is
                // not used inside the listener.
                JSONObject data = new JSONObject();
                data.put("status", true);
                data.put("path", path);
                callback.invoke(data);
            }
        });
    }
    /**
     * 设置对焦位置
     *
     * @param data     {
     *                 eventX:0,//对焦位置
     *                 eventY:0,//对焦位置
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void setFocusPosition(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("eventX") || !data.containsKey("eventY")) {
            this.callbackParam(callback, "eventX和eventY参数为必填");
            return;
        }
        // Both coordinates are required as floats. A missing one answers with code 110.
        float eventX = data.getFloatValue("eventX");
        float eventY = data.getFloatValue("eventY");
        // Coordinates are passed as given, with no dipToPix scaling.
        mRecord.setFocusPosition(eventX, eventY);
        callbackSucc(callback);
    }

    /*******************************************************************************
     *
     *
     * 以下是录制视频片段管理
     *
     *
     *******************************************************************************/

    /**
     * getDuration
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 duration
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void getDuration(JSONObject data, UniJSCallback callback) {
        // The parts manager's total duration is returned as an integer under duration, always with
        // status true.
        int result = mPartManager.getDuration();
        JSONObject success = new JSONObject();
        success.put("status", true);
        success.put("duration", result);
        callback.invoke(success);
    }

    /**
     * getVideoPathList
     *
     * @param data     {}
     * @param callback {
     *                 status:true,
     *                 pathList:[]
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void getVideoPathList(JSONObject data, UniJSCallback callback) {
        // Paths are copied into a JSONArray in the order the parts manager returns them, so an
        // index in this list matches the index that deletePart and insertPart take.
        List<String> pathList = mPartManager.getPartsPathList();
        JSONArray path = new JSONArray();
        for (String item : pathList) {
            path.add(item);
        }
        JSONObject success = new JSONObject();
        success.put("status", true);
        success.put("pathList", path);
        callback.invoke(success);
    }

    /**
     * deleteLastPart
     *
     * @param data     {}
     * @param callback {
     *                 status:true
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void deleteLastPart(JSONObject data, UniJSCallback callback) {
        // Always answers success. The parts manager gives back no result here.
        mPartManager.deleteLastPart();
        callbackSucc(callback);
    }

    /**
     * deletePart
     *
     * @param data     {
     *                 index:0//删除index
     *                 }
     * @param callback {
     *                 status:true,
     *                 code:xxxxx,
     *                 msg:"xxx"
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void deletePart(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("index")) {
            this.callbackParam(callback, "index参数为必填");
            return;
        }
        int index = data.getIntValue("index");
        // The index is passed to deletePart unchanged, with no range check, and the reply is
        // success.
        mPartManager.deletePart(index);
        callbackSucc(callback);
    }

    /**
     * deleteAllParts
     *
     * @param data     {}
     * @param callback {
     *                 status:true
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void deleteAllParts(JSONObject data, UniJSCallback callback) {
        // Always answers success after asking the parts manager to remove every part.
        mPartManager.deleteAllParts();
        callbackSucc(callback);
    }

    /**
     * insertPart
     *
     * @param data     {
     *                 videoPath:"",//插入视频地址
     *                 index:0//插入index
     *                 }
     * @param callback {
     *                 status:true
     *                 }
     */
    @UniJSMethod(uiThread = false)
    public void insertPart(JSONObject data, UniJSCallback callback) {
        if (!data.containsKey("videoPath") || !data.containsKey("index")) {
            this.callbackParam(callback, "videoPath和index参数为必填");
            return;
        }
        String videoPath = data.getString("videoPath");
        int index = data.getIntValue("index");
        // The path and index are passed unchanged to insertPart, and the reply is success.
        mPartManager.insertPart(videoPath, index);
        callbackSucc(callback);
    }


    /************************** private *****************************/

    private void checkPermission() {
        // Runtime permission requests only exist from API 23 on. On older devices the method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage read and write, camera and microphone are checked together so that they can
            // be requested in a single prompt.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            List<String> toApplyList = new ArrayList<>();
            for (String perm : permissions) {
                // Only permissions not yet granted are collected, so an app that already holds all
                // four never shows a prompt.
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext(), perm)) {
                    toApplyList.add(perm);
                }
            }
            // Request code 1 is used. getContext must be an Activity here, because it is cast to
            // one for requestPermissions.
            if (!toApplyList.isEmpty()) {
                // The array is sized to the list, so toArray fills it exactly.
                String tmpList[] = new String[toApplyList.size()];
                ActivityCompat.requestPermissions((Activity) getContext(), toApplyList.toArray(tmpList), 1);
            }
        }
    }

    /**
     * 像素数量转换
     *
     * @param dip
     * @return
     */
    public int dipToPix(int dip) {
        // Returns dip * densityDpi / 160, truncated to int; for example 100 at 480 dpi gives 300,
        // and 50 at 240 dpi gives 75.
        DisplayMetrics dm = new DisplayMetrics();
        // New display metrics are read on every call, so the conversion follows the display's
        // current density.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // densityDpi is converted to float before dividing, so the ratio keeps its fraction. At
        // 420 dpi the ratio is 2.625 and 100 converts to 262, while integer division would give a
        // ratio of 2.
        float density = dm.densityDpi;
        // The cast truncates toward zero, so fractional pixels are dropped rather than rounded; 3
        // at 420 dpi gives 7.875, which becomes 7.
        int px = (int) (dip * (density / 160));
        return px;
    }

    /**
     * setLicenceURL
     *
     * @param licenceUrl
     * @param licenceKey
     */
    private void setLicenceUrl(String licenceUrl, String licenceKey) {
        //设置licence
        TXUGCBase.getInstance().setLicence(getContext(), licenceUrl, licenceKey);
    }

    /**
     * callbackParam
     *
     * @param callback
     * @param errCode
     * @param msg
     */
    private void callbackParam(UniJSCallback callback, int errCode, String msg) {
        // Builds {code, msg} without a status key. The JavaScript side tells these replies apart
        // by the presence of code.
        JSONObject response = new JSONObject();
        response.put("code", errCode);
        response.put("msg", msg);
        callback.invoke(response);
    }

    private void callbackParam(UniJSCallback callback, String msg) {
        // Code 110 is used for every callbackParam reply that has no explicit code. Those are the
        // missing-key errors, the missing docPath and the isAuth rejection.
        int errCode = 110;
        callbackParam(callback, errCode, msg);
    }

    /**
     * callbackSucc
     *
     * @param callback
     * @param status
     * @param isBack 是否保持回调
     */
    private void callbackSucc(UniJSCallback callback, boolean status, boolean isBack) {
        // The reply carries only status. isBack chooses invokeAndKeepAlive, so the callback can be
        // used again, over a one-time invoke.
        JSONObject response = new JSONObject();
        response.put("status", status);
        if (isBack) {
            callback.invokeAndKeepAlive(response);
        } else {
            callback.invoke(response);
        }
    }

    /**
     * Turns a recorder boolean straight into status. The one-time invoke means the callback cannot
     * be used again.
     */
    private void callbackSucc(UniJSCallback callback, boolean status) {
        callbackSucc(callback, status, false);
    }

    private void callbackSucc(UniJSCallback callback) {
        // Plain success: status true, sent with a one-time invoke.
        callbackSucc(callback, true, false);
    }

    /**
     * callbackFail
     *
     * @param callback
     * @param errCode
     * @param msg
     */
    private void callbackFail(UniJSCallback callback, int errCode, String msg) {
        // Same {code, msg} shape as callbackParam. It is used for recorder failures, where the
        // recorder's own result is the code.
        JSONObject response = new JSONObject();
        response.put("code", errCode);
        response.put("msg", msg);
        callback.invoke(response);
    }

    private void callbackFail(UniJSCallback callback, String msg) {
        // Code 911 marks callbackFail replies that have no recorder code: a missing licence or
        // rect in init and the startCamera methods, and a negative setBGM result.
        int errCode = 911;
        callbackFail(callback, errCode, msg);
    }
}

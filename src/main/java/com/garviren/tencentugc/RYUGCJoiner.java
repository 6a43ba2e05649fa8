/*
 * Exposes a video joiner with an on-screen preview to uni-app JavaScript, as a component whose
 * host view is an inflated layout with a container. init must run first. It checks runtime
 * permissions and sets the licence, and it can block until a server auth check stores isAuth. It
 * then places a preview view from a dip rect, builds mJoiner on that view and sets mDocPath, the
 * root for output paths. The other JS methods forward to mJoiner and answer through their
 * callback, with {status: true} on success or {code, msg} on error. Join progress and completion
 * reach the callback kept by setJoinerListener.
 */
package com.garviren.tencentugc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXUGCBase;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoJoiner;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RYUGCJoiner extends UniComponent {

  private View mMainViewLayout;
  private RelativeLayout mContainer;
  private TXCloudVideoView mJoinerView;
  private TXVideoJoiner mJoiner;
  private RYUGCJoinerDataModel mDataModel;
  private String mDocPath;
  private TXVideoJoiner.TXVideoJoinerListener mVideoJoinerListener;
  private UniJSCallback mJoinerListenCallback;
  /**
   * Built while the component is constructed, so getContext() must already be an Activity at that
   * point or the cast throws.
   */
  private UtilHandler handler = new UtilHandler((Activity) getContext());
  /**
   * Static, so it is shared by every instance of this component; it becomes true only after a
   * server check passes, and updateJoinerView uses it as its gate.
   */
  private static boolean isAuth;
  /**
   * Set false before each server check and set true by the handler once isAuth holds the result;
   * it is volatile so the waiting loop in init sees the change.
   */
  public static volatile boolean isCheckAuth;
  public final static int updateCheckAuth = 1;
  public RYUGCJoiner(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
    super(instance, parent, basicComponentData);
  }

  @Override
  protected View initComponentHostView(@NonNull Context context) {
    mMainViewLayout = View.inflate(getContext(),R.layout.ugc_joiner, null);
    mContainer = mMainViewLayout.findViewById(R.id.container);
    return mMainViewLayout;
  }

  @UniJSMethod(uiThread = true)
  public void init(JSONObject params, UniJSCallback originalCallback){
    checkPermission();
    // Without a licence object nothing else happens, and the caller gets code 911.
    if (params.containsKey("licence")){
      JSONObject licenceInfo = params.getJSONObject("licence");
      String licenceKey = licenceInfo.getString("key");
      String licenceUrl = licenceInfo.getString("url");
      setLicenceUrl(licenceUrl, licenceKey);
      if (params.containsKey("isServerAuth") && params.getBooleanValue("isServerAuth")){
        String packageName = getContext().getPackageName();
        JSONObject api = new JSONObject();
        api.put("licenceKey", licenceKey);
        api.put("packageName", packageName);
        api.put("module", "ugc");
        isCheckAuth = false;
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            // The server check runs on its own thread, and its result reaches isAuth only through
            // the handler's code, run here: its looper is the UI thread, which waits below.
            boolean isPass = RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", api);
            Message msg = new Message();
            msg.obj = isPass;
            msg.what = updateCheckAuth;
            handler.handleMessage(msg);
          }
        });
        t.start();
        // wait until the handler has stored the auth result
        while (!isCheckAuth){
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }else {
        // Without server auth isAuth stays false, so updateJoinerView refuses, while the other
        // methods do not check it.
        isAuth = false;
      }

      mDataModel = RYUGCJoinerDataModel.getInstance();
      // The rect arrives in dips and is converted with dipToPix, and x and y become left and top
      // margins in the container. Without a rect, init stops with code 110 before mJoiner is
      // created.
      if(params.containsKey("rect")){
        JSONObject rect = params.getJSONObject("rect");
        int x = rect.getIntValue("x");
        int y = rect.getIntValue("y");
        int w = rect.getIntValue("w");
        int h = rect.getIntValue("h");
        x = dipToPix(x);
        y = dipToPix(y);
        w  = dipToPix(w);
        h = dipToPix(h);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, h);
        param.setMargins(x,y,0,0);
        mJoinerView = new TXCloudVideoView(getContext());
        mContainer.addView(mJoinerView, param);
      }else{
        callbackParam(originalCallback,"rect和mDocPath参数为必填");
        return;
      }

      TXVideoEditConstants.TXPreviewParam param = new TXVideoEditConstants.TXPreviewParam();
      param.videoView = mJoinerView;
      // The JS value goes through hyPreviewRenderMode: 0 gives 1, 1 gives 2 and anything else
      // -911. If the key is absent, the param keeps whatever the new TXPreviewParam holds.
      if(params.containsKey("renderMode")){
        int renderMode = params.getIntValue("renderMode");
        renderMode = mDataModel.hyPreviewRenderMode(renderMode);
        param.renderMode = renderMode;
      }

      // The joiner is bound to the preview view just added to the container.
      mJoiner = new TXVideoJoiner(getContext());
      mJoiner.initWithPreview(param);

      // A missing docPath ends init with code 110 after the joiner already exists, leaving
      // mDocPath unset for joinVideo and splitJoinVideo.
      if (params.containsKey("docPath")){
        mDocPath = params.getString("docPath");
        mDataModel.setPath(mDocPath);
      }else{
        callbackParam(originalCallback,"docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
        return;
      }
      callbackSucc(originalCallback);
    }else {
      callbackFail(originalCallback,"licence参数为必填");
    }
  }

  @UniJSMethod(uiThread = true)
  public void updateJoinerView(JSONObject params, UniJSCallback originalCallback){
    // Only this method is gated on isAuth; without it the caller gets code 110.
    if (!isAuth) {
      callbackParam(originalCallback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    if(params.containsKey("rect")){
      JSONObject rect = params.getJSONObject("rect");
      int x = rect.getIntValue("x");
      int y = rect.getIntValue("y");
      int w = rect.getIntValue("w");
      int h = rect.getIntValue("h");

      x = dipToPix(x);
      y = dipToPix(y);
      w  = dipToPix(w);
      h = dipToPix(h);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
      layoutParams.setMargins(x,y,0,0);
      mJoinerView.setLayoutParams(layoutParams);
    }
    // A false isFront changes nothing; true moves the preview above its siblings and lays out the
    // container again.
    if (params.containsKey("isFront")) {
      boolean isFront = params.getBooleanValue("isFront");
      if (isFront) {
        mJoinerView.bringToFront();
        mContainer.requestLayout();
        mContainer.invalidate();
      }
    }
    callbackSucc(originalCallback);
  }

  @UniJSMethod(uiThread = false)
  public void setJoinerListener(JSONObject params, UniJSCallback originalCallback){
    // A later call replaces both this callback and the listener; the first message sent on the
    // callback is the {status: true} below.
    mJoinerListenCallback = originalCallback;
    mVideoJoinerListener = new TXVideoJoiner.TXVideoJoinerListener() {
      @Override
      public void onJoinProgress(float progress) {
        if (null == mJoinerListenCallback) {
          return;
        }
        JSONObject data = new JSONObject();
        data.put("eventType", "onJoinProgress");
        data.put("progress", progress);
        // invokeAndKeepAlive keeps the callback usable for the next event, unlike the plain invoke
        // used by the one-shot replies.
        mJoinerListenCallback.invokeAndKeepAlive(data);
      }
      @Override
      public void onJoinComplete(TXVideoEditConstants.TXJoinerResult result) {
        if (null == mJoinerListenCallback) {
          return;
        }
        // The data model flattens the result to retCode and descMsg.
        JSONObject jsResult = mDataModel.jsJoinerResult(result);
        JSONObject data = new JSONObject();
        data.put("eventType", "onJoinComplete");
        data.put("result", jsResult);
        mJoinerListenCallback.invokeAndKeepAlive(data);
      }
    };
    mJoiner.setVideoJoinerListener(mVideoJoinerListener);
    JSONObject allData = new JSONObject();
    allData.put("status", true);
    // The confirmation goes through the kept-alive callback rather than callbackSucc, so the
    // callback stays registered for later events.
    mJoinerListenCallback.invokeAndKeepAlive(allData);
  }

  @UniJSMethod(uiThread = false)
  public void removeJoinerListener(JSONObject params, UniJSCallback originalCallback){
    // Clearing the callback first makes any listener event that still arrives return early.
    if(null != mJoinerListenCallback){
      mJoinerListenCallback = null;
    }
    mJoiner.setVideoJoinerListener(null);
    mVideoJoinerListener = null;
    callbackSucc(originalCallback);
  }

  @UniJSMethod(uiThread = true)
  public void destroy(JSONObject params, UniJSCallback originalCallback){
    mDataModel = null;
    // The view is detached before it is torn down, and the joiner's play, join and listener end
    // before it is dropped. After this, methods that use mJoiner or mDataModel dereference cleared
    // fields.
    mContainer.removeView(mJoinerView);
    mJoinerView.onDestroy();
    mJoiner.stopPlay();
    mJoiner.cancel();
    mJoiner.setVideoJoinerListener(null);
    mJoiner = null;
    callbackSucc(originalCallback);
  }

  @UniJSMethod(uiThread = false)
  public void setVideoPathList(JSONObject params, UniJSCallback originalCallback){
    if (!params.containsKey("videoPathList")){
      callbackParam(originalCallback,"videoPathList参数为必填");
      return;
    }
    JSONArray paths = params.getJSONArray("videoPathList");
    List<String> videoPathList = new ArrayList<>();
    for (int i = 0; i < paths.size(); i++){
      videoPathList.add(paths.getString(i));
    }
    // On failure the SDK code is passed through: -2, for example, reaches the caller as code -2
    // with its own message. Codes other than -1, -2 and -3 share a general message.
    int retCode = mJoiner.setVideoPathList(videoPathList);
    if(retCode == 0){
      callbackSucc(originalCallback);
    }else {
      String msg = "";
      if (retCode == -1){
        msg = "视频列表文件不存在";
      }else if (retCode == -2){
        msg = "视频列表里面有一个或则几个视频不存在";
      }else if (retCode == -3){
        msg = "视频列表里面有不支持合成的视频";
      }else{
        msg = "拼接失败";
      }
      callbackFail(originalCallback,retCode, msg);
    }
  }

  @UniJSMethod(uiThread = false)
  public void setVideoVolumes(JSONObject params, UniJSCallback originalCallback){
    // getJSONArray gives null when the key is missing, and that is the only check here; volumes
    // are handed over in list order.
    JSONArray volumeList = params.getJSONArray("volumeList");
    if(null == volumeList){
      callbackParam(originalCallback,"volumeList参数为必填");
      return;
    }
    List<Float> list = new ArrayList<>();
    for (int i = 0; i < volumeList.size(); i++){
      list.add(volumeList.getFloat(i));
    }
    mJoiner.setVideoVolumes(list);
    callbackSucc(originalCallback);
  }

  @UniJSMethod(uiThread = true)
  public void startPlay(JSONObject params, UniJSCallback originalCallback){
    mJoiner.startPlay();
    callbackSucc(originalCallback);
  }

  @UniJSMethod(uiThread = false)
  public void pausePlay(JSONObject params, UniJSCallback originalCallback){
    mJoiner.pausePlay();
    callbackSucc(originalCallback);
  }

  @UniJSMethod(uiThread = false)
  public void resumePlay(JSONObject params, UniJSCallback originalCallback){
    mJoiner.resumePlay();
    callbackSucc(originalCallback);
  }

  @UniJSMethod(uiThread = false)
  public void stopPlay(JSONObject params, UniJSCallback originalCallback){
    mJoiner.stopPlay();
    callbackSucc(originalCallback);
  }

  @UniJSMethod(uiThread = false)
  public void joinVideo(JSONObject params, UniJSCallback originalCallback){
    // Both keys are required. path is relative to mDocPath, and its parent directories are created
    // before the joiner writes there.
    if(params.containsKey("mode") && params.containsKey("path")){
      int type = params.getIntValue("mode");
      String path = params.getString("path");
      path = mDocPath + "/" + path;
      File saveFile = new File(path);
      File dirFile = saveFile.getParentFile();
      if(!dirFile.exists()){
        dirFile.mkdirs();
      }

      // Modes 0 to 3 pass through; any other value reaches the joiner as -911.
      type = mDataModel.hyVideoCompressed(type);
      mJoiner.joinVideo(type, path);
      // This reply comes right after the call. The join result is reported separately, as
      // onJoinComplete on the listener set by setJoinerListener.
      callbackSucc(originalCallback);
    }else{
      callbackParam(originalCallback, "mode和path参数为必填");
    }
  }

  @UniJSMethod(uiThread = false)
  public void setSplitScreenList(JSONObject params, UniJSCallback originalCallback){
    // width and height give the output canvas. Each rect is used as given in x, y, w and h, with
    // no dip conversion, unlike the preview rect.
    if(params.containsKey("width") && params.containsKey("height") && params.containsKey("rectList")){
      int width = params.getIntValue("width");
      int height = params.getIntValue("height");
      JSONArray rectList = params.getJSONArray("rectList");
      List<TXVideoEditConstants.TXAbsoluteRect> list = new ArrayList<>();
      for (int i = 0; i < rectList.size(); i++){
        JSONObject item = rectList.getJSONObject(i);
        int x = item.getIntValue("x");
        int y = item.getIntValue("y");
        int w = item.getIntValue("w");
        int h = item.getIntValue("h");
        TXVideoEditConstants.TXAbsoluteRect rect = new TXVideoEditConstants.TXAbsoluteRect();
        rect.x = x;
        rect.y =  y;
        rect.width = w;
        rect.height = h;
        list.add(rect);
      }
      mJoiner.setSplitScreenList(list, width, height);
      callbackSucc(originalCallback);
    }else{
      callbackParam(originalCallback, "width、height和rectList参数为必填");
    }

  }

  /**
   * Same path and mode handling as joinVideo, but it calls the joiner's split-screen join instead.
   */
  @UniJSMethod(uiThread = false)
  public void splitJoinVideo(JSONObject params, UniJSCallback originalCallback){
    if(params.containsKey("mode") && params.containsKey("path")){
      int type = params.getIntValue("mode");
      String path = params.getString("path");
      path = mDocPath + "/" + path;
      File saveFile = new File(path);
      File dirFile = saveFile.getParentFile();
      if(!dirFile.exists()){
        dirFile.mkdirs();
      }

      type = mDataModel.hyVideoCompressed(type);
      mJoiner.splitJoinVideo(type, path);
      callbackSucc(originalCallback);
    }else{
      callbackParam(originalCallback, "mode和path参数为必填");
    }
  }

  @UniJSMethod(uiThread = false)
  public void cancelJoin(JSONObject params, UniJSCallback originalCallback){
    mJoiner.cancel();
    callbackSucc(originalCallback);
  }

  /**
   * From Android M on, requests only those listed permissions not yet granted, with request code
   * 1. The request does not block, so init goes on before the user answers.
   */
  private void checkPermission()
  {
    String[] permissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      List<String> permissionList = new ArrayList<>();
      for (int i = 0, n = permissions.length; i < n; i++) {
        String permission = permissions[i];
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
          permissionList.add(permission);
        }
      }

      if (!permissionList.isEmpty()) {
        String[] p = permissionList.toArray(new String[permissionList.size()]);
        ActivityCompat.requestPermissions((Activity) getContext(), p, 1);
      }
    }
  }

  private void setLicenceUrl(String url,String key) {
    TXUGCBase.getInstance().setLicence(getContext(), url, key);
  }

  public int dipToPix(int dip) {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(dm);
    // Pixels per dip is densityDpi / 160, and the cast truncates: at 480 dpi, 25 dip gives 75 px,
    // and at 420 dpi, 25 dip gives 65 px.
    float density = (float) dm.densityDpi / 160;
    int px = (int) (dip * density);
    return px;
  }

  /**
   * Parameter errors and failures share the {code, msg} shape; the short forms default to 110 for
   * parameter errors and 911 for failures.
   */
  private void callbackParam(UniJSCallback originalCallback, int resultCode, String message) {
    JSONObject result = new JSONObject();
    result.put("code", resultCode);
    result.put("msg", message);
    originalCallback.invoke(result);
  }

  private void callbackParam(UniJSCallback originalCallback, String message) {
    callbackParam(originalCallback, 110, message);
  }

  /**
   * Success replies carry only {status}, and the short form sends true.
   */
  private void callbackSucc(UniJSCallback originalCallback, Boolean status) {
    JSONObject result = new JSONObject();
    result.put("status", status);
    originalCallback.invoke(result);
  }

  private void callbackSucc(UniJSCallback originalCallback) {
    callbackSucc(originalCallback, true);
  }

  private void callbackFail(UniJSCallback originalCallback, int resultCode, String message) {
    JSONObject result = new JSONObject();
    result.put("code", resultCode);
    result.put("msg", message);
    originalCallback.invoke(result);
  }

  private void callbackFail(UniJSCallback originalCallback, String message) {
    callbackFail(originalCallback, 911, message);
  }

  /**
   * Only updateCheckAuth messages are handled; any other what value is ignored.
   */
  static class UtilHandler extends Handler {
    WeakReference weakReference;

    public UtilHandler(Activity activity) {
      weakReference = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case updateCheckAuth:
          // isAuth is written before the volatile isCheckAuth, so once init's loop sees true it
          // also sees this result.
          isAuth = (boolean) message.obj;
          isCheckAuth = true;
          break;
      }
    }
  }
}

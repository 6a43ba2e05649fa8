/*
 * Exposes a video editor to uni-app JavaScript as a native component: each @UniJSMethod reads its
 * options from a JSON object, forwards them to one TXVideoEditer and answers through the given
 * callback. init must run before the other methods. It registers the licence, can block until a
 * server auth check finishes, adds a TXCloudVideoView to the container at the requested rect and
 * creates the editor with that view as its preview. The setter methods then configure the editor,
 * and preview, thumbnail and generate events reach JavaScript through callbacks that the
 * set...Listener methods store and the remove... methods clear. Successful replies carry {status},
 * errors carry {code, msg}, and destroy releases the view and the editor.
 */
package com.garviren.tencentugc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXUGCBase;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;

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

/**
 * Holds one editor, its preview view and the JS callbacks for its event streams. The auth flags
 * are static, so every instance of the component in the process shares them.
 */
public class RYUGCEditor extends UniComponent {
    /**
     * Singleton taken in init. It maps the integer options for render mode, transition, effect and
     * compression before they reach the editor, and it turns bitmaps and generate results into
     * values sent to JS. destroy sets it to null.
     */
    private RYUGCEditorDataModel mDataModel;
    /**
     * Root inflated from ugc_editor and returned as the host view. It exists before init, but the
     * preview view inside it does not.
     */
    private View mMainViewLayout;
    /**
     * init adds the preview view here using margins taken from rect, and destroy removes it.
     */
    private RelativeLayout mContainer; // 父容器
    /**
     * A new one is created each time init gets past the rect check. updateEditorView resizes it or
     * raises it.
     */
    private TXCloudVideoView mEditorView; // 编辑面板
    /**
     * Preview settings given to initWithPreview: the view to render into and, when renderMode was
     * supplied, the mapped render mode.
     */
    TXVideoEditConstants.TXPreviewParam mPreviewParam;
    // editor
    private TXVideoEditer mEditor;
    // 导出目录
    private String mDocPath;

    /**
     * Kept-alive JS callback for preview events. setEditorListener sets it and
     * removeEditorListener clears it. The listener checks it for null before every event.
     */
    private UniJSCallback mEditorListenCallback;
    /**
     * Held so that removeEditorListener can detach it and drop the reference.
     */
    private TXVideoEditer.TXVideoPreviewListener mEditorListener;

    /**
     * Receives the thumbnails from both getSampleImages methods. While it is null those thumbnails
     * are dropped, so setSampleProcessListener has to be called first.
     */
    private UniJSCallback mSampleProcessListenCallback;

    /**
     * Kept-alive JS callback for generate progress and completion. setGenerateListener sets it and
     * removeGenerateListener clears it.
     */
    private UniJSCallback mGenerateListenCallback;
    private TXVideoEditer.TXVideoGenerateListener mVideoGenerateListener;
    /**
     * Kept-alive JS callback for images from the editor's thumbnail listener, set by
     * setThumbnailListener.
     */
    private UniJSCallback mThumbnailListenCallback;

    /**
     * Last path passed to setVideoPath. Thumbnail callbacks read it when each image arrives, so a
     * later setVideoPath changes the file names of images that are still pending.
     */
    private String videoPath;

    /**
     * Handshake flag for the wait in init. It is reset to false before the worker starts, and
     * UtilHandler sets it to true after writing isAuth. Because the flag is volatile, the worker's
     * writes are visible to the polling UI thread, and that includes the isAuth write made just
     * before.
     */
    public static volatile boolean isCheckAuth;
    /**
     * Result of the auth check, shared by all instances. init sets it to false when isServerAuth
     * is not true. Only updateEditorView reads it, and it refuses to act while it is false.
     */
    private static boolean isAuth;
    /**
     * Message.what value that UtilHandler acts on. Messages with any other what are ignored.
     */
    public static final int updateCheckAuth = 1;
    /**
     * Built while the component is constructed, from getContext() cast to Activity. The auth
     * worker in init calls its handleMessage directly.
     */
    private UtilHandler handler = new UtilHandler((Activity) getContext());

    /**
     * Passes the uni-app instance, parent container and component data to UniComponent. Nothing
     * else is set up until initComponentHostView and init run.
     */
    public RYUGCEditor(UniSDKInstance uniSDKInstance, AbsVContainer absVContainer, AbsComponentData absComponentData) {
        super(uniSDKInstance, absVContainer, absComponentData);
    }

    /**
     * Inflates the layout and keeps a reference to its container. The preview view is created
     * later in init, because its rect comes from JS.
     */
    @Override
    protected View initComponentHostView(Context context) {
        mMainViewLayout = View.inflate(getContext(), R.layout.ugc_editor, null);
        mContainer = mMainViewLayout.findViewById(R.id.container);

        return mMainViewLayout;
    }

    /**
     * Order inside init: request permissions, register the licence, optionally run server auth,
     * create the preview view from rect, create the editor, then record docPath. A missing licence
     * answers with code 911 and stops before anything is built. A missing rect or docPath answers
     * with code 110. When docPath is missing, the view and the editor already exist but no success
     * is sent.
     */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject param, UniJSCallback callback) {
        // The permission request returns at once, and init goes on without waiting for the user's
        // answer.
        checkPermission();
        if (param.containsKey("licence")) {
            JSONObject licenceObj = param.getJSONObject("licence");

            // If key or url is missing from the licence object, fastjson returns null and that
            // null is passed on to setLicence.
            String licenceKey = licenceObj.getString("key");
            String licenceUrl = licenceObj.getString("url");
            setLicenceUrl(licenceUrl, licenceKey);

            // Server auth runs only when isServerAuth is true. getBooleanValue gives false for an
            // absent or null value, so the else branch is taken.
            if (param.containsKey("isServerAuth") && param.getBooleanValue("isServerAuth")) {
                //进行鉴权
                String packageName = this.getContext().getPackageName();
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("licenceKey", licenceKey);
                postDataParams.put("packageName", packageName);
                postDataParams.put("module", "ugc");
                // Must be reset before the worker starts. Otherwise a true left over from an
                // earlier init would end the wait below at once, with a stale isAuth.
                isCheckAuth=false;
                // The check runs off the UI thread. init runs on the UI thread (uiThread = true)
                // and blocks in the loop below until the check finishes.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Passes the auth path and the licenceKey, packageName and module fields
                        // to RYUGCUtils. The boolean it returns becomes msgObj.obj.
                        boolean isAuthed = RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", postDataParams);
                        // The handler's code stores the result here, on this worker thread: its
                        // looper is the UI thread, which waits below and so could not handle a
                        // sent message.
                        Message msgObj = new Message();
                        msgObj.obj = isAuthed;
                        msgObj.what = updateCheckAuth;
                        handler.handleMessage(msgObj);
                    }
                });
                thread.start();
                // Polls every 100 ms with no time limit, so init returns only after the worker has
                // called handleMessage. Example: a check that takes 1.3 s keeps the UI thread here
                // for about 13 sleeps. An interrupt is logged and polling continues.
                while (true) {
                    if (isCheckAuth) {
                        break;
                    } else {
                        try {
                            Thread.sleep(100);// 主线程等待100毫秒后再检测
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // Without server auth, isAuth stays false, so updateEditorView rejects every call
                // made later.
                isAuth = false;
            }


        } else {
            this.callbackFail(callback, "licence参数为必填");
            return;
        }

        // Taken here, before the rect check, so it is set even when init later returns early.
        mDataModel = RYUGCEditorDataModel.getInstance();
        if (param.containsKey("rect")) {
            JSONObject rec = param.getJSONObject("rect");
            // rect values are in dip and converted to pixels. x and y become the left and top
            // margins inside the RelativeLayout, and w and h become the size.
            int x = this.dipToPix(rec.getIntValue("x"));
            int y = this.dipToPix(rec.getIntValue("y"));
            int w = this.dipToPix(rec.getIntValue("w"));
            int h = this.dipToPix(rec.getIntValue("h"));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.setMargins(x, y, 0, 0);
            // Each successful init adds a fresh preview view to the container. destroy is the
            // method that removes it.
            mEditorView = new TXCloudVideoView(this.getContext());
            mContainer.addView(mEditorView, layoutParams);
        } else {
            this.callbackParam(callback, "rect参数为必填");
            return;
        }


        // Binds the preview view, which must already exist, into the preview parameters.
        mPreviewParam = new TXVideoEditConstants.TXPreviewParam();
        mPreviewParam.videoView = mEditorView;

        if (param.containsKey("renderMode")) {
            int renderVideoType = param.getIntValue("renderMode");
            // The JS value is passed through the data model before it reaches the SDK.
            renderVideoType = mDataModel.hyVideoRenderMode(renderVideoType);
            mPreviewParam.renderMode = renderVideoType;
        }

        // The editor is created only after the view exists, because initWithPreview takes the view
        // from mPreviewParam.
        mEditor = new TXVideoEditer(this.getContext());
        mEditor.initWithPreview(mPreviewParam);

        // docPath becomes the root that generateVideo puts in front of output paths, and it is
        // also handed to the data model. Success is reported only here, as the last step.
        if (param.containsKey("docPath")) {
            mDocPath =param.getString("docPath");
            mDataModel.setPath(mDocPath);
            this.callbackSucc(callback);
        } else {
            this.callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            return;
        }


    }

    /**
     * Writes the auth result into the static flags. init's worker calls handleMessage directly
     * instead of sending the message through the queue, so it runs on that worker thread.
     */
    static class UtilHandler extends Handler {
        WeakReference weakReference;

        public UtilHandler(Activity activity) {
            weakReference = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // isAuth is written before isCheckAuth. The waiting UI thread reads isAuth only after
            // it sees the volatile flag as true, so it always sees the new result.
            if (msg.what == updateCheckAuth) {
                isAuth = (boolean) msg.obj;
                isCheckAuth = true;

            }

        }
    }

    /**
     * 刷新editor view范围
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void updateEditorView(JSONObject param, UniJSCallback callback) {
        // This is the only method that checks isAuth. When isAuth is false, it answers with code
        // 110 and leaves the view unchanged.
        if(!isAuth){
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return ;
        }
        // rect is optional here. Without it the size stays as it is, and isFront can still raise
        // the view. Values are in dip and converted the same way as in init.
        if (param.containsKey("rect")) {
            JSONObject rec = param.getJSONObject("rect");

            int x = this.dipToPix(rec.getIntValue("x"));
            int y = this.dipToPix(rec.getIntValue("y"));
            int w = this.dipToPix(rec.getIntValue("w"));
            int h = this.dipToPix(rec.getIntValue("h"));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.setMargins(x, y, 0, 0);
            // Replaces the view's layout params with new ones that hold only the size and the left
            // and top margins, the same form init used.
            mEditorView.setLayoutParams(layoutParams);

        }
        if (param.containsKey("isFront") && param.getBooleanValue("isFront")) {
            // bringToFront reorders the view among the container's children. requestLayout and
            // invalidate then make the container lay out and redraw in the new order.
            mEditorView.bringToFront();
            mContainer.requestLayout();
            mContainer.invalidate();
        }
        // Success is reported even when neither rect nor isFront was given.
        this.callbackSucc(callback);
    }


    /**
     * 设置editor监听
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setEditorListener(JSONObject param, UniJSCallback callback) {
        // The same JS callback first receives {status: true} and then every preview event, so it
        // is kept alive rather than invoked once. A second call replaces both the callback and the
        // listener.
        mEditorListenCallback = callback;
        mEditorListener = new TXVideoEditer.TXVideoPreviewListener() {
            @Override
            public void onPreviewProgress(int time) {
                // After removeEditorListener this field is null, so an event that is already
                // arriving is dropped.
                if (mEditorListenCallback == null) {
                    return;
                }
                JSONObject res = new JSONObject();
                res.put("eventType", "onPreviewProgress");
                res.put("time", time);
                mEditorListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onPreviewFinished() {
                if (mEditorListenCallback == null) {
                    return;
                }
                JSONObject res = new JSONObject();
                res.put("eventType", "onPreviewFinished");
                mEditorListenCallback.invokeAndKeepAlive(res);
            }
        };

        mEditor.setTXVideoPreviewListener(mEditorListener);
        JSONObject result = new JSONObject();
        result.put("status", true);
        mEditorListenCallback.invokeAndKeepAlive(result);
    }

    /**
     * 移除editor监听
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void removeEditorListener(JSONObject param, UniJSCallback callback) {
        if (mEditorListenCallback != null) {
            mEditorListenCallback = null;
        }
        // Detaching the listener from the editor as well stops preview events for this component
        // completely, not just their delivery.
        mEditor.setTXVideoPreviewListener(null);
        mEditorListener = null;
        this.callbackSucc(callback);
    }


    /**
     * 销毁实例
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void destroy(JSONObject param, UniJSCallback callback) {
        // Afterwards mEditor and mDataModel are null, so any method that uses them throws
        // NullPointerException until init runs again and builds a new view and editor.
        mDataModel = null;
        // The view is taken out of the container first and destroyed second. The editor that
        // rendered into it is released after that.
        mContainer.removeView(mEditorView);
        mEditorView.onDestroy();

        mEditor.release();
        mEditor = null;
        this.callbackSucc(callback);
    }


    /**
     * 设置视频路径
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void setVideoPath(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("videoPath")) {
            this.callbackParam(callback, "videoPath参数为必填");
            return;
        }
        String videoPath = param.getString("videoPath");
        // Stored before the editor call, so it changes even when setVideoPath fails.
        this.videoPath = videoPath;
        // The return code is mapped to a message: 0 is success, -1 means the file is missing, -2
        // means more than two audio channels, -3 means video and audio duration are both 0, and
        // any other value gets a generic message. The code itself goes to JS with the message.
        int result = mEditor.setVideoPath(videoPath);
        if (result == 0) {
            this.callbackSucc(callback);
        } else {
            String msg = "";
            if (result == -1) {
                msg = "视频文件不存在";
            } else if (result == -2) {
                msg = "暂不支持2个声道以上的视频编辑";
            } else if (result == -3) {
                msg = "传入的视频和音频时长均为0";
            } else {
                msg = "设置失败";
            }
            this.callbackFail(callback, result, msg);
        }
    }

    /**
     * 设置专场图片
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setPictureList(JSONObject param, UniJSCallback callback) {
        // Both pictureList and fps are required. Without either, the call answers with code 110
        // and the editor is not touched.
        if (!param.containsKey("pictureList") || !param.containsKey("fps")) {
            this.callbackParam(callback, "pictureList和fps参数为必填");
            return;
        }
        JSONArray pictureList = param.getJSONArray("pictureList");
        int fps = param.getIntValue("fps");

        List<Bitmap> list = new ArrayList<>();
        for (int i = 0; i < pictureList.size(); i++) {
            // decodeFile returns null for a path it cannot decode. Such null entries are still
            // added, so the list always has as many entries as pictureList.
            Bitmap bitmap = BitmapFactory.decodeFile(pictureList.getString(i));
            list.add(bitmap);
        }
        // -1 gets a message about a missing list, fewer than 3 images or a bad fps. Every other
        // non-zero code gets a generic message.
        int result = mEditor.setPictureList(list, fps);
        if (result == 0) {
            this.callbackSucc(callback);
        } else {
            String msg = null;
            if (result == -1) {
                msg = "设置失败，请检查图片列表是否存在，图片数量是否大于等于3张，fps是否正常";
            } else {
                msg = "设置专场图片失败";
            }
            this.callbackFail(callback, result, msg);
        }
    }

    /**
     * 设置转场效果
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setPictureTransition(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("type")) {
            this.callbackParam(callback, "type参数为必填");
            return;
        }
        int type = param.getIntValue("type");
        // The JS transition type is mapped through the data model before it reaches the SDK.
        type = mDataModel.hyTransitionType(type);
        // The long the SDK returns is sent back as duration. No result is checked, so status is
        // always true here.
        long result = mEditor.setPictureTransition(type);
        JSONObject res = new JSONObject();
        res.put("status", true);
        res.put("duration", result);
        callback.invoke(res);

    }

    /**
     * 设置源视频处理监听器
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setSampleProcessListener(JSONObject param, UniJSCallback callback) {
        // Only stores the callback. The getSampleImages methods send their images through it,
        // after this first {status: true} reply.
        mSampleProcessListenCallback = callback;
        JSONObject res = new JSONObject();
        res.put("status", true);
        mSampleProcessListenCallback.invokeAndKeepAlive(res);
    }

    /**
     * 移除源视频处理监听
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void removeSampleProcessListener(JSONObject param, UniJSCallback callback) {
        if (mSampleProcessListenCallback != null) {
            mSampleProcessListenCallback = null;
        }
        // Replies success whether or not a callback was set. Thumbnails that are still coming in
        // after this are dropped.
        this.callbackSucc(callback);
    }

    /**
     * 采集缩略图
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void getSampleImagesWithCount(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("count") || !param.containsKey("width") || !param.containsKey("height")) {
            this.callbackParam(callback, "count、width和height参数为必填");
            return;
        }
        int count = param.getIntValue("count");
        int width = param.getIntValue("width");
        int height = param.getIntValue("height");
        // fast defaults to true when absent, and an explicit value replaces it.
        boolean fast = true;
        if (param.containsKey("fast")) {
            fast = param.getBooleanValue("fast");
        }

        // Thumbnails arrive through this one-off listener. The success reply is sent once
        // getThumbnail returns, and images go separately to the sample-process callback, not to
        // this one.
        mEditor.getThumbnail(count, width, height, fast, new TXVideoEditer.TXThumbnailListener() {
            @Override
            public void onThumbnail(int index, long timeMs, Bitmap bitmap) {
                if (mSampleProcessListenCallback == null) {
                    return;
                }
                // The name is taken from videoPath as it is when each thumbnail arrives.
                String filename = mDataModel.getFileName(videoPath);

                String tmpImg = "";
                if (bitmap != null) {
                    // Example: index 3 gives tencentUGCEditor/<name>_3.png, where <name> is what
                    // getFileName returns. A null bitmap skips the save and sends an empty image
                    // string.
                    String localImg = "tencentUGCEditor/" + filename + "_" + index + ".png";
                    tmpImg = mDataModel.jsImage(bitmap, localImg);
                }

                JSONObject res = new JSONObject();
                res.put("eventType", "onSampleProcess");
                // Each event repeats the requested count beside its index, so JS can relate each
                // image to the whole batch.
                res.put("count", count);
                res.put("index", index);
                res.put("image", tmpImg);
                mSampleProcessListenCallback.invokeAndKeepAlive(res);
            }
        });
        this.callbackSucc(callback);
    }

    /**
     * 采集缩略图
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void getSampleImagesWithTimes(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("times") || !param.containsKey("width") || !param.containsKey("height")) {
            this.callbackParam(callback, "times、width和height参数为必填");
            return;
        }

        JSONArray times = param.getJSONArray("times");
        // Round-trips the array through its JSON text to get the List<Long> that the time-based
        // getThumbnail takes.
        List<Long> timesList = JSONArray.parseArray(times.toJSONString(), Long.class);
        int width = param.getIntValue("width");
        int height = param.getIntValue("height");
        boolean fast = true;
        if (param.containsKey("fast")) {
            fast = param.getBooleanValue("fast");
        }

        mEditor.getThumbnail(timesList, width, height, fast, new TXVideoEditer.TXThumbnailListener() {
            @Override
            public void onThumbnail(int index, long timeMs, Bitmap bitmap) {
                if (mSampleProcessListenCallback == null) {
                    return;
                }
                String filename = mDataModel.getFileName(videoPath);

                String tmpImg = "";
                if (bitmap != null) {
                    // Files here are named by timeMs, not by index. Example: the frame at 2000
                    // becomes tencentVideoInfoReader/<name>_2000.png. The event carries time in
                    // place of index and count.
                    String localImg = "tencentVideoInfoReader/" + filename + "_" + timeMs + ".png";
                    tmpImg = mDataModel.jsImage(bitmap, localImg);
                }

                JSONObject res = new JSONObject();
                res.put("eventType", "onSampleProcess");
                res.put("time", timeMs);
                res.put("image", tmpImg);
                mSampleProcessListenCallback.invokeAndKeepAlive(res);
            }
        });
        this.callbackSucc(callback);
    }

    /**
     * 设置缩略图
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setThumbnail(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("count") || !param.containsKey("width") || !param.containsKey("height")) {
            this.callbackParam(callback, "count、width和height参数为必填");
            return;
        }
        int count = param.getIntValue("count");
        int width = param.getIntValue("width");
        int height = param.getIntValue("height");
        // Stores the count and size in the editor. The images themselves reach JS only through the
        // listener that setThumbnailListener installs.
        TXVideoEditConstants.TXThumbnail txThumbnail = new TXVideoEditConstants.TXThumbnail();
        txThumbnail.count = count;
        txThumbnail.width = width;
        txThumbnail.height = height;
        mEditor.setThumbnail(txThumbnail);
        this.callbackSucc(callback);
    }

    /**
     * 设置缩略图
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setThumbnailListener(JSONObject param, UniJSCallback callback) {
        // Unlike the one-off listeners in getSampleImages, this listener stays on the editor until
        // removeThumbnailListener. Its callback receives {status: true} first and then onThumbnail
        // events with index, time and image.
        mThumbnailListenCallback = callback;
        mEditor.setThumbnailListener(new TXVideoEditer.TXThumbnailListener() {

            @Override
            public void onThumbnail(int i, long l, Bitmap bitmap) {
                if (mThumbnailListenCallback == null) {
                    return;
                }
                String filename = mDataModel.getFileName(videoPath);
                String tmpImg = "";
                if (bitmap != null) {
                    // Uses the same tencentUGCEditor/<name>_<index>.png pattern as
                    // getSampleImagesWithCount, so both build the same path for the same video and
                    // index.
                    tmpImg = mDataModel.jsImage(bitmap, "tencentUGCEditor/" + filename + "_" + i + ".png");
                }
                JSONObject res = new JSONObject();
                res.put("eventType", "onThumbnail");
                res.put("index", i);
                res.put("time", l);
                res.put("image", tmpImg);
                mThumbnailListenCallback.invokeAndKeepAlive(res);
            }
        });
        JSONObject result = new JSONObject();
        result.put("status", true);
        mThumbnailListenCallback.invokeAndKeepAlive(result);
    }

    /**
     * 移除缩略图监听
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void removeThumbnailListener(JSONObject param, UniJSCallback callback) {
        if (mThumbnailListenCallback != null) {
            mThumbnailListenCallback = null;
        }
        // Detaches the editor-side listener as well as clearing the callback, so no more thumbnail
        // callbacks reach this component.
        mEditor.setThumbnailListener(null);
        this.callbackSucc(callback);
    }

    /**
     * 处理视频
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void processVideo(JSONObject param, UniJSCallback callback) {
        // Success here means the call was made. Thumbnails set up through setThumbnail arrive only
        // through the thumbnail callback.
        mEditor.processVideo();
        this.callbackSucc(callback);
    }

    /**
     * 预览指定时间的画面
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void previewAtTime(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("time")) {
            this.callbackParam(callback, "time参数为必填");
            return;
        }
        // time is required and read as a long, then passed to the editor without scaling.
        long time = param.getLongValue("time");
        mEditor.previewAtTime(time);
        this.callbackSucc(callback);
    }

    /**
     * 开始预放
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void startPlayFromTime(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("startTime") || !param.containsKey("endTime")) {
            this.callbackParam(callback, "startTime和endTime参数为必填");
            return;
        }

        // Both bounds are required and passed as given. Preview progress and finish events go to
        // the callback from setEditorListener.
        long startTime = param.getLongValue("startTime");
        long endTime = param.getLongValue("endTime");
        mEditor.startPlayFromTime(startTime, endTime);
        this.callbackSucc(callback);
    }

    /**
     * 暂停预放
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void pausePlay(JSONObject param, UniJSCallback callback) {
        // Plain pass-through, like resumePlay and stopPlay. These methods keep no state of their
        // own and always report success.
        mEditor.pausePlay();
        this.callbackSucc(callback);
    }

    /**
     * 恢复预放
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void resumePlay(JSONObject param, UniJSCallback callback) {
        mEditor.resumePlay();
        this.callbackSucc(callback);
    }

    /**
     * 停止预放
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void stopPlay(JSONObject param, UniJSCallback callback) {
        mEditor.stopPlay();
        this.callbackSucc(callback);
    }

    /**
     * 设置美颜滤镜
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setBeautyFilter(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("beautyLevel") || !param.containsKey("whiteningLevel")) {
            this.callbackParam(callback, "beautyLevel和whiteningLevel参数为必填");
            return;
        }
        int beautyLevel = param.getIntValue("beautyLevel");
        int whiteningLevel = param.getIntValue("whiteningLevel");

        // Both levels go to the SDK without any range check here.
        mEditor.setBeautyFilter(beautyLevel, whiteningLevel);
        this.callbackSucc(callback);
    }

    /**
     * 设置单一滤镜
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setFilter(JSONObject param, UniJSCallback callback) {
        // Without a path, null is passed to setFilter. A path that cannot be decoded also gives
        // null.
        Bitmap bitmap = null;
        if (param.containsKey("path")) {
            bitmap = BitmapFactory.decodeFile(param.getString("path"));
        }
        mEditor.setFilter(bitmap);
        this.callbackSucc(callback);
    }

    /**
     * 设置双滤镜效果
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setFilterBoth(JSONObject param, UniJSCallback callback) {
        // Both intensities and leftRatio are required. Either image may be absent, and it is then
        // passed as null.
        if (!param.containsKey("leftIntensity") || !param.containsKey("rightIntensity")
                || !param.containsKey("leftRatio")) {
            this.callbackParam(callback, "leftIntensity、leftRatio和rightIntensity参数为必填");
            return;
        }

        float leftIntensity = param.getFloatValue("leftIntensity");
        float rightIntensity = param.getFloatValue("rightIntensity");
        float leftRatio = param.getFloatValue("leftRatio");

        Bitmap leftBitmap = null;
        if (param.containsKey("leftPath")) {
            leftBitmap = BitmapFactory.decodeFile(param.getString("leftPath"));
        }
        Bitmap rightBitmap = null;
        if (param.containsKey("rightPath")) {
            rightBitmap = BitmapFactory.decodeFile(param.getString("rightPath"));
        }

        // Argument order is left image, left intensity, right image, right intensity, then
        // leftRatio.
        mEditor.setFilter(leftBitmap, leftIntensity, rightBitmap, rightIntensity, leftRatio);
        this.callbackSucc(callback);
    }

    /**
     * 设置特殊比例
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setSpecialRatio(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("ratio")) {
            this.callbackParam(callback, "ratio参数为必填");
            return;
        }
        // ratio is read as a float and passed on unchanged.
        float ratio = param.getFloatValue("ratio");
        mEditor.setSpecialRatio(ratio);
        this.callbackSucc(callback);
    }

    /**
     * 设置视频反转
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setReverse(JSONObject param, UniJSCallback callback) {
        // Defaults to true when isReverse is absent, so calling with empty params turns reversal
        // on.
        boolean isReverse = true;
        if (param.containsKey("isReverse")) {
            isReverse = param.getBooleanValue("isReverse");
        }
        mEditor.setReverse(isReverse);
        this.callbackSucc(callback);
    }

    /**
     * 设置视频重复播放
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setRepeatPlay(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("repeatList")) {
            this.callbackParam(callback, "repeatList参数为必填");
            return;
        }

        // Each entry's startTime and endTime are multiplied by 1000 and truncated to long.
        // Example: 1.5 and 3.25 become 1500 and 3250. An absent field reads as 0.
        JSONArray array = param.getJSONArray("repeatList");
        List<TXVideoEditConstants.TXRepeat> repeatList = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject info = array.getJSONObject(i);
            long startTime = (long) (info.getFloatValue("startTime") * 1000);
            long endTime = (long) (info.getFloatValue("endTime") * 1000);
            // repeatTimes is passed through without checks. Entries keep the order of the JS
            // array.
            int repeatTimes = info.getIntValue("repeatTimes");
            TXVideoEditConstants.TXRepeat repeat = new TXVideoEditConstants.TXRepeat();
            repeat.startTime = startTime;
            repeat.endTime = endTime;
            repeat.repeatTimes = repeatTimes;
            repeatList.add(repeat);
        }
        mEditor.setRepeatPlay(repeatList);
        this.callbackSucc(callback);
    }

    /**
     * 设置视频旋转
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setRenderRotation(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("rotation")) {
            this.callbackParam(callback, "rotation参数为必填");
            return;
        }

        // rotation is read as an int and passed to the SDK unchanged.
        int rotation = param.getIntValue("rotation");
        mEditor.setRenderRotation(rotation);
        this.callbackSucc(callback);
    }

    /**
     * 设置加速/减速
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setSpeedList(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("speedList")) {
            this.callbackParam(callback, "speedList参数为必填");
            return;
        }

        // Times are scaled the same way as in setRepeatPlay: 0.5 becomes 500. An absent startTime
        // or endTime reads as 0.
        JSONArray speedInfoList = param.getJSONArray("speedList");
        List<TXVideoEditConstants.TXSpeed> speedList = new ArrayList<>();
        for (int i = 0; i < speedInfoList.size(); i++) {
            JSONObject info = speedInfoList.getJSONObject(i);
            long startTime = (long) (info.getFloatValue("startTime") * 1000);
            long endTime = (long) (info.getFloatValue("endTime") * 1000);
            // speedLevel goes to the SDK as is, without mapping through the data model.
            int speedLevel = info.getIntValue("speedLevel");
            TXVideoEditConstants.TXSpeed speed = new TXVideoEditConstants.TXSpeed();
            speed.startTime = startTime;
            speed.endTime = endTime;
            speed.speedLevel = speedLevel;
            speedList.add(speed);
        }
        mEditor.setSpeedList(speedList);
        this.callbackSucc(callback);
    }

    /**
     * 开始特效
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void startEffect(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("type") || !param.containsKey("startTime")) {
            this.callbackParam(callback, "type和startTime参数为必填");
            return;
        }

        int effectType = param.getIntValue("type");
        // The effect type is mapped through the data model. startTime is taken as a long without
        // the ×1000 scaling that setSpeedList uses.
        effectType = mDataModel.hyEffectType(effectType);
        long startTime = param.getLongValue("startTime");
        mEditor.startEffect(effectType, startTime);
        this.callbackSucc(callback);
    }

    /**
     * 结束特效
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void stopEffect(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("type") || !param.containsKey("endTime")) {
            this.callbackParam(callback, "type和endTime参数为必填");
            return;
        }

        int effectType = param.getIntValue("type");
        // Uses the same mapping as startEffect, so the same JS type value names the same effect in
        // both calls.
        effectType = mDataModel.hyEffectType(effectType);
        long endTime = param.getLongValue("endTime");
        mEditor.stopEffect(effectType, endTime);
        this.callbackSucc(callback);
    }

    /**
     * 删除上次特效
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void deleteLastEffect(JSONObject param, UniJSCallback callback) {
        // Pass-through, like deleteAllEffect below. Both report success without checking whether
        // any effect existed.
        mEditor.deleteLastEffect();
        this.callbackSucc(callback);
    }

    /**
     * 删除所有特效
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void deleteAllEffect(JSONObject param, UniJSCallback callback) {
        mEditor.deleteAllEffect();
        this.callbackSucc(callback);
    }

    /**
     * 设置字幕列表
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setSubtitleList(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("subtitleList")) {
            this.callbackParam(callback, "subtitleList参数为必填");
            return;
        }

        // Each entry needs img and rect. With no rect object, getJSONObject returns null and the
        // reads that follow throw.
        JSONArray subtitleInfoList = param.getJSONArray("subtitleList");
        List<TXVideoEditConstants.TXSubtitle> subtitleList = new ArrayList<>();
        for (int i = 0; i < subtitleInfoList.size(); i++) {
            JSONObject info = subtitleInfoList.getJSONObject(i);

            Bitmap bitmap = BitmapFactory.decodeFile(info.getString("img"));
            JSONObject rectInfo = info.getJSONObject("rect");
            float x = rectInfo.getFloatValue("x");
            float y = rectInfo.getFloatValue("y");
            float w = rectInfo.getFloatValue("w");
            // TXRect is given x, y and width only, read as floats and passed on unchanged.
            TXVideoEditConstants.TXRect rect = new TXVideoEditConstants.TXRect();
            rect.x = x;
            rect.y = y;
            rect.width = w;
            // Times are read as long values and passed without the ×1000 scaling that
            // setRepeatPlay and setSpeedList apply.
            long startTime = info.getLongValue("startTime");
            long endTime = info.getLongValue("endTime");

            TXVideoEditConstants.TXSubtitle subtitle = new TXVideoEditConstants.TXSubtitle();
            subtitle.titleImage = bitmap;
            subtitle.frame = rect;
            subtitle.startTime = startTime;
            subtitle.endTime = endTime;
            subtitleList.add(subtitle);
        }

        mEditor.setSubtitleList(subtitleList);
        this.callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void refreshOneFrame(JSONObject param, UniJSCallback callback) {
        // Pass-through that always reports success.
        mEditor.refreshOneFrame();
        this.callbackSucc(callback);
    }

    /**
     * 设置贴纸信息数组
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setPasterList(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("pasterList")) {
            this.callbackParam(callback, "pasterList参数为必填");
            return;
        }

        JSONArray pasterInfoList = param.getJSONArray("pasterList");
        List<TXVideoEditConstants.TXPaster> pasterList = new ArrayList<>();
        for (int i = 0; i < pasterInfoList.size(); i++) {
            JSONObject info = pasterInfoList.getJSONObject(i);

            // Entries are built the same way as subtitles: the decoded image, or null, plus a rect
            // with x, y and width, and unscaled times.
            Bitmap bitmap = BitmapFactory.decodeFile(info.getString("img"));
            JSONObject rectInfo = info.getJSONObject("rect");
            float x = rectInfo.getFloatValue("x");
            float y = rectInfo.getFloatValue("y");
            float w = rectInfo.getFloatValue("w");
            TXVideoEditConstants.TXRect rect = new TXVideoEditConstants.TXRect();
            rect.x = x;
            rect.y = y;
            rect.width = w;
            long startTime = info.getLongValue("startTime");
            long endTime = info.getLongValue("endTime");

            TXVideoEditConstants.TXPaster paster = new TXVideoEditConstants.TXPaster();
            paster.pasterImage = bitmap;
            paster.frame = rect;
            paster.startTime = startTime;
            paster.endTime = endTime;
            pasterList.add(paster);
        }

        mEditor.setPasterList(pasterList);
        this.callbackSucc(callback);
    }

    /**
     * 设置动图贴纸信息数组
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setAnimatedPasterList(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("animatedPasterList")) {
            this.callbackParam(callback, "animatedPasterList参数为必填");
            return;
        }

        JSONArray apasterInfoList = param.getJSONArray("animatedPasterList");
        List<TXVideoEditConstants.TXAnimatedPaster> apasterList = new ArrayList<>();
        for (int i = 0; i < apasterInfoList.size(); i++) {
            JSONObject info = apasterInfoList.getJSONObject(i);

            // Animated pasters take a folder path instead of a decoded image. They add a float
            // rotation, which is absent from plain pasters.
            String path = info.getString("path");
            JSONObject rectInfo = info.getJSONObject("rect");
            float x = rectInfo.getFloatValue("x");
            float y = rectInfo.getFloatValue("y");
            float w = rectInfo.getFloatValue("w");
            TXVideoEditConstants.TXRect rect = new TXVideoEditConstants.TXRect();
            rect.x = x;
            rect.y = y;
            rect.width = w;
            float rotation = info.getFloatValue("rotation");
            long startTime = info.getLongValue("startTime");
            long endTime = info.getLongValue("endTime");

            TXVideoEditConstants.TXAnimatedPaster paster = new TXVideoEditConstants.TXAnimatedPaster();
            paster.animatedPasterPathFolder = path;
            paster.frame = rect;
            paster.rotation = rotation;
            paster.startTime = startTime;
            paster.endTime = endTime;
            apasterList.add(paster);
        }

        mEditor.setAnimatedPasterList(apasterList);
        this.callbackSucc(callback);
    }

    /**
     * 设置背景音乐
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setBGM(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("path")) {
            this.callbackParam(callback, "path参数为必填");
            return;
        }
        String bgmPath = param.getString("path");
        // 0 is success, -1 means the music path is not supported, and any other code gets a
        // generic message. The code goes to JS with the message.
        int result = mEditor.setBGM(bgmPath);
        if (result == 0) {
            this.callbackSucc(callback);
        } else {
            String msg = null;
            if (result == -1) {
                msg = "音乐文件路径不支持";
            } else {
                msg = "设置失败";
            }
            this.callbackFail(callback, result, msg);
        }
    }

    /**
     * 设置背景音乐开始与结束的时间
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setBGMStartTime(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("startTime") || !param.containsKey("endTime")) {
            this.callbackParam(callback, "startTime和endTime参数为必填");
            return;
        }
        // Both times are required and passed as long values without scaling.
        long startTime = param.getLongValue("startTime");
        long endTime = param.getLongValue("endTime");
        mEditor.setBGMStartTime(startTime, endTime);
        this.callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMLoop(JSONObject param, UniJSCallback callback) {
        // Defaults to false, so calling with empty params turns looping off.
        boolean isLoop = false;
        if (param.containsKey("isLoop")) {
            isLoop = param.getBooleanValue("isLoop");
        }
        mEditor.setBGMLoop(isLoop);
        this.callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMAtVideoTime(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("time")) {
            this.callbackParam(callback, "time参数为必填");
            return;
        }
        // time is required and read as a long, then passed through without scaling.
        long time = param.getLongValue("time");
        mEditor.setBGMAtVideoTime(time);
        this.callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVideoVolume(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("volume")) {
            this.callbackParam(callback, "volume参数为必填");
            return;
        }
        // volume is read as a float and passed to the SDK unchanged. setBGMVolume below does the
        // same for the music track.
        float volume = param.getFloatValue("volume");
        mEditor.setVideoVolume(volume);
        this.callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMVolume(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("volume")) {
            this.callbackParam(callback, "volume参数为必填");
            return;
        }
        float volume = param.getFloatValue("volume");
        mEditor.setBGMVolume(volume);
        this.callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBGMFadeInDuration(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("fadeInDuration") || !param.containsKey("fadeOutDuration")) {
            this.callbackParam(callback, "fadeInDuration和fadeOutDuration参数为必填");
            return;
        }
        long fadeInDuration = param.getLongValue("fadeInDuration");
        long fadeOutDuration = param.getLongValue("fadeOutDuration");
        // Both durations are required, because a single SDK call sets them together.
        mEditor.setBGMFadeInOutDuration(fadeInDuration, fadeOutDuration);
        this.callbackSucc(callback);
    }

    /**
     * 设置水印
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setWaterMark(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("img") || !param.containsKey("rect")) {
            this.callbackParam(callback, "img和rect参数为必填");
            return;
        }

        // An image that cannot be decoded gives a null bitmap, which is still passed to
        // setWaterMark.
        Bitmap bitmap = BitmapFactory.decodeFile(param.getString("img"));

        JSONObject rectInfo = param.getJSONObject("rect");
        float x = rectInfo.getFloatValue("x");
        float y = rectInfo.getFloatValue("y");
        float w = rectInfo.getFloatValue("w");
        TXVideoEditConstants.TXRect rect = new TXVideoEditConstants.TXRect();
        rect.x = x;
        rect.y = y;
        rect.width = w;

        mEditor.setWaterMark(bitmap, rect);
        this.callbackSucc(callback);
    }

    /**
     * 设置片尾水印
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setTailWaterMark(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("img") || !param.containsKey("rect") || !param.containsKey("duration")) {
            this.callbackParam(callback, "img、rect和duration参数为必填");
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(param.getString("img"));

        JSONObject rectInfo = param.getJSONObject("rect");
        float x = rectInfo.getFloatValue("x");
        float y = rectInfo.getFloatValue("y");
        float w = rectInfo.getFloatValue("w");
        TXVideoEditConstants.TXRect rect = new TXVideoEditConstants.TXRect();
        rect.x = x;
        rect.y = y;
        rect.width = w;
        // duration is read as an int and given to the SDK together with the image and rect.
        int duration = param.getIntValue("duration");

        mEditor.setTailWaterMark(bitmap, rect, duration);
        this.callbackSucc(callback);
    }

    /**
     * 设置裁剪区间
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setCutFromTime(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("startTime") || !param.containsKey("endTime")) {
            this.callbackParam(callback, "startTime和endTime参数为必填");
            return;
        }

        long startTime = param.getLongValue("startTime");
        long endTime = param.getLongValue("endTime");

        // Both bounds are required and passed as long values without scaling.
        mEditor.setCutFromTime(startTime, endTime);
        this.callbackSucc(callback);
    }

    /**
     * 设置视频码率
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setVideoBitrate(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("bitrate")) {
            this.callbackParam(callback, "bitrate参数为必填");
            return;
        }
        // bitrate is read as an int and passed on unchanged.
        int bitrate = param.getIntValue("bitrate");
        mEditor.setVideoBitrate(bitrate);
        this.callbackSucc(callback);
    }

    /**
     * 设置合成监听
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setGenerateListener(JSONObject param, UniJSCallback callback) {
        // Same pattern as setEditorListener. One kept-alive callback receives {status: true} first
        // and then onGenerateProgress and onGenerateComplete events.
        mGenerateListenCallback = callback;
        mVideoGenerateListener = new TXVideoEditer.TXVideoGenerateListener() {
            @Override
            public void onGenerateProgress(float progress) {
                if (mGenerateListenCallback == null) {
                    return;
                }
                JSONObject res = new JSONObject();
                res.put("eventType", "onGenerateProgress");
                res.put("progress", progress);
                mGenerateListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onGenerateComplete(TXVideoEditConstants.TXGenerateResult txGenerateResult) {
                if (mGenerateListenCallback == null) {
                    return;
                }
                // The data model turns the SDK result into JSON, which is sent under the result
                // key.
                JSONObject result = mDataModel.jsGenerateResult(txGenerateResult);

                JSONObject res = new JSONObject();
                res.put("eventType", "onGenerateComplete");
                res.put("result", result);
                mGenerateListenCallback.invokeAndKeepAlive(res);
            }
        };

        mEditor.setVideoGenerateListener(mVideoGenerateListener);
        JSONObject result = new JSONObject();
        result.put("status", true);
        mGenerateListenCallback.invokeAndKeepAlive(result);
    }

    /**
     * 移除合成监听
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void removeGenerateListener(JSONObject param, UniJSCallback callback) {
        if (mGenerateListenCallback != null) {
            mGenerateListenCallback = null;
        }
        // Detaching from the editor stops generate events for this component. A generation that is
        // already running is not cancelled.
        mEditor.setVideoGenerateListener(null);
        mVideoGenerateListener = null;
        this.callbackSucc(callback);
    }

    /**
     * 生成视频
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void generateVideo(JSONObject param, UniJSCallback callback) {
        if (!param.containsKey("mode") || !param.containsKey("path")) {
            this.callbackParam(callback, "mode和path参数为必填");
            return;
        }

        int videoCompressed = param.getIntValue("mode");
        // The JS mode is mapped through the data model before it reaches generateVideo.
        videoCompressed = mDataModel.hyVideoCompressed(videoCompressed);
        String outputVideoPath = param.getString("path");
        // The output path is relative to docPath. Example: docPath /a/doc and path video/out.mp4
        // give /a/doc/video/out.mp4, whose parent /a/doc/video is created if it is missing.
        String jsOutputVideoPath = mDocPath + "/" + outputVideoPath;
        String dirPath = new File(jsOutputVideoPath).getParentFile().toString();
        File file = new File(dirPath);
        if (!file.exists()) {
            // mkdirs also creates any missing intermediate folders. Its result is not checked.
            file.mkdirs();
        }
        // Success here means generation was started. Progress and the final result arrive through
        // the callback from setGenerateListener.
        mEditor.generateVideo(videoCompressed, jsOutputVideoPath);
        this.callbackSucc(callback);
    }

    /**
     * 取消生成视频
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void cancelGenerate(JSONObject param, UniJSCallback callback) {
        // Pass-through that reports success at once. Any completion or progress event the SDK
        // still sends goes to the generate callback.
        mEditor.cancel();
        this.callbackSucc(callback);
    }


    /**
     * 设置鉴权信息
     */
    private void setLicenceUrl(String licenceUrl, String licenceKey) {
        // Hands the url and key to the SDK's global licence holder, using this component's
        // context.
        TXUGCBase.getInstance().setLicence(getContext(),
                licenceUrl,licenceKey);
    }

    private void checkPermission() {
        // Runtime permissions exist only from API 23 (M), so nothing is requested on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] RECORD_PERMISSION = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            };

            // Collects only the permissions that are not yet granted, so already-granted ones are
            // not asked for again.
            List<String> datas = new ArrayList<>();

            for (int i = 0; i < RECORD_PERMISSION.length; i++) {
                boolean flag = ContextCompat.checkSelfPermission(getContext(),
                        RECORD_PERMISSION[i]) != PackageManager.PERMISSION_GRANTED;
                if (flag) {
                    //添加权限
                    datas.add(RECORD_PERMISSION[i]);
                }
            }

            if (!datas.isEmpty()) {
                String[] temp = new String[datas.size()];
                datas.toArray(temp);
                // Requests the missing permissions with request code 1, and only when at least one
                // is missing.
                ActivityCompat.requestPermissions((Activity) getContext(), temp, 1);
            }
        }
    }

    /**
     * Converts dip to pixels using the default display's density.
     */
    public int dipToPix(int size) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        // densityDpi / 160 is the dip scale. At 480 dpi the factor is 3, so 100 dip gives 300 px.
        // At 420 dpi, 33 dip gives 86.625, which the cast truncates to 86.
        return (int) (size * ((float) dm.densityDpi / 160));
    }

    /**
     * Error reply {code, msg}, with no status key, sent once through invoke.
     */
    private void callbackParam(UniJSCallback callback, int code, String msg) {
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("msg", msg);
        callback.invoke(res);
    }

    /**
     * Used for missing or invalid parameters and for the isAuth check, always with code 110.
     */
    private void callbackParam(UniJSCallback callback, String msg) {
        callbackParam(callback, 110, msg);
    }

    /**
     * Success reply {status}, sent once through invoke. Error replies have no status key, so JS
     * can tell the two apart.
     */
    private void callbackSucc(UniJSCallback callback, boolean succ) {
        JSONObject res = new JSONObject();
        res.put("status", succ);
        callback.invoke(res);
    }

    private void callbackSucc(UniJSCallback callback) {
        callbackSucc(callback, true);
    }

    /**
     * Same shape as callbackParam. The code comes from the caller, such as an SDK return value.
     */
    private void callbackFail(UniJSCallback callback, int code, String msg) {
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("msg", msg);
        callback.invoke(res);
    }

    /**
     * Defaults to code 911, which init uses when the licence is missing.
     */
    private void callbackFail(UniJSCallback callback, String msg) {
        callbackFail(callback, 911, msg);
    }

}

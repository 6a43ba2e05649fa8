/*
 * Exposes video inspection to uni-app JavaScript: init registers the SDK licence, optionally
 * verifies it with the server, creates the SDK info reader and editor, and points the shared
 * RYVideoInfoReaderDataModel at the document directory. Later calls read metadata or grab frames,
 * save each bitmap through the data model and report a _doc/ relative path, or an empty string
 * when nothing was written. Batch frame requests answer their own callback at once and deliver
 * each frame later through the kept-alive listener from setSampleProcessListener, which must be
 * set before the batch starts.
 */
package com.garviren.tencentugc;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXUGCBase;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;
import com.tencent.ugc.TXVideoInfoReader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class RYVideoInfoReader extends UniModule {
    private String mDocPath;
    private RYVideoInfoReaderDataModel mDataModel;

    private TXVideoInfoReader mReader;
    private UniJSCallback mSampleProcessListenCallback;

    /**
     * Used only for the sized thumbnail requests; each request first sets its own video path on
     * it.
     */
    private TXVideoEditer mEditor;

    //是否通过接口来鉴权
    private boolean isAuth = false;

    //初始化
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        //License 设置
        if (!options.containsKey("licence")) {
            // Fails with code 911 before anything is created, so no reader or editor exists
            // without a licence.
            callbackFail(callback, "licence参数为必填");
            return;
        }

        JSONObject licence = options.getJSONObject("licence");
        String key = licence.getString("key");
        // The licence is registered with the SDK before the reader and editor are created.
        setLicenceUrl(licence.getString("url"), key);

        //检测License是否有效
        if (options.containsKey("isServerAuth") && options.getBooleanValue("isServerAuth")) {
            String packageName = mWXSDKInstance.getContext().getPackageName();
            JSONObject authOption = new JSONObject();
            authOption.put("licenceKey", key);
            authOption.put("packageName", packageName);
            authOption.put("module", "ugc");
            // Blocking network request; the outcome is kept in isAuth.
            isAuth = RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", authOption);
        } else {
            isAuth = false;
        }

        //数据类
        mDataModel = RYVideoInfoReaderDataModel.getInstance();

        // Reader and editor are created before docPath is checked, so a reply of code 110 for a
        // missing docPath still leaves them set.
        mReader = TXVideoInfoReader.getInstance(mWXSDKInstance.getContext());
        mEditor = new TXVideoEditer(mWXSDKInstance.getContext());

        //判断 docPath
        if (!options.containsKey("docPath")) {
            callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            return;
        }

        mDocPath = options.getString("docPath");
        // Sets the directory on the shared data model used by every later image write.
        mDataModel.setPath(mDocPath);

        callbackSucc(callback);
    }

    //销毁
    @UniJSMethod(uiThread = false)
    public void destroy(JSONObject options, UniJSCallback callback) {
        // After this, calls that use the reader or data model need init to run again.
        mReader = null;
        mDataModel = null;
        callbackSucc(callback);
    }

    //获取视频信息
    @UniJSMethod(uiThread = false)
    public void getVideoInfo(JSONObject options, UniJSCallback callback) {
        if (!options.containsKey("videoPath")) {
            callbackParam(callback, "videoPath参数为必填");
            return;
        }
        String videoPath = options.getString("videoPath");
        // Synchronous metadata read; the data model also saves the cover frame, if any, as
        // tencentVideoInfoReader/<name>.png.
        TXVideoEditConstants.TXVideoInfo info = mReader.getVideoFileInfo(videoPath);
        JSONObject result = mDataModel.jsVideoInfo(info, videoPath);
        JSONObject obj = new JSONObject();
        obj.put("status", true);
        obj.put("videoInfo", result);
        callback.invoke(obj);
    }

    //获取某一时间的截图
    @UniJSMethod(uiThread = false)
    public void getSampleImage(JSONObject options, UniJSCallback callback) {

        if (!options.containsKey("videoPath") || !options.containsKey("time")) {
            callbackParam(callback, "videoPath和time参数为必填");
            return;
        }

        String videoPath = options.getString("videoPath");
        int time = options.getIntValue("time");
        Bitmap bitmap = mReader.getSampleImage(time, videoPath);

        String fileName = mDataModel.getFileName(videoPath);
        String outfilePath = "";
        if(bitmap != null) {
            // Example: videoPath /a/clip.mp4 and time 1000 give
            // tencentVideoInfoReader/clip_1000.png, reported as
            // _doc/tencentVideoInfoReader/clip_1000.png; a null bitmap leaves image empty.
            outfilePath = "tencentVideoInfoReader/"+fileName+"_"+time+".png";
            outfilePath = mDataModel.jsImage(bitmap, outfilePath);
        }

        JSONObject obj = new JSONObject();
        obj.put("status",true);
        obj.put("image",outfilePath);
        callback.invoke(obj);
    }

    //截图进度监听
    @UniJSMethod(uiThread = false)
    public void setSampleProcessListener(JSONObject options, UniJSCallback callback) {
        // Only one listener is held and a new registration replaces the old one; the immediate
        // status reply uses invokeAndKeepAlive so the same callback can still receive frame
        // events.
        mSampleProcessListenCallback = callback;
        JSONObject result = new JSONObject();
        result.put("status",true);
        mSampleProcessListenCallback.invokeAndKeepAlive(result);
    }

    //移除截图进度监听
    @UniJSMethod(uiThread = false)
    public void removeSampleProcessListener(JSONObject options, UniJSCallback callback) {

        if (mSampleProcessListenCallback != null) {
            // With the field cleared, frame callbacks still arriving return early without writing
            // files.
            mSampleProcessListenCallback = null;
        }

        callbackSucc(callback);
    }

    //截图，生成图片列表
    @UniJSMethod(uiThread = false)
    public void getSampleImages(JSONObject options, UniJSCallback callback) {

        if (!options.containsKey("videoPath") || !options.containsKey("count")) {
            callbackParam(callback, "videoPath和count参数为必填");
            return;
        }

        String videoPath = options.getString("videoPath");
        int count = options.getIntValue("count");
        // Computed once and captured by the callback, so every frame of this request shares the
        // same base name.
        final String fileName = mDataModel.getFileName(videoPath);

        mReader.getSampleImages(count, videoPath, new TXVideoInfoReader.OnSampleProgrocess() {
            @Override
            public void sampleProcess(int index, Bitmap bitmap) {

                // With no listener the frame is dropped before saving, so no file is written.
                if(mSampleProcessListenCallback == null) return;

                String tempPath = "";
                if (bitmap != null) {
                    // Files are named by frame index, so two requests for the same video write
                    // over each other's images.
                    tempPath = "tencentVideoInfoReader/" + fileName + "_" + index + ".png";
                    tempPath = mDataModel.jsImage(bitmap, tempPath);
                }

                JSONObject obj = new JSONObject();
                obj.put("eventType", "onSampleProcess");
                obj.put("number", index);
                obj.put("image", tempPath);
                obj.put("videoPath", videoPath);
                mSampleProcessListenCallback.invokeAndKeepAlive(obj);
            }
        });

        // Replies as soon as the request is handed to the reader; frames arrive later through the
        // listener.
        callbackSucc(callback);
    }

    //截图，并输出多张压缩后的缩略图
    @UniJSMethod(uiThread = false)
    public void getSampleImagesWithCount(JSONObject options, UniJSCallback callback) {

        if (!options.containsKey("videoPath") || !options.containsKey("count") ||
                !options.containsKey("width") || !options.containsKey("height")) {
            callbackParam(callback, "videoPath、count、width和height参数为必填");
            return;
        }

        String videoPath = options.getString("videoPath");
        final int count = options.getIntValue("count");
        int width = options.getIntValue("width");
        int height = options.getIntValue("height");
        // fast stays true when the option is absent.
        boolean fast = true;
        if (options.containsKey("fast")) {
            fast = options.getBooleanValue("fast");
        }

        // The editor's thumbnail call takes no video path, so the editor is given videoPath first.
        // The files go under tencentUGCEditor/. Events carry count and index.
        mEditor.setVideoPath(videoPath);
        mEditor.getThumbnail(count, width, height, fast, new TXVideoEditer.TXThumbnailListener() {
            @Override
            public void onThumbnail(int index, long timeMS, Bitmap bitmap) {

                if(mSampleProcessListenCallback == null) return;

                String fileName = mDataModel.getFileName(videoPath);
                String tempPath = "";
                if (bitmap != null) {

                    //图片的相对路径
                    String outfilePath = "tencentUGCEditor/" + fileName + "_" + index + ".png";

                    //获取到图片的相对路径
                    tempPath = mDataModel.jsImage(bitmap, outfilePath);
                }

                JSONObject obj = new JSONObject();
                obj.put("eventType", "onSampleProcess");
                obj.put("count", count);
                obj.put("index", index);
                obj.put("image", tempPath);

                mSampleProcessListenCallback.invokeAndKeepAlive(obj);
            }
        });

        callbackSucc(callback);
    }

    //截图，并输出多张压缩后的缩略图
    @UniJSMethod(uiThread = false)
    public void getSampleImagesWithTimes(JSONObject options, UniJSCallback callback) {

        if (!options.containsKey("videoPath") || !options.containsKey("times") ||
                !options.containsKey("width") || !options.containsKey("height")) {
            callbackParam(callback, "videoPath、times、width和height参数为必填");
            return;
        }

        //times 为获取预览图的时间点，单位毫秒
        String videoPath = options.getString("videoPath");
        // times is passed through JSON text to obtain the List<Long> the editor takes.
        List<Long> times = JSONArray.parseArray(options.getJSONArray("times").toJSONString(), Long.class);
        int width = options.getIntValue("width");
        int height = options.getIntValue("height");
        boolean fast = true;
        if (options.containsKey("fast")) {
            fast = options.getBooleanValue("fast");
        }

        mEditor.setVideoPath(videoPath);
        mEditor.getThumbnail(times, width, height, fast, new TXVideoEditer.TXThumbnailListener() {
            @Override
            public void onThumbnail(int index, long timeMS, Bitmap bitmap) {

                if(mSampleProcessListenCallback == null) return;

                String fileName = mDataModel.getFileName(videoPath);
                String tempPath = "";
                if (bitmap != null) {

                    //图片的相对路径
                    String outfilePath = "tencentVideoInfoReader/" + fileName + "_" + timeMS + ".png";

                    //获取到图片的相对路径
                    tempPath = mDataModel.jsImage(bitmap, outfilePath);
                }

                JSONObject obj = new JSONObject();
                obj.put("eventType", "onSampleProcess");
                // Events here report the time and image, without an index.
                obj.put("time", timeMS);
                obj.put("image", tempPath);

                mSampleProcessListenCallback.invokeAndKeepAlive(obj);
            }
        });

        callbackSucc(callback);
    }

    //取消当前截图操作
    @UniJSMethod(uiThread = false)
    public void cancel(JSONObject options, UniJSCallback callback) {
        // Cancels sampling on the info reader; the editor's thumbnail requests are not touched
        // here.
        mReader.cancel();
        callbackSucc(callback);
    }

    //设置 licence
    private void setLicenceUrl(String licenceUrl, String licenceKey) {
        TXUGCBase.getInstance().setLicence(mWXSDKInstance.getContext(), licenceUrl, licenceKey);
    }

    //回调
    private void callbackParam(UniJSCallback callback, int code, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("code", code);
        obj.put("msg", msg);
        callback.invoke(obj);
    }

    private void callbackParam(UniJSCallback callback, String msg) {
        callbackParam(callback, 110, msg);
    }

    /**
     * Success replies contain only status.
     */
    private void callbackSucc(UniJSCallback callback, Boolean status) {
        JSONObject obj = new JSONObject();
        obj.put("status", status);
        callback.invoke(obj);
    }

    private void callbackSucc(UniJSCallback callback) {
        callbackSucc(callback, true);
    }

    /**
     * Same reply shape as callbackParam; the short form uses code 911, which init sends for a
     * missing licence.
     */
    private void callbackFail(UniJSCallback callback, int code, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("code", code);
        obj.put("msg", msg);
        callback.invoke(obj);
    }

    private void callbackFail(UniJSCallback callback, String msg) {
        callbackFail(callback, 911, msg);
    }

}

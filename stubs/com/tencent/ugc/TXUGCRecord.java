package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): the camera recorder. It keeps
 * the preview and recording states and the parts; no camera, microphone or encoder runs and no
 * video file is written. Events are delivered at once, on the caller's thread.
 */
public class TXUGCRecord {
    private static TXUGCRecord sInstance;

    private final Context mContext;
    private final TXBeautyManager mBeautyManager = new TXBeautyManager();
    private final TXUGCPartsManager mPartsManager = new TXUGCPartsManager();
    private TXRecordCommon.ITXVideoRecordListener mRecordListener;
    private TXRecordCommon.ITXBGMNotify mBGMNotify;
    private Object mPreviewConfig;
    private TXCloudVideoView mPreviewView;
    private boolean mRecording;
    private boolean mPaused;
    private long mStartedAt;
    private long mPausedAt;
    private long mPausedMs;
    private String mVideoPath;
    private String mCoverPath;
    private String mBGMPath;
    private long mBGMLength;
    private boolean mBGMLoop;
    private float mMicVolume = 1;
    private float mBGMVolume = 1;
    private boolean mFront = true;
    private boolean mTorch;
    private int mZoom;
    private boolean mMute;
    private int mVideoResolution;
    private int mRenderMode;
    private int mVideoBitrate;
    private int mHomeOrientation;
    private int mRenderRotation;
    private int mAspectRatio;
    private int mRecordSpeed;
    private int mReverb;
    private int mVoiceChanger;
    private Bitmap mWatermark;
    private TXVideoEditConstants.TXRect mWatermarkRect;
    private float mFocusX;
    private float mFocusY;

    private TXUGCRecord(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized TXUGCRecord getInstance(Context context) {
        if (sInstance == null) sInstance = new TXUGCRecord(context);
        return sInstance;
    }

    public TXBeautyManager getBeautyManager() {
        return mBeautyManager;
    }

    public TXUGCPartsManager getPartsManager() {
        return mPartsManager;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        mRecordListener = listener;
    }

    /** 0, or 1 when a preview already runs. */
    public int startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView view) {
        if (mPreviewView != null) return 1;
        mPreviewConfig = config;
        mPreviewView = view;
        mFront = config.isFront;
        return 0;
    }

    /** 0, or -1 when a preview already runs. */
    public int startCameraCustomPreview(TXRecordCommon.TXUGCCustomConfig config, TXCloudVideoView view) {
        if (mPreviewView != null) return -1;
        mPreviewConfig = config;
        mPreviewView = view;
        mFront = config.isFront;
        return 0;
    }

    /** Ends the preview and any recording. */
    public void stopCameraPreview() {
        mRecording = false;
        mPaused = false;
        mPreviewView = null;
    }

    public void setVideoResolution(int resolution) {
        mVideoResolution = resolution;
    }

    public void setVideoRenderMode(int mode) {
        mRenderMode = mode;
    }

    public void setVideoBitrate(int bitrate) {
        mVideoBitrate = bitrate;
    }

    public boolean setZoom(int distance) {
        if (mPreviewView == null) return false;
        mZoom = distance;
        return true;
    }

    public boolean switchCamera(boolean isFront) {
        if (mPreviewView == null) return false;
        mFront = isFront;
        return true;
    }

    public boolean toggleTorch(boolean enable) {
        if (mPreviewView == null) return false;
        mTorch = enable;
        return true;
    }

    public void setHomeOrientation(int orientation) {
        mHomeOrientation = orientation;
    }

    public void setRenderRotation(int rotation) {
        mRenderRotation = rotation;
    }

    public void setAspectRatio(int ratio) {
        mAspectRatio = ratio;
    }

    public void setRecordSpeed(int speed) {
        mRecordSpeed = speed;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    /** Records to paths under the cache dir. */
    public int startRecord() {
        File dir = new File(mContext.getCacheDir(), "TXUGC");
        String name = UUID.randomUUID().toString();
        return startRecord(new File(dir, name + ".mp4").getPath(), new File(dir, name + ".jpg").getPath());
    }

    /** 0; -1 without a preview or while recording. */
    public int startRecord(String videoPath, String coverPath) {
        if (mPreviewView == null || mRecording) return -1;
        mVideoPath = videoPath;
        mCoverPath = coverPath;
        mRecording = true;
        mPaused = false;
        mPausedMs = 0;
        mStartedAt = elapsedMs();
        return 0;
    }

    /**
     * videoPartsFolder is ignored here. The SDK keeps recorded parts in that folder, whereas this
     * stub only adds the video path to its parts manager.
     */
    public int startRecord(String videoPath, String videoPartsFolder, String coverPath) {
        return startRecord(videoPath, coverPath);
    }

    public int pauseRecord() {
        if (!mRecording || mPaused) return -1;
        mPaused = true;
        mPausedAt = elapsedMs();
        return 0;
    }

    public int resumeRecord() {
        if (!mRecording || !mPaused) return -1;
        mPaused = false;
        mPausedMs += elapsedMs() - mPausedAt;
        return 0;
    }

    /** Ends the recording: its part joins the parts manager and the listener hears of it. */
    public int stopRecord() {
        if (!mRecording) return -1;
        if (mPaused) resumeRecord();
        // Unlike the SDK, nothing is encoded, so a part's length is wall time less pauses. For
        // example, starting at 1000, pausing at 3000, resuming at 4000 and stopping at 6000 gives
        // 6000 - 1000 - 1000 = 4000 ms. The resume before this line folds an open pause into
        // mPausedMs.
        long recordedMs = elapsedMs() - mStartedAt - mPausedMs;
        mRecording = false;
        mPartsManager.addPart(mVideoPath, (int) recordedMs);
        if (mRecordListener != null) {
            mRecordListener.onRecordProgress(recordedMs);
            TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
            result.descMsg = "";
            result.videoPath = mVideoPath;
            result.coverPath = mCoverPath;
            mRecordListener.onRecordComplete(result);
        }
        return 0;
    }

    public void setWatermark(Bitmap watermark, TXVideoEditConstants.TXRect rect) {
        mWatermark = watermark;
        mWatermarkRect = rect;
    }

    /** The BGM's length in ms (0 when jcodec cannot read it), or -1 when the file is missing. */
    public int setBGM(String path) {
        if (path == null || !new File(path).isFile()) return -1;
        mBGMPath = path;
        mBGMLength = VideoFrames.durationMs(path);
        return (int) mBGMLength;
    }

    public void setBGMLoop(boolean loop) {
        mBGMLoop = loop;
    }

    public void setBGMNofify(TXRecordCommon.ITXBGMNotify notify) {
        mBGMNotify = notify;
    }

    public boolean playBGMFromTime(int startTime, int endTime) {
        if (mBGMPath == null) return false;
        if (mBGMNotify != null) {
            mBGMNotify.onBGMStart();
            // The SDK plays the music and reports progress as it goes. Here a single progress call
            // passes endTime - startTime as the position (2000 to 5000 gives 3000), followed at
            // once by completion with code 0.
            mBGMNotify.onBGMProgress(endTime - startTime, mBGMLength);
            mBGMNotify.onBGMComplete(0);
        }
        return true;
    }

    public boolean stopBGM() {
        // No music plays here, unlike in the SDK, so stop, pause and resume change nothing and
        // only report whether setBGM accepted a file.
        return mBGMPath != null;
    }

    public boolean pauseBGM() {
        return mBGMPath != null;
    }

    public boolean resumeBGM() {
        return mBGMPath != null;
    }

    public boolean setMicVolume(float volume) {
        mMicVolume = volume;
        return true;
    }

    public boolean setBGMVolume(float volume) {
        mBGMVolume = volume;
        return true;
    }

    public void setReverb(int type) {
        mReverb = type;
    }

    public void setVoiceChangerType(int type) {
        mVoiceChanger = type;
    }

    /** A plain black picture of the preview view's size (16x16 when it has none). */
    public void snapshot(TXRecordCommon.ITXSnapshotListener listener) {
        int width = mPreviewView != null && mPreviewView.getWidth() > 0 ? mPreviewView.getWidth() : 16;
        int height = mPreviewView != null && mPreviewView.getHeight() > 0 ? mPreviewView.getHeight() : 16;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        listener.onSnapshot(bitmap);
    }

    public void setFocusPosition(float x, float y) {
        mFocusX = x;
        mFocusY = y;
    }

    /** Wall time in ms (the Android host's SystemClock may stand still). */
    private static long elapsedMs() {
        return System.nanoTime() / 1000000;
    }

    /** Stops the preview, the recording and the BGM. */
    public void release() {
        stopCameraPreview();
        mBGMPath = null;
        mBGMLength = 0;
    }
}

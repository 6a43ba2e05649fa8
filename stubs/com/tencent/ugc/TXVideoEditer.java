package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): the video editor. Frames come
 * from jcodec; effects, overlays and BGM are kept but not rendered, and generateVideo writes a
 * copy of the set video. Events are delivered at once, on the caller's thread.
 */
public class TXVideoEditer {
    public interface TXThumbnailListener {
        void onThumbnail(int index, long timeMs, Bitmap bitmap);
    }

    public interface TXVideoPreviewListener {
        void onPreviewProgress(int time);

        void onPreviewFinished();
    }

    public interface TXVideoGenerateListener {
        void onGenerateProgress(float progress);

        void onGenerateComplete(TXVideoEditConstants.TXGenerateResult result);
    }

    private static final int PICTURE_MS = 1000;

    private String mVideoPath;
    private List<Bitmap> mPictureList;
    private TXVideoEditConstants.TXPreviewParam mPreviewParam;
    private TXVideoPreviewListener mPreviewListener;
    private TXVideoGenerateListener mGenerateListener;
    private TXThumbnailListener mThumbnailListener;
    private TXVideoEditConstants.TXThumbnail mThumbnail;
    private int mPictureTransition;
    private int mBeautyLevel;
    private int mWhiteningLevel;
    private Bitmap mLeftFilter;
    private float mLeftIntensity;
    private Bitmap mRightFilter;
    private float mRightIntensity;
    private float mFilterRatio;
    private float mSpecialRatio;
    private boolean mReverse;
    private List<TXVideoEditConstants.TXRepeat> mRepeatList;
    private int mRenderRotation;
    private List<TXVideoEditConstants.TXSpeed> mSpeedList;
    private int mEffectType = -1;
    private long mEffectStartTime;
    private long mEffectEndTime;
    private int mEffectCount;
    private List<TXVideoEditConstants.TXSubtitle> mSubtitleList;
    private List<TXVideoEditConstants.TXPaster> mPasterList;
    private List<TXVideoEditConstants.TXAnimatedPaster> mAnimatedPasterList;
    private String mBGMPath;
    private long mBGMStartTime;
    private long mBGMEndTime;
    private boolean mBGMLoop;
    private long mBGMAtVideoTime;
    private float mVideoVolume = 1;
    private float mBGMVolume = 1;
    private long mBGMFadeIn;
    private long mBGMFadeOut;
    private Bitmap mWaterMark;
    private TXVideoEditConstants.TXRect mWaterMarkRect;
    private Bitmap mTailWaterMark;
    private TXVideoEditConstants.TXRect mTailWaterMarkRect;
    private int mTailWaterMarkDuration;
    private long mCutStartTime;
    private long mCutEndTime;
    private int mVideoBitrate;
    private boolean mPlaying;

    public TXVideoEditer(Context context) {
    }

    public void initWithPreview(TXVideoEditConstants.TXPreviewParam param) {
        mPreviewParam = param;
    }

    /** 0, or -1 when the file is missing or jcodec cannot read it. */
    public int setVideoPath(String videoPath) {
        if (videoPath == null || VideoFrames.info(videoPath) == null) return -1;
        mVideoPath = videoPath;
        return 0;
    }

    /** 0; -1 when the list is null, has fewer than 3 pictures, or fps is not positive. */
    public int setPictureList(List<Bitmap> list, int fps) {
        // fps is only checked for being positive and is not kept, while the SDK uses it as the
        // frame rate of the picture video it renders.
        if (list == null || list.size() < 3 || fps <= 0) return -1;
        mPictureList = list;
        return 0;
    }

    /** The slideshow's length in ms: PICTURE_MS a picture. */
    public long setPictureTransition(int type) {
        mPictureTransition = type;
        return mPictureList == null ? 0 : (long) mPictureList.size() * PICTURE_MS;
    }

    /**
     * fast is ignored here, so each frame is decoded at its exact time; in the SDK it trades
     * exactness of frame time for speed.
     */
    public void getThumbnail(int count, int width, int height, boolean fast, TXThumbnailListener listener) {
        if (mVideoPath == null) return;
        List<Long> times = new ArrayList<>();
        for (long time : VideoFrames.evenTimes(count, VideoFrames.durationMs(mVideoPath))) times.add(time);
        getThumbnail(times, width, height, fast, listener);
    }

    public void getThumbnail(List<Long> times, int width, int height, boolean fast, TXThumbnailListener listener) {
        if (mVideoPath == null) return;
        for (int i = 0; i < times.size(); i++) {
            long time = times.get(i);
            listener.onThumbnail(i, time, VideoFrames.frame(mVideoPath, time, width, height));
        }
    }

    public void setThumbnail(TXVideoEditConstants.TXThumbnail thumbnail) {
        mThumbnail = thumbnail;
    }

    public void setThumbnailListener(TXThumbnailListener listener) {
        mThumbnailListener = listener;
    }

    /** Makes the setThumbnail count of thumbnails for the thumbnail listener. */
    public void processVideo() {
        if (mThumbnail == null || mThumbnailListener == null) return;
        getThumbnail(mThumbnail.count, mThumbnail.width, mThumbnail.height, true, mThumbnailListener);
    }

    public void setTXVideoPreviewListener(TXVideoPreviewListener listener) {
        mPreviewListener = listener;
    }

    public void previewAtTime(long timeMs) {
        // The SDK shows the frame at that time in the preview view; here the listener only hears
        // the time back, cast to int.
        if (mPreviewListener != null) mPreviewListener.onPreviewProgress((int) timeMs);
    }

    public void startPlayFromTime(long startTime, long endTime) {
        mPlaying = true;
        if (mPreviewListener != null) {
            // The SDK plays the range and reports progress along the way; here the listener gets
            // just the start, the end and then finished, and nothing plays.
            mPreviewListener.onPreviewProgress((int) startTime);
            mPreviewListener.onPreviewProgress((int) endTime);
            mPreviewListener.onPreviewFinished();
        }
    }

    public void pausePlay() {
        mPlaying = false;
    }

    public void resumePlay() {
        mPlaying = true;
    }

    public void stopPlay() {
        mPlaying = false;
    }

    /**
     * Empty here, while the SDK redraws the current frame into the preview view.
     */
    public void refreshOneFrame() {
    }

    public void setBeautyFilter(int beautyLevel, int whiteningLevel) {
        mBeautyLevel = beautyLevel;
        mWhiteningLevel = whiteningLevel;
    }

    public void setFilter(Bitmap bitmap) {
        setFilter(bitmap, 1, null, 0, 1);
    }

    public void setFilter(Bitmap leftBitmap, float leftIntensity, Bitmap rightBitmap, float rightIntensity, float leftRatio) {
        mLeftFilter = leftBitmap;
        mLeftIntensity = leftIntensity;
        mRightFilter = rightBitmap;
        mRightIntensity = rightIntensity;
        mFilterRatio = leftRatio;
    }

    public void setSpecialRatio(float ratio) {
        mSpecialRatio = ratio;
    }

    public void setReverse(boolean isReverse) {
        mReverse = isReverse;
    }

    public void setRepeatPlay(List<TXVideoEditConstants.TXRepeat> repeatList) {
        mRepeatList = repeatList;
    }

    public void setRenderRotation(int rotation) {
        mRenderRotation = rotation;
    }

    public void setSpeedList(List<TXVideoEditConstants.TXSpeed> speedList) {
        mSpeedList = speedList;
    }

    public void startEffect(int type, long startTime) {
        mEffectType = type;
        mEffectStartTime = startTime;
    }

    public void stopEffect(int type, long endTime) {
        if (type == mEffectType) {
            mEffectEndTime = endTime;
            mEffectCount++;
        }
    }

    public void deleteLastEffect() {
        if (mEffectCount > 0) mEffectCount--;
    }

    public void deleteAllEffect() {
        mEffectCount = 0;
    }

    public void setSubtitleList(List<TXVideoEditConstants.TXSubtitle> subtitleList) {
        mSubtitleList = subtitleList;
    }

    public void setPasterList(List<TXVideoEditConstants.TXPaster> pasterList) {
        mPasterList = pasterList;
    }

    public void setAnimatedPasterList(List<TXVideoEditConstants.TXAnimatedPaster> animatedPasterList) {
        mAnimatedPasterList = animatedPasterList;
    }

    /** 0, or -1 when the file is missing. */
    public int setBGM(String path) {
        if (path == null || !new File(path).isFile()) return -1;
        mBGMPath = path;
        return 0;
    }

    public void setBGMStartTime(long startTime, long endTime) {
        mBGMStartTime = startTime;
        mBGMEndTime = endTime;
    }

    public void setBGMLoop(boolean loop) {
        mBGMLoop = loop;
    }

    public void setBGMAtVideoTime(long videoStartTime) {
        mBGMAtVideoTime = videoStartTime;
    }

    public void setVideoVolume(float volume) {
        mVideoVolume = volume;
    }

    public void setBGMVolume(float volume) {
        mBGMVolume = volume;
    }

    public void setBGMFadeInOutDuration(long fadeInDuration, long fadeOutDuration) {
        mBGMFadeIn = fadeInDuration;
        mBGMFadeOut = fadeOutDuration;
    }

    public void setWaterMark(Bitmap waterMark, TXVideoEditConstants.TXRect rect) {
        mWaterMark = waterMark;
        mWaterMarkRect = rect;
    }

    public void setTailWaterMark(Bitmap tailWaterMark, TXVideoEditConstants.TXRect rect, int duration) {
        mTailWaterMark = tailWaterMark;
        mTailWaterMarkRect = rect;
        mTailWaterMarkDuration = duration;
    }

    public void setCutFromTime(long startTime, long endTime) {
        mCutStartTime = startTime;
        mCutEndTime = endTime;
    }

    public void setVideoBitrate(int videoBitrate) {
        mVideoBitrate = videoBitrate;
    }

    public void setVideoGenerateListener(TXVideoGenerateListener listener) {
        mGenerateListener = listener;
    }

    /** Writes a copy of the set video at videoOutputPath (effects are not rendered). */
    public void generateVideo(int videoCompressed, String videoOutputPath) {
        // videoCompressed is ignored, unlike in the SDK, where it picks the output resolution.
        // Progress is reported once, as 1, before the copy, and a copy error becomes retCode -1
        // with its text as descMsg.
        TXVideoEditConstants.TXGenerateResult result = new TXVideoEditConstants.TXGenerateResult();
        if (mVideoPath == null) {
            result.retCode = -1;
            result.descMsg = "no video set";
        } else {
            if (mGenerateListener != null) mGenerateListener.onGenerateProgress(1);
            String error = VideoFrames.copy(mVideoPath, videoOutputPath);
            result.retCode = error == null ? 0 : -1;
            result.descMsg = error == null ? "" : error;
        }
        if (mGenerateListener != null) mGenerateListener.onGenerateComplete(result);
    }

    /** generateVideo finishes inside its call, so nothing is left to stop. */
    public void cancel() {
    }

    public void release() {
        mVideoPath = null;
    }
}

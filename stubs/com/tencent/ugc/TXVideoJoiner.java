package com.tencent.ugc;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): the video joiner. Joining is not
 * rendered: the output is a copy of the first video. Events are delivered at once, on the
 * caller's thread.
 */
public class TXVideoJoiner {
    public interface TXVideoJoinerListener {
        void onJoinProgress(float progress);

        void onJoinComplete(TXVideoEditConstants.TXJoinerResult result);
    }

    private TXVideoEditConstants.TXPreviewParam mPreviewParam;
    private TXVideoJoinerListener mListener;
    private List<String> mVideoPathList;
    private List<Float> mVolumes;
    private List<TXVideoEditConstants.TXAbsoluteRect> mSplitScreenList;
    private int mCanvasWidth;
    private int mCanvasHeight;
    private boolean mPlaying;

    public TXVideoJoiner(Context context) {
    }

    public void initWithPreview(TXVideoEditConstants.TXPreviewParam param) {
        mPreviewParam = param;
    }

    public void setVideoJoinerListener(TXVideoJoinerListener listener) {
        mListener = listener;
    }

    /** 0; -1 when the list is null or empty, -2 when a file is missing. */
    public int setVideoPathList(List<String> videoPathList) {
        if (videoPathList == null || videoPathList.isEmpty()) return -1;
        for (String path : videoPathList) {
            if (path == null || !new File(path).isFile()) return -2;
        }
        mVideoPathList = videoPathList;
        return 0;
    }

    public void setVideoVolumes(List<Float> volumes) {
        mVolumes = volumes;
    }

    public void startPlay() {
        mPlaying = true;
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

    public void setSplitScreenList(List<TXVideoEditConstants.TXAbsoluteRect> rects, int canvasWidth, int canvasHeight) {
        mSplitScreenList = rects;
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;
    }

    public void joinVideo(int videoCompressed, String videoOutputPath) {
        writeOutput(videoOutputPath);
    }

    public void splitJoinVideo(int videoCompressed, String videoOutputPath) {
        writeOutput(videoOutputPath);
    }

    /** Joining finishes inside its call, so nothing is left to stop. */
    public void cancel() {
    }

    private void writeOutput(String videoOutputPath) {
        TXVideoEditConstants.TXJoinerResult result = new TXVideoEditConstants.TXJoinerResult();
        if (mVideoPathList == null) {
            result.retCode = -1;
            result.descMsg = "no video list set";
        } else {
            if (mListener != null) mListener.onJoinProgress(1);
            String error = VideoFrames.copy(mVideoPathList.get(0), videoOutputPath);
            result.retCode = error == null ? 0 : -1;
            result.descMsg = error == null ? "" : error;
        }
        if (mListener != null) mListener.onJoinComplete(result);
    }
}

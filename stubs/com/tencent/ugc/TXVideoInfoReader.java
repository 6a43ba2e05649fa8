package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): video facts and frames, read
 * with jcodec. Frames are delivered at once, on the caller's thread.
 */
public class TXVideoInfoReader {
    private static TXVideoInfoReader sInstance;

    public interface OnSampleProgrocess {
        void sampleProcess(int index, Bitmap bitmap);
    }

    public static synchronized TXVideoInfoReader getInstance(Context context) {
        if (sInstance == null) sInstance = new TXVideoInfoReader();
        return sInstance;
    }

    public TXVideoEditConstants.TXVideoInfo getVideoFileInfo(String videoPath) {
        return VideoFrames.info(videoPath);
    }

    public Bitmap getSampleImage(long timeMs, String videoPath) {
        return VideoFrames.frame(videoPath, timeMs);
    }

    public void getSampleImages(int count, String videoPath, OnSampleProgrocess listener) {
        long[] times = VideoFrames.evenTimes(count, VideoFrames.durationMs(videoPath));
        for (int i = 0; i < times.length; i++) {
            listener.sampleProcess(i, VideoFrames.frame(videoPath, times[i]));
        }
    }

    /** Sampling runs to its end inside getSampleImages, so nothing is left to stop. */
    public void cancel() {
    }
}

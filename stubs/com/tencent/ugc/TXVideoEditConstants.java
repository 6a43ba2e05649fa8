/*
 * Plain holders of video facts, results, preview settings, timed effects and overlays, with public
 * fields only that start at zero, false or null, and no methods.
 */
package com.tencent.ugc;

import android.graphics.Bitmap;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): the value classes that the
 * plugins fill and read.
 */
public class TXVideoEditConstants {
    public static class TXVideoInfo {
        public Bitmap coverImage;
        public long duration;
        public long fileSize;
        public float fps;
        public int bitrate;
        public int width;
        public int height;
        public int audioSampleRate;
    }

    public static class TXGenerateResult {
        public int retCode;
        public String descMsg;
    }

    public static class TXJoinerResult {
        public int retCode;
        public String descMsg;
    }

    public static class TXPreviewParam {
        public TXCloudVideoView videoView;
        public int renderMode;
    }

    public static class TXRect {
        public float x;
        public float y;
        public float width;
    }

    public static class TXAbsoluteRect {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public static class TXThumbnail {
        public int count;
        public int width;
        public int height;
    }

    public static class TXRepeat {
        public long startTime;
        public long endTime;
        public int repeatTimes;
    }

    public static class TXSpeed {
        public long startTime;
        public long endTime;
        public int speedLevel;
    }

    public static class TXSubtitle {
        public Bitmap titleImage;
        public TXRect frame;
        public long startTime;
        public long endTime;
    }

    public static class TXPaster {
        public Bitmap pasterImage;
        public TXRect frame;
        public long startTime;
        public long endTime;
    }

    public static class TXAnimatedPaster {
        public String animatedPasterPathFolder;
        public TXRect frame;
        public float rotation;
        public long startTime;
        public long endTime;
    }
}

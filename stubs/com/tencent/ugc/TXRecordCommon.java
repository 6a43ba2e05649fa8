/*
 * Bare holders of recorder configs and results, whose fields start at zero, false or null, plus
 * three listener interfaces; nothing here fills or calls them.
 */
package com.tencent.ugc;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): the recorder's configs, result
 * and listener interfaces.
 */
public class TXRecordCommon {
    public static class TXUGCSimpleConfig {
        public int videoQuality;
        public boolean isFront;
        public int minDuration;
        public int maxDuration;
        public boolean touchFocus;
        public boolean needEdit;
    }

    public static class TXUGCCustomConfig {
        public int videoResolution;
        public int videoFps;
        public int videoBitrate;
        public boolean isFront;
        public boolean enableAEC;
        public boolean enableAGC;
        public boolean enableANS;
        public int videoGop;
        public int audioSampleRate;
        public int minDuration;
        public int maxDuration;
        public boolean touchFocus;
        public boolean needEdit;
    }

    public static class TXRecordResult {
        public int retCode;
        public String descMsg;
        public String videoPath;
        public String coverPath;
    }

    public interface ITXVideoRecordListener {
        void onRecordEvent(int event, Bundle param);

        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }

    public interface ITXBGMNotify {
        void onBGMStart();

        void onBGMProgress(long progress, long duration);

        void onBGMComplete(int err);
    }

    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bmp);
    }
}

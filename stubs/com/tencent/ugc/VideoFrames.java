package com.tencent.ugc;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Part of the Tencent SDK stand-in: reads video facts and frames of MP4/H.264 files with jcodec.
 * Every method answers null (or 0) for a file that jcodec cannot read.
 */
final class VideoFrames {
    private VideoFrames() {
    }

    /** Facts of the video at path, its first frame as cover; null when unreadable. */
    static TXVideoEditConstants.TXVideoInfo info(String path) {
        File file = new File(path);
        if (!file.isFile()) return null;
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            DemuxerTrack video = demuxer.getVideoTrack();
            if (video == null) return null;
            DemuxerTrackMeta meta = video.getMeta();
            TXVideoEditConstants.TXVideoInfo info = new TXVideoEditConstants.TXVideoInfo();
            double seconds = meta.getTotalDuration();
            info.duration = Math.round(seconds * 1000);
            info.fileSize = file.length();
            info.fps = seconds > 0 ? (float) (meta.getTotalFrames() / seconds) : 0;
            info.bitrate = seconds > 0 ? (int) (info.fileSize * 8 / 1000 / seconds) : 0;
            info.width = meta.getVideoCodecMeta().getSize().getWidth();
            info.height = meta.getVideoCodecMeta().getSize().getHeight();
            List<DemuxerTrack> audio = demuxer.getAudioTracks();
            if (!audio.isEmpty() && audio.get(0).getMeta().getAudioCodecMeta() != null) {
                info.audioSampleRate = audio.get(0).getMeta().getAudioCodecMeta().getSampleRate();
            }
            info.coverImage = frame(path, 0);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** Length in ms of the first track of the file at path; 0 when unreadable. */
    static long durationMs(String path) {
        File file = new File(path);
        if (!file.isFile()) return 0;
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            List<? extends DemuxerTrack> tracks = demuxer.getVideoTrack() != null
                    ? demuxer.getVideoTracks() : demuxer.getAudioTracks();
            return tracks.isEmpty() ? 0 : Math.round(tracks.get(0).getMeta().getTotalDuration() * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The frame shown at timeMs as an ARGB bitmap; null when unreadable. */
    static Bitmap frame(String path, long timeMs) {
        File file = new File(path);
        if (!file.isFile()) return null;
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            Picture picture = grab.seekToSecondPrecise(timeMs / 1000.0).getNativeFrame();
            return picture == null ? null : toBitmap(picture);
        } catch (Exception e) {
            return null;
        }
    }

    /** The frame at timeMs scaled to width x height; null when unreadable. */
    static Bitmap frame(String path, long timeMs, int width, int height) {
        Bitmap bitmap = frame(path, timeMs);
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** count times spread evenly over a video of durationMs: 0, d/count, 2d/count, ... */
    static long[] evenTimes(int count, long durationMs) {
        long[] times = new long[Math.max(count, 0)];
        for (int i = 0; i < times.length; i++) {
            times[i] = durationMs * i / count;
        }
        return times;
    }

    /** Copies the video at source to target: null when done, else what went wrong. */
    static String copy(String source, String target) {
        try {
            Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static Bitmap toBitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        byte[] data = rgb.getPlaneData(0);
        int stride = rgb.getWidth() * 3;
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * stride + x * 3;
                // jcodec keeps samples as signed bytes offset by 128
                colors[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}

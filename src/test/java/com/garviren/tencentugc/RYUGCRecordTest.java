/*
 * Tests the recorder plugin: camera preview, recording, settings, background music, watermark,
 * snapshot and the recorded-parts list. setUp places the component's host view on the Activity,
 * runs init with a licence and docPath, and clears any stored parts. Most calls go through
 * UniTestSupport.call, which idles the main looper first so layout has run. Several checks depend
 * on order: preview before recording, setBGM before play, a listener set before the events it
 * counts. Each test ends with destroy.
 */
package com.garviren.tencentugc;

import static com.garviren.tencentugc.UniTestSupport.image;
import static com.garviren.tencentugc.UniTestSupport.json;
import static com.garviren.tencentugc.UniTestSupport.licence;
import static com.garviren.tencentugc.UniTestSupport.rect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import com.garviren.tencentugc.UniTestSupport.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RYUGCRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RYUGCRecord record;
    private File docPath;

    @Before
    public void setUp() {
        // A Robolectric Activity wrapped as the page; the two null arguments are passed as they
        // stand.
        record = new RYUGCRecord(UniTestSupport.page(), null, null);
        // placed on the page, as uni-app places a component
        ((Activity) record.getContext()).setContentView(record.getHostView());
        // Relative paths the plugin returns start with "_doc/" and are resolved against this
        // folder by UniTestSupport.image.
        docPath = new File(tmp.getRoot(), "doc");
        Callback callback = new Callback();
        record.init(json("licence", licence(), "docPath", docPath.getPath()), callback);
        assertEquals(true, callback.last().getBoolean("status"));
        // Clears the parts list so each test starts with none; the parts test expects to see
        // exactly the two parts it records.
        record.deleteAllParts(new JSONObject(), new Callback());
    }

    @After
    public void tearDown() {
        // destroy runs after each test so the camera and recorder are released.
        record.destroy(new JSONObject(), new Callback());
    }

    private JSONObject call(String method, JSONObject args) throws Exception {
        return UniTestSupport.call(record, method, args);
    }

    private void startPreview() throws Exception {
        // Preview is started only with a rect; each test that needs it calls this first.
        assertEquals(true, call("startCameraSimple", json("rect", rect())).getBoolean("status"));
    }

    @Test
    public void initNeedsLicenceAndDocPathAndDestroyAnswers() throws Exception {
        // This instance has no docPath of its own and stays uninitialised, so it can test init's
        // checks and destroy on a bare component.
        RYUGCRecord other = new RYUGCRecord(UniTestSupport.page(), null, null);
        other.getHostView();
        Callback noLicence = new Callback();
        other.init(json("docPath", docPath.getPath()), noLicence);
        // A missing licence answers 911, and a missing docPath answers 110.
        assertEquals(911, noLicence.last().getIntValue("code"));
        Callback noDocPath = new Callback();
        other.init(json("licence", licence()), noDocPath);
        assertEquals(110, noDocPath.last().getIntValue("code"));
        Callback destroy = new Callback();
        other.destroy(new JSONObject(), destroy);
        // destroy answers true even though init never succeeded on this instance.
        assertEquals(true, destroy.last().getBoolean("status"));
    }

    @Test
    public void cameraPreviewStartsOnceAndTakesItsSettingsWhileRunning() throws Exception {
        JSONObject config = json("videoQuality", 1, "isFrontCamera", false, "minDuration", 1000, "maxDuration", 9000);
        // The config sets quality, camera side and minimum and maximum durations in ms.
        assertEquals(true, call("startCameraSimple", json("rect", rect(), "config", config)).getBoolean("status"));
        // The running preview puts exactly one child view into the host view.
        assertEquals(1, ((android.view.ViewGroup) record.getHostView()).getChildCount());
        // A second start while the preview runs answers code 1.
        assertEquals(1, call("startCameraSimple", json("rect", rect())).getIntValue("code"));
        for (String[] setting : new String[][]{{"setVideoResolution", "resolution"}, {"setVideoRenderMode", "mode"},
                {"setVideoBitrate", "videoBitrate"}, {"setHomeOrientation", "orientation"},
                {"setRenderRotation", "rotation"}, {"setAspectRatio", "ratio"}, {"setRecordSpeed", "speed"}}) {
            // Each setter, given the value 1 under its own key, answers true while the preview
            // runs.
            assertEquals(setting[0], true, call(setting[0], json(setting[1], 1)).getBoolean("status"));
        }
        assertEquals(true, call("setZoom", json("distance", 3)).getBoolean("status"));
        assertEquals(true, call("switchCamera", json("isFront", true)).getBoolean("status"));
        assertEquals(true, call("toggleTorch", json("enable", true)).getBoolean("status"));
        assertEquals(true, call("setFocusPosition", json("eventX", 10, "eventY", 20)).getBoolean("status"));
        assertEquals(true, call("setMute", json("isMute", true)).getBoolean("status"));

        assertEquals(true, call("stopCameraPreview", new JSONObject()).getBoolean("status"));
        // After the preview stops, setZoom answers false.
        assertEquals(false, call("setZoom", json("distance", 3)).getBoolean("status"));
        JSONObject custom = json("videoResolution", 2, "videoFps", 25, "audioSampleRate", 1);
        assertEquals(true, call("startCameraCustom", json("rect", rect(), "config", custom)).getBoolean("status"));
        // A custom start without config, made while the custom preview runs, answers -1.
        assertEquals(-1, call("startCameraCustom", json("rect", rect())).getIntValue("code"));
    }

    @Test
    public void licenceGatedMethodsRefuseWithoutServerAuth() throws Exception {
        startPreview();
        // Init had no isServerAuth, so every licence-gated method answers 110 even with the
        // preview running.
        assertEquals(110, call("updateRecordView", json("rect", rect())).getIntValue("code"));
        assertEquals(110, call("setBeautyStyle", json("mode", 1)).getIntValue("code"));
        assertEquals(110, call("setBeautyLevel", json("level", 5)).getIntValue("code"));
        assertEquals(110, call("setFilter", new JSONObject()).getIntValue("code"));
        assertEquals(110, call("setFilterStrength", new JSONObject()).getIntValue("code"));
    }

    @Test
    public void recordingReportsItsCompletionThroughTheListener() throws Exception {
        Callback listener = new Callback();
        record.setRecordListener(new JSONObject(), listener);
        // Setting the listener answers true on the listener callback, which then also collects the
        // record events.
        assertEquals(true, listener.last().getBoolean("status"));
        // Recording before the preview starts answers -1.
        assertEquals(-1, call("startRecord", new JSONObject()).getIntValue("code"));

        startPreview();
        String video = new File(docPath, "a.mp4").getPath();
        String cover = new File(docPath, "a.jpg").getPath();
        assertEquals(true, call("startRecordWithCover", json("videoPath", video, "coverPath", cover)).getBoolean("status"));
        // A second start while recording answers -1, as does a second stop after recording has
        // ended.
        assertEquals(-1, call("startRecord", new JSONObject()).getIntValue("code"));
        assertEquals(true, call("pauseRecord", new JSONObject()).getBoolean("status"));
        assertEquals(true, call("resumeRecord", new JSONObject()).getBoolean("status"));
        assertEquals(true, call("stopRecord", new JSONObject()).getBoolean("status"));
        assertEquals(-1, call("stopRecord", new JSONObject()).getIntValue("code"));

        // The first completion carries retCode 0 and echoes the video and cover paths that were
        // passed in.
        JSONObject result = listener.events("onRecordComplete").get(0).getJSONObject("result");
        assertEquals(0, result.getIntValue("retCode"));
        assertEquals(video, result.getString("videoPath"));
        assertEquals(cover, result.getString("coverPath"));
        // One recording reports progress exactly once.
        assertEquals(1, listener.events("onRecordProgress").size());

        assertEquals(true, call("startRecordWithFolderAndCover", json("videoPath", video,
                "videoPartsFolder", docPath.getPath(), "coverPath", cover)).getBoolean("status"));
        call("stopRecord", new JSONObject());
        assertEquals(true, call("startRecord", new JSONObject()).getBoolean("status"));
        call("stopRecord", new JSONObject());
        // Three recordings give three completions: with cover, with folder and cover, and plain
        // startRecord.
        assertEquals(3, listener.events("onRecordComplete").size());
    }

    @Test
    public void watermarkAndVoiceEffectsAreTaken() throws Exception {
        File png = UniTestSupport.png(tmp.getRoot(), "mark.png", 8, 8);
        // The rect gives x, y and w as fractions and leaves out h.
        JSONObject mark = json("img", png.getPath(), "rect", json("x", 0.1, "y", 0.1, "w", 0.2));
        assertEquals(true, call("setWatermark", mark).getBoolean("status"));
        assertEquals(true, call("setVoiceReverbType", json("type", 2)).getBoolean("status"));
        assertEquals(true, call("setVoiceChangerType", json("type", 3)).getBoolean("status"));
    }

    @Test
    public void bgmPlaysWithItsListenerAndVolumes() throws Exception {
        String clip = UniTestSupport.video(tmp.getRoot(), "bgm.mp4", 32, 32, 10, 5).getPath();
        // Playing before any setBGM answers false.
        assertEquals(false, call("playBGMFromTime", json("startTime", 0, "endTime", 500)).getBoolean("status"));
        JSONObject set = call("setBGM", json("path", clip));
        // The clip has 10 frames at 5 fps, so setBGM reports a duration of 2000 ms.
        assertEquals(2000, set.getIntValue("duration"));
        // A file that does not exist answers 911 rather than 110.
        assertEquals(911, call("setBGM", json("path", new File(tmp.getRoot(), "none.mp3").getPath())).getIntValue("code"));

        Callback listener = new Callback();
        record.setBGMListener(new JSONObject(), listener);
        assertEquals(true, call("setBGMLoop", json("isLoop", true)).getBoolean("status"));
        // Playing from 500 to 1500 ms reports one start, progress 1000 (the length of that range),
        // duration 2000 and a completion with errCode 0.
        assertEquals(true, call("playBGMFromTime", json("startTime", 500, "endTime", 1500)).getBoolean("status"));
        assertEquals(1, listener.events("onBGMStart").size());
        JSONObject progress = listener.events("onBGMProgress").get(0);
        assertEquals(1000, progress.getLongValue("progress"));
        assertEquals(2000, progress.getLongValue("duration"));
        assertEquals(0, listener.events("onBGMComplete").get(0).getIntValue("errCode"));
        for (String method : new String[]{"pauseBGM", "resumeBGM", "stopBGM"}) {
            assertEquals(method, true, call(method, new JSONObject()).getBoolean("status"));
        }
        assertEquals(true, call("setMicVolume", json("volume", 0.5)).getBoolean("status"));
        assertEquals(true, call("setBGMVolume", json("volume", 0.8)).getBoolean("status"));

        // Once the listener is removed, a further play adds no onBGMStart, so the count stays 1.
        record.removeBGMListener(new JSONObject(), new Callback());
        call("playBGMFromTime", json("startTime", 0, "endTime", 500));
        assertEquals(1, listener.events("onBGMStart").size());
    }

    @Test
    public void snapshotIsSavedUnderTencentUGCRecord() throws Exception {
        startPreview();
        JSONObject reply = call("snapshot", new JSONObject());
        String path = reply.getString("path");
        // The name is 36 lowercase hex digits and hyphens, the length of a UUID string, inside
        // tencentUGCRecord under _doc.
        assertTrue(path, path.matches("_doc/tencentUGCRecord/[0-9a-f-]{36}\\.png"));
        // The preview view gets its width from layout, which runs because the host view was placed
        // on the Activity in setUp.
        int previewWidth = ((android.view.ViewGroup) record.getHostView()).getChildAt(0).getWidth();
        // The saved picture must be as wide as the preview view.
        assertEquals(previewWidth, image(docPath, path).getWidth());
    }

    @Test
    public void partsManagerKeepsTheRecordedParts() throws Exception {
        startPreview();
        for (String name : new String[]{"one", "two"}) {
            call("startRecordWithCover", json("videoPath", name + ".mp4", "coverPath", name + ".jpg"));
            call("stopRecord", new JSONObject());
        }
        List<Object> paths = call("getVideoPathList", new JSONObject()).getJSONArray("pathList");
        // Parts are listed in recording order, under the relative names that were passed in.
        assertEquals(List.of("one.mp4", "two.mp4"), paths);

        assertEquals(true, call("deletePart", json("index", 0)).getBoolean("status"));
        String clip = UniTestSupport.video(tmp.getRoot(), "clip.mp4", 32, 32, 5, 5).getPath();
        // After "one" is deleted at index 0, inserting the clip at index 0 gives [clip, two].
        assertEquals(true, call("insertPart", json("videoPath", clip, "index", 0)).getBoolean("status"));
        assertEquals(List.of(clip, "two.mp4"), call("getVideoPathList", new JSONObject()).getJSONArray("pathList"));
        int duration = call("getDuration", new JSONObject()).getIntValue("duration");
        // The clip alone is 5 frames at 5 fps, 1000 ms, and the recorded part is expected to add
        // less than 1000 ms.
        assertTrue(String.valueOf(duration), duration >= 1000 && duration < 2000);

        call("deleteLastPart", new JSONObject());
        // deleteLastPart drops "two", and deleteAllParts then brings the duration to 0.
        assertEquals(List.of(clip), call("getVideoPathList", new JSONObject()).getJSONArray("pathList"));
        call("deleteAllParts", new JSONObject());
        assertEquals(0, call("getDuration", new JSONObject()).getIntValue("duration"));
    }

    @Test
    public void methodsAnswer110WhenAParameterIsMissing() throws Exception {
        for (String method : new String[]{"setVideoResolution", "setVideoRenderMode", "setVideoBitrate", "setZoom",
                "setHomeOrientation", "setRenderRotation", "setAspectRatio", "setRecordSpeed", "startRecordWithCover",
                "startRecordWithFolderAndCover", "setWatermark", "setBGM", "playBGMFromTime", "setMicVolume",
                "setBGMVolume", "setVoiceReverbType", "setVoiceChangerType", "setFocusPosition", "deletePart",
                "insertPart"}) {
            // With empty arguments, each listed method answers 110.
            assertEquals(method, 110, call(method, new JSONObject()).getIntValue("code"));
        }
        // startCameraSimple without a rect answers 911 instead.
        assertEquals(911, call("startCameraSimple", new JSONObject()).getIntValue("code"));
    }
}

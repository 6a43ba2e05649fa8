/*
 * Tests that drive the editor component through UniTestSupport.call by method name and inspect the
 * status or code in each reply. setUp makes a fresh editor with its host view, a small test video
 * and a 16x16 PNG, then initialises it with a licence, a rect, render mode 0 and a doc path;
 * tearDown destroys it. Some tests attach listeners directly and count the events they receive,
 * including after the listener is removed.
 */
package com.garviren.tencentugc;

import static com.garviren.tencentugc.UniTestSupport.image;
import static com.garviren.tencentugc.UniTestSupport.json;
import static com.garviren.tencentugc.UniTestSupport.licence;
import static com.garviren.tencentugc.UniTestSupport.rect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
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
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RYUGCEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RYUGCEditor editor;
    /**
     * Not created here; reply paths starting "_doc/" resolve against this folder.
     */
    private File docPath;
    private String clip;
    private String picture;

    @Before
    public void setUp() throws Exception {
        editor = new RYUGCEditor(UniTestSupport.page(), null, null);
        editor.getHostView();
        docPath = new File(tmp.getRoot(), "doc");
        clip = UniTestSupport.video(tmp.getRoot(), "clip.mp4", 64, 48, 10, 5).getPath();
        picture = UniTestSupport.png(tmp.getRoot(), "p.png", 16, 16).getPath();
        // Every test depends on this init succeeding; otherwise setup fails before the test body
        // runs.
        assertEquals(true, call("init", json("licence", licence(), "rect", rect(), "renderMode", 0,
                "docPath", docPath.getPath())).getBoolean("status"));
    }

    @After
    public void tearDown() throws Exception {
        call("destroy", new JSONObject());
    }

    private JSONObject call(String method, JSONObject args) throws Exception {
        return UniTestSupport.call(editor, method, args);
    }

    /**
     * The method name is the assertion message, so a failure shows which call was refused.
     */
    private void assertTaken(String method, JSONObject args) throws Exception {
        assertEquals(method, true, call(method, args).getBoolean("status"));
    }

    @Test
    public void initNeedsLicenceRectAndDocPathAndTheViewIsLicenceGated() throws Exception {
        RYUGCEditor other = new RYUGCEditor(UniTestSupport.page(), null, null);
        other.getHostView();
        // The missing field decides the code: no licence gives 911, a licence alone gives 110, and
        // a licence with a rect but no docPath still gives 110.
        assertEquals(911, UniTestSupport.call(other, "init", json("rect", rect())).getIntValue("code"));
        assertEquals(110, UniTestSupport.call(other, "init", json("licence", licence())).getIntValue("code"));
        assertEquals(110, UniTestSupport.call(other, "init", json("licence", licence(), "rect", rect())).getIntValue("code"));
        // Even the editor that initialised in setUp answers 110 to updateEditorView.
        assertEquals(110, call("updateEditorView", json("rect", rect(), "isFront", true)).getIntValue("code"));

        UniTestSupport.unreachableLicenceServer();
        JSONObject serverAuth = json("licence", licence(), "isServerAuth", true, "rect", rect(), "docPath", docPath.getPath());
        // Setting isCheckAuth during the call lets init report success even though the licence
        // server is unreachable.
        assertEquals(true, UniTestSupport.callWithin(other, "init", serverAuth, () -> RYUGCEditor.isCheckAuth = true)
                .getBoolean("status"));
        assertEquals(110, UniTestSupport.call(other, "updateEditorView", json("rect", rect())).getIntValue("code"));
    }

    @Test
    public void videoPathAndPicturesAreCheckedBySdkCodes() throws Exception {
        // A missing video gives code -1 together with the message checked below.
        JSONObject missing = call("setVideoPath", json("videoPath", new File(tmp.getRoot(), "none.mp4").getPath()));
        assertEquals(-1, missing.getIntValue("code"));
        assertEquals("视频文件不存在", missing.getString("msg"));
        assertTaken("setVideoPath", json("videoPath", clip));

        JSONArray two = new JSONArray(List.of(picture, picture));
        // Two pictures are refused with -1, while three are accepted.
        assertEquals(-1, call("setPictureList", json("pictureList", two, "fps", 20)).getIntValue("code"));
        assertTaken("setPictureList", json("pictureList", new JSONArray(List.of(picture, picture, picture)), "fps", 20));
        // Transition type 2 reports a duration of 3000.
        assertEquals(3000, call("setPictureTransition", json("type", 2)).getLongValue("duration"));
    }

    @Test
    public void previewEventsReachTheEditorListenerUntilRemoved() throws Exception {
        assertTaken("setVideoPath", json("videoPath", clip));
        Callback listener = new Callback();
        editor.setEditorListener(new JSONObject(), listener);
        assertTaken("previewAtTime", json("time", 500));
        assertTaken("startPlayFromTime", json("startTime", 0, "endTime", 1500));
        for (String method : new String[]{"pausePlay", "resumePlay", "stopPlay", "refreshOneFrame"}) {
            assertTaken(method, new JSONObject());
        }
        // previewAtTime and startPlayFromTime give three progress events, the first at 500 and the
        // third at 1500, plus one finished event.
        List<JSONObject> progress = listener.events("onPreviewProgress");
        assertEquals(3, progress.size());
        assertEquals(500, progress.get(0).getIntValue("time"));
        assertEquals(1500, progress.get(2).getIntValue("time"));
        assertEquals(1, listener.events("onPreviewFinished").size());

        assertTaken("removeEditorListener", new JSONObject());
        // After removal, a further preview adds no progress event, so the count stays at 3.
        call("previewAtTime", json("time", 700));
        assertEquals(3, listener.events("onPreviewProgress").size());
    }

    @Test
    public void thumbnailsReachTheSampleAndThumbnailListeners() throws Exception {
        assertTaken("setVideoPath", json("videoPath", clip));
        Callback samples = new Callback();
        editor.setSampleProcessListener(new JSONObject(), samples);
        assertTaken("getSampleImagesWithCount", json("count", 2, "width", 32, "height", 24));
        assertTaken("getSampleImagesWithTimes", json("times", JSONArray.parseArray("[1200]"), "width", 32, "height", 24));
        List<JSONObject> sampled = samples.events("onSampleProcess");
        // Count-based samples are named by index under the editor folder, while time-based ones
        // are named by time (1200) under the video info reader folder.
        assertEquals("_doc/tencentUGCEditor/clip_1.png", sampled.get(1).getString("image"));
        assertEquals("_doc/tencentVideoInfoReader/clip_1200.png", sampled.get(2).getString("image"));
        // The saved image is 24 pixels high, matching the requested height.
        assertEquals(24, image(docPath, sampled.get(2).getString("image")).getHeight());

        Callback thumbnails = new Callback();
        assertTaken("setThumbnail", json("count", 3, "width", 16, "height", 12));
        editor.setThumbnailListener(new JSONObject(), thumbnails);
        // Registering the listener itself gets a status reply before any thumbnail is made.
        assertEquals(true, thumbnails.last().getBoolean("status"));
        assertTaken("processVideo", new JSONObject());
        List<JSONObject> made = thumbnails.events("onThumbnail");
        assertEquals(3, made.size());
        assertEquals(2, made.get(2).getIntValue("index"));
        // The third thumbnail (index 2) is reported at 1333 ms.
        assertEquals(1333, made.get(2).getLongValue("time"));
        assertEquals("_doc/tencentUGCEditor/clip_2.png", made.get(2).getString("image"));
        assertEquals(16, image(docPath, made.get(2).getString("image")).getWidth());
        // Four keep-alive replies reach the listener in all, counting its registration and
        // processing.
        assertEquals(4, thumbnails.keptAlive);

        assertTaken("removeThumbnailListener", new JSONObject());
        call("processVideo", new JSONObject());
        assertEquals(3, thumbnails.events("onThumbnail").size());
    }

    @Test
    public void effectsAreTaken() throws Exception {
        // One segment from 0.5 to 1 with repeat 2 and speed 3, used for both the repeat list and
        // the speed list.
        JSONArray span = JSONArray.parseArray("[{\"startTime\":0.5,\"endTime\":1,\"repeatTimes\":2,\"speedLevel\":3}]");
        assertTaken("setBeautyFilter", json("beautyLevel", 5, "whiteningLevel", 3));
        assertTaken("setFilter", json("path", picture));
        assertTaken("setFilterBoth", json("leftPath", picture, "rightPath", picture,
                "leftIntensity", 0.5, "rightIntensity", 0.5, "leftRatio", 0.3));
        assertTaken("setSpecialRatio", json("ratio", 0.5));
        assertTaken("setReverse", json("isReverse", true));
        assertTaken("setRepeatPlay", json("repeatList", span));
        assertTaken("setRenderRotation", json("rotation", 90));
        assertTaken("setSpeedList", json("speedList", span));
        assertTaken("startEffect", json("type", 0, "startTime", 100));
        assertTaken("stopEffect", json("type", 0, "endTime", 900));
        assertTaken("deleteLastEffect", new JSONObject());
        assertTaken("deleteAllEffect", new JSONObject());
    }

    @Test
    public void overlaysAreTaken() throws Exception {
        JSONObject box = json("x", 0.1, "y", 0.1, "w", 0.3, "h", 0.2);
        // One item, with an image, a path, a box, a rotation and a time span, serves all three
        // overlay lists.
        JSONArray items = new JSONArray(List.of(json("img", picture, "path", tmp.getRoot().getPath(), "rect", box,
                "rotation", 15, "startTime", 0, "endTime", 1000)));
        assertTaken("setSubtitleList", json("subtitleList", items));
        assertTaken("setPasterList", json("pasterList", items));
        assertTaken("setAnimatedPasterList", json("animatedPasterList", items));
        assertTaken("setWaterMark", json("img", picture, "rect", box));
        assertTaken("setTailWaterMark", json("img", picture, "rect", box, "duration", 2));
    }

    @Test
    public void bgmSettingsAreTakenAndAMissingFileFails() throws Exception {
        // A missing BGM file gives -1, while the test clip itself is accepted as BGM.
        assertEquals(-1, call("setBGM", json("path", new File(tmp.getRoot(), "none.mp3").getPath())).getIntValue("code"));
        assertTaken("setBGM", json("path", clip));
        assertTaken("setBGMStartTime", json("startTime", 0, "endTime", 1000));
        assertTaken("setBGMLoop", json("isLoop", true));
        assertTaken("setBGMAtVideoTime", json("time", 500));
        assertTaken("setVideoVolume", json("volume", 0.5));
        assertTaken("setBGMVolume", json("volume", 0.8));
        assertTaken("setBGMFadeInDuration", json("fadeInDuration", 300, "fadeOutDuration", 300));
    }

    @Test
    public void generateVideoWritesTheFileUnderDocPath() throws Exception {
        assertTaken("setVideoPath", json("videoPath", clip));
        assertTaken("setCutFromTime", json("startTime", 0, "endTime", 1000));
        assertTaken("setVideoBitrate", json("bitrate", 2400));
        Callback listener = new Callback();
        editor.setGenerateListener(new JSONObject(), listener);
        // The relative output path is resolved under docPath.
        assertTaken("generateVideo", json("mode", 2, "path", "out/final.mp4"));

        File output = new File(docPath, "out/final.mp4");
        // The output must hold exactly the source clip's bytes.
        assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), Files.readAllBytes(output.toPath()));
        assertEquals(1, listener.events("onGenerateProgress").size());
        JSONObject result = listener.events("onGenerateComplete").get(0).getJSONObject("result");
        assertEquals(0, result.getIntValue("retCode"));
        // cancelGenerate is still accepted after generation has completed.
        assertTaken("cancelGenerate", new JSONObject());

        assertTaken("removeGenerateListener", new JSONObject());
        call("generateVideo", json("mode", 2, "path", "out/again.mp4"));
        // Once the listener is removed, a second generation adds no completion event.
        assertEquals(1, listener.events("onGenerateComplete").size());
    }

    @Test
    public void methodsAnswer110WhenAParameterIsMissing() throws Exception {
        for (String method : new String[]{"setVideoPath", "setPictureList", "setPictureTransition",
                "getSampleImagesWithCount", "getSampleImagesWithTimes", "setThumbnail", "previewAtTime",
                "startPlayFromTime", "setBeautyFilter", "setFilterBoth", "setSpecialRatio", "setRepeatPlay",
                "setRenderRotation", "setSpeedList", "startEffect", "stopEffect", "setSubtitleList", "setPasterList",
                "setAnimatedPasterList", "setBGM", "setBGMStartTime", "setBGMAtVideoTime", "setVideoVolume",
                "setBGMVolume", "setBGMFadeInDuration", "setWaterMark", "setTailWaterMark", "setCutFromTime",
                "setVideoBitrate", "generateVideo"}) {
            // Called with empty args, every listed method answers 110.
            assertEquals(method, 110, call(method, new JSONObject()).getIntValue("code"));
        }
    }
}

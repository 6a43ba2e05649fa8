/*
 * Tests the video-info plugin, which reads a clip's properties and saves frames as PNG files under
 * docPath. The reader is created without a page, so setUp assigns mWXSDKInstance before init.
 * Frame results come back as "_doc/..." paths, which UniTestSupport.image decodes to check their
 * size or colour. Sampling events go to the callback set by setSampleProcessListener, and they
 * build up over later calls until the listener is removed.
 */
package com.garviren.tencentugc;

import static com.garviren.tencentugc.UniTestSupport.image;
import static com.garviren.tencentugc.UniTestSupport.json;
import static com.garviren.tencentugc.UniTestSupport.licence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.garviren.tencentugc.UniTestSupport.Callback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RYVideoInfoReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RYVideoInfoReader reader;
    private File docPath;
    private String clip;

    @Before
    public void setUp() throws Exception {
        reader = new RYVideoInfoReader();
        // The no-argument constructor leaves the page unset, so it is assigned directly before any
        // method uses it.
        reader.mWXSDKInstance = UniTestSupport.page();
        docPath = new File(tmp.getRoot(), "doc");
        // 64x48 at 5 fps: 10 frames make 2000 ms. Each frame's red value rises by 20 per frame,
        // which the sample test relies on.
        clip = UniTestSupport.video(tmp.getRoot(), "clip.mp4", 64, 48, 10, 5).getPath();
        Callback callback = new Callback();
        reader.init(json("licence", licence(), "docPath", docPath.getPath()), callback);
        assertEquals(true, callback.last().getBoolean("status"));
    }

    @Test
    public void initChecksLicenceAndDocPathAndDestroyAnswers() throws Exception {
        Callback noLicence = new Callback();
        reader.init(json("docPath", docPath.getPath()), noLicence);
        // A missing licence answers 911.
        assertEquals(911, noLicence.last().getIntValue("code"));

        UniTestSupport.unreachableLicenceServer();
        Callback serverAuth = new Callback();
        reader.init(json("licence", licence(), "isServerAuth", true), serverAuth);
        // With server auth requested, the licence server unreachable and no docPath, init answers
        // 110.
        assertEquals(110, serverAuth.last().getIntValue("code"));

        Callback destroy = new Callback();
        reader.destroy(new JSONObject(), destroy);
        // destroy answers true after the failed inits.
        assertEquals(true, destroy.last().getBoolean("status"));
    }

    @Test
    public void getVideoInfoReportsTheVideoAndSavesItsCover() {
        Callback callback = new Callback();
        reader.getVideoInfo(json("videoPath", clip), callback);

        JSONObject info = callback.last().getJSONObject("videoInfo");
        assertEquals(64, info.getIntValue("width"));
        assertEquals(48, info.getIntValue("height"));
        assertEquals(2000, info.getLongValue("duration"));
        assertEquals(5, info.getFloatValue("fps"), 0.01);
        assertEquals(new File(clip).length(), info.getLongValue("fileSize"));
        // The cover is named after the clip's base name, in tencentVideoInfoReader under _doc, at
        // the clip's full width.
        assertEquals("_doc/tencentVideoInfoReader/clip.png", info.getString("coverImage"));
        assertEquals(64, image(docPath, info.getString("coverImage")).getWidth());
    }

    @Test
    public void getSampleImageSavesTheFrameAtThatTime() {
        Callback callback = new Callback();
        reader.getSampleImage(json("videoPath", clip, "time", 1000), callback);

        // The sample name adds "_" and the time in ms to the clip's base name.
        assertEquals("_doc/tencentVideoInfoReader/clip_1000.png", callback.last().getString("image"));
        Bitmap frame = image(docPath, callback.last().getString("image"));
        // The sample keeps the clip's full height of 48.
        assertEquals(48, frame.getHeight());
        // frame 5 (1 s at 5 fps) was encoded with red 5 * 20; the YUV round trip gives about 81,
        // frames 4 and 6 about 62 and 106
        assertEquals(81, android.graphics.Color.red(frame.getPixel(32, 24)), 10);
    }

    @Test
    public void sampleListenerReceivesEachFrameOfGetSampleImagesUntilRemoved() {
        Callback listener = new Callback();
        reader.setSampleProcessListener(new JSONObject(), listener);
        Callback started = new Callback();
        reader.getSampleImages(json("videoPath", clip, "count", 4), started);

        // getSampleImages answers on its own callback, while the frames go to the listener.
        assertEquals(true, started.last().getBoolean("status"));
        List<JSONObject> frames = listener.events("onSampleProcess");
        assertEquals(4, frames.size());
        // Frames are numbered from 0, so the fourth frame is number 3 and is saved as clip_3.png.
        assertEquals(3, frames.get(3).getIntValue("number"));
        assertEquals("_doc/tencentVideoInfoReader/clip_3.png", frames.get(3).getString("image"));
        assertTrue(new File(docPath, "tencentVideoInfoReader/clip_3.png").isFile());

        reader.removeSampleProcessListener(new JSONObject(), new Callback());
        reader.getSampleImages(json("videoPath", clip, "count", 2), new Callback());
        // With the listener removed, the two new frames do not arrive, and the count stays at 4.
        assertEquals(4, listener.events("onSampleProcess").size());

        Callback cancel = new Callback();
        reader.cancel(new JSONObject(), cancel);
        assertEquals(true, cancel.last().getBoolean("status"));
    }

    @Test
    public void thumbnailsWithCountAndWithTimesComeFromThatVideo() {
        Callback listener = new Callback();
        reader.setSampleProcessListener(new JSONObject(), listener);

        reader.getSampleImagesWithCount(json("videoPath", clip, "count", 2, "width", 32, "height", 24), new Callback());
        List<JSONObject> counted = listener.events("onSampleProcess");
        assertEquals(2, counted.size());
        // Count-based thumbnails go to tencentUGCEditor, not tencentVideoInfoReader, and are
        // scaled to the width asked for.
        assertEquals("_doc/tencentUGCEditor/clip_1.png", counted.get(1).getString("image"));
        assertEquals(32, image(docPath, counted.get(1).getString("image")).getWidth());

        reader.getSampleImagesWithTimes(json("videoPath", clip, "times", JSONArray.parseArray("[400, 1600]"),
                "width", 32, "height", 24), new Callback());
        List<JSONObject> timed = listener.events("onSampleProcess");
        // The listener keeps the two earlier thumbnails, so two timed ones make four; each timed
        // one echoes its time.
        assertEquals(4, timed.size());
        assertEquals(1600, timed.get(3).getLongValue("time"));
        assertEquals(24, image(docPath, timed.get(3).getString("image")).getHeight());
    }
}

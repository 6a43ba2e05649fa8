/*
 * Tests the video-joiner plugin by calling its JS methods the way uni-app would, through
 * UniTestSupport.call, and checking the JSON each one answers. Every test starts from a joiner
 * initialised with a licence, a rect and a docPath, and destroys it afterwards. Two small jcodec
 * clips serve as input. One listener callback collects every event the joiner sends, so later
 * asserts count events across several joins.
 */
package com.garviren.tencentugc;

import static com.garviren.tencentugc.UniTestSupport.json;
import static com.garviren.tencentugc.UniTestSupport.licence;
import static com.garviren.tencentugc.UniTestSupport.rect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.garviren.tencentugc.UniTestSupport.Callback;
import com.tencent.ugc.TXVideoJoiner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * Robolectric provides the Activity, views and main looper that the plugin needs without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class RYUGCJoinerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RYUGCJoiner joiner;
    private File docPath;
    private String first;
    private String second;

    @Before
    public void setUp() throws Exception {
        // The page is a Robolectric Activity wrapped in a UniSDKInstance; the two null arguments
        // are passed as they stand.
        joiner = new RYUGCJoiner(UniTestSupport.page(), null, null);
        // The host view is built before the first JS call is made.
        joiner.getHostView();
        docPath = new File(tmp.getRoot(), "doc");
        // Both clips are 32x32 at 5 fps: 5 frames make 1000 ms, and the second clip's 3 frames
        // make 600 ms.
        first = UniTestSupport.video(tmp.getRoot(), "first.mp4", 32, 32, 5, 5).getPath();
        second = UniTestSupport.video(tmp.getRoot(), "second.mp4", 32, 32, 3, 5).getPath();
        // Renders in mode 1; docPath is the folder against which relative output paths such as
        // "joined/a.mp4" are resolved later.
        assertEquals(true, call("init", json("licence", licence(), "rect", rect(), "renderMode", 1,
                "docPath", docPath.getPath())).getBoolean("status"));
    }

    @After
    public void tearDown() throws Exception {
        // Each test ends with destroy so the joiner releases its SDK object before the next test
        // builds a new one.
        call("destroy", new JSONObject());
    }

    private JSONObject call(String method, JSONObject args) throws Exception {
        // Idles the main looper, then runs the method on the main thread or on a thread of its
        // own, as its uiThread flag says, and returns its last reply.
        return UniTestSupport.call(joiner, method, args);
    }

    @Test
    public void initNeedsLicenceRectAndDocPathAndTheViewIsLicenceGated() throws Exception {
        RYUGCJoiner other = new RYUGCJoiner(UniTestSupport.page(), null, null);
        other.getHostView();
        // A fresh joiner expects a missing licence to answer 911, and a missing rect or docPath to
        // answer 110.
        assertEquals(911, UniTestSupport.call(other, "init", json("rect", rect())).getIntValue("code"));
        assertEquals(110, UniTestSupport.call(other, "init", json("licence", licence())).getIntValue("code"));
        assertEquals(110, UniTestSupport.call(other, "init", json("licence", licence(), "rect", rect())).getIntValue("code"));
        // The shared joiner was initialised without isServerAuth, so updating its view is refused
        // with 110.
        assertEquals(110, call("updateJoinerView", json("rect", rect())).getIntValue("code"));

        UniTestSupport.unreachableLicenceServer();
        JSONObject serverAuth = json("licence", licence(), "isServerAuth", true, "rect", rect(), "docPath", docPath.getPath());
        // The licence server is unreachable, so init must still return within 10 s. If it hangs,
        // the release sets isCheckAuth to end the wait, and the call is then reported as not
        // returned.
        assertEquals(true, UniTestSupport.callWithin(other, "init", serverAuth, () -> RYUGCJoiner.isCheckAuth = true)
                .getBoolean("status"));
        // Server-auth init answered true, yet with the server unreachable the view update is still
        // refused with 110.
        assertEquals(110, UniTestSupport.call(other, "updateJoinerView", json("rect", rect())).getIntValue("code"));

        Callback listener = new Callback();
        other.setJoinerListener(new JSONObject(), listener);
        UniTestSupport.call(other, "setVideoPathList", json("videoPathList", new JSONArray(List.of(first))));
        // mJoiner is private; reflection fetches the SDK object so the test can drive it directly
        // once the plugin is destroyed.
        Field sdkField = RYUGCJoiner.class.getDeclaredField("mJoiner");
        sdkField.setAccessible(true);
        TXVideoJoiner sdk = (TXVideoJoiner) sdkField.get(other);
        assertEquals(true, UniTestSupport.call(other, "destroy", new JSONObject()).getBoolean("status"));
        // A join started on the SDK after destroy must not reach the listener: no onJoinComplete
        // may arrive.
        sdk.joinVideo(0, new File(docPath, "late.mp4").getPath());
        assertEquals(0, listener.events("onJoinComplete").size());
    }

    @Test
    public void videoListIsCheckedAndPlaybackAnswers() throws Exception {
        JSONObject empty = call("setVideoPathList", json("videoPathList", new JSONArray()));
        // An empty list answers -1, and a list naming a file that does not exist answers -2 with a
        // fixed message text.
        assertEquals(-1, empty.getIntValue("code"));
        JSONObject missing = call("setVideoPathList", json("videoPathList",
                new JSONArray(List.of(first, new File(tmp.getRoot(), "none.mp4").getPath()))));
        assertEquals(-2, missing.getIntValue("code"));
        assertEquals("视频列表里面有一个或则几个视频不存在", missing.getString("msg"));
        assertEquals(true, call("setVideoPathList", json("videoPathList", new JSONArray(List.of(first, second))))
                .getBoolean("status"));
        // One volume per video in the list, in the same order.
        assertEquals(true, call("setVideoVolumes", json("volumeList", JSONArray.parseArray("[1, 0.5]")))
                .getBoolean("status"));
        for (String method : new String[]{"startPlay", "pausePlay", "resumePlay", "stopPlay"}) {
            assertEquals(method, true, call(method, new JSONObject()).getBoolean("status"));
        }
    }

    @Test
    public void joinAndSplitJoinWriteTheOutputAndTellTheListenerUntilRemoved() throws Exception {
        call("setVideoPathList", json("videoPathList", new JSONArray(List.of(first, second))));
        Callback listener = new Callback();
        joiner.setJoinerListener(new JSONObject(), listener);
        // Registering the listener answers status true on the listener callback itself, and later
        // events arrive on that same callback.
        assertEquals(true, listener.last().getBoolean("status"));

        assertEquals(true, call("joinVideo", json("mode", 1, "path", "joined/a.mp4")).getBoolean("status"));
        // The joined output, resolved under docPath, is expected to be byte-for-byte the first
        // clip.
        assertArrayEquals(Files.readAllBytes(new File(first).toPath()),
                Files.readAllBytes(new File(docPath, "joined/a.mp4").toPath()));
        JSONObject result = listener.events("onJoinComplete").get(0).getJSONObject("result");
        assertEquals(0, result.getIntValue("retCode"));
        // A single join is expected to report progress exactly once.
        assertEquals(1, listener.events("onJoinProgress").size());

        // Two 320x480 halves side by side fill the 640x480 canvas set below.
        JSONArray rects = JSONArray.parseArray("[{\"x\":0,\"y\":0,\"w\":320,\"h\":480},{\"x\":320,\"y\":0,\"w\":320,\"h\":480}]");
        assertEquals(true, call("setSplitScreenList", json("width", 640, "height", 480, "rectList", rects))
                .getBoolean("status"));
        assertEquals(true, call("splitJoinVideo", json("mode", 3, "path", "joined/b.mp4")).getBoolean("status"));
        assertTrue(new File(docPath, "joined/b.mp4").isFile());
        // The listener keeps every event, so the split join brings the onJoinComplete count to 2.
        assertEquals(2, listener.events("onJoinComplete").size());
        assertEquals(true, call("cancelJoin", new JSONObject()).getBoolean("status"));

        assertEquals(true, call("removeJoinerListener", new JSONObject()).getBoolean("status"));
        call("joinVideo", json("mode", 0, "path", "joined/c.mp4"));
        // With the listener removed, the count stays at 2 after another join.
        assertEquals(2, listener.events("onJoinComplete").size());
    }

    @Test
    public void methodsAnswer110WhenAParameterIsMissing() throws Exception {
        for (String method : new String[]{"setVideoPathList", "setVideoVolumes", "joinVideo", "setSplitScreenList",
                "splitJoinVideo"}) {
            // With empty arguments, each of these methods is expected to answer code 110.
            assertEquals(method, 110, call(method, new JSONObject()).getIntValue("code"));
        }
    }
}

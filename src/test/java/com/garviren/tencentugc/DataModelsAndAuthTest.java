package com.garviren.tencentugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataModelsAndAuthTest {

    @Test
    public void compressionModesPassThroughAndUnknownOnesGetEachModelsCode() {
        RYUGCJoinerDataModel joiner = RYUGCJoinerDataModel.getInstance();
        RYUGCEditorDataModel editor = RYUGCEditorDataModel.getInstance();
        for (int mode = 0; mode <= 3; mode++) {
            assertEquals(mode, joiner.hyVideoCompressed(mode));
            assertEquals(mode, editor.hyVideoCompressed(mode));
        }
        assertEquals(-911, joiner.hyVideoCompressed(4));
        assertEquals(-1, editor.hyVideoCompressed(-1));
    }

    @Test
    public void renderModesEffectsAndTransitionsMapToSdkValues() {
        assertEquals(1, RYUGCJoinerDataModel.getInstance().hyPreviewRenderMode(0));
        assertEquals(-911, RYUGCJoinerDataModel.getInstance().hyPreviewRenderMode(2));
        RYUGCEditorDataModel editor = RYUGCEditorDataModel.getInstance();
        assertEquals(2, editor.hyVideoRenderMode(1));
        assertEquals(-1, editor.hyVideoRenderMode(2));
        assertEquals(3, editor.hyEffectType(0));
        assertEquals(1, editor.hyEffectType(3));
        assertEquals(10, editor.hyEffectType(10));
        assertEquals(-1, editor.hyEffectType(11));
        assertEquals(4, editor.hyTransitionType(2));
        assertEquals(6, editor.hyTransitionType(5));
        assertEquals(-1, editor.hyTransitionType(6));
        RYUGCRecordDataModel record = RYUGCRecordDataModel.getInstance();
        assertEquals(2, record.hyVideoResolution(1));
        assertEquals(-911, record.hyVideoResolution(4));
    }

    @Test
    public void getFileNameTakesTheNameBetweenLastSlashAndLastDot() {
        assertEquals("clip", RYVideoInfoReaderDataModel.getInstance().getFileName("/a/b/clip.mp4"));
        assertEquals("my.clip", RYUGCEditorDataModel.getInstance().getFileName("/a/my.clip.mp4"));
        assertNull(RYVideoInfoReaderDataModel.getInstance().getFileName("clip.mp4"));
        assertNull(RYUGCEditorDataModel.getInstance().getFileName("/a/b/clip"));
    }

    @Test
    public void checkAuthRefusesWithoutKeyOrPackageAndWhenTheServerIsUnreachable() throws Exception {
        JSONObject noKey = new JSONObject();
        noKey.put("packageName", "com.torrevio.dz");
        assertFalse(RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", noKey));
        JSONObject noPackage = new JSONObject();
        noPackage.put("licenceKey", "key");
        assertFalse(RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", noPackage));

        UniTestSupport.unreachableLicenceServer();
        JSONObject complete = new JSONObject();
        complete.put("packageName", "com.torrevio.dz");
        complete.put("licenceKey", "key");
        complete.put("module", "ugc");
        assertFalse(RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", complete));
    }
}

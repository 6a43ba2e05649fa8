/*
 * Tests for the data model singletons and the auth check. Integer codes from JS must map to SDK
 * values, with a per-model rejection value for unknown codes. File names are cut from paths.
 * Images are saved under the set doc path and reported with a "_doc/" prefix. checkAuth returns
 * false on incomplete input or an unreachable server.
 */
package com.garviren.tencentugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataModelsAndAuthTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressionModesPassThroughAndUnknownOnesGetEachModelsCode() {
        RYUGCJoinerDataModel joiner = RYUGCJoinerDataModel.getInstance();
        RYUGCEditorDataModel editor = RYUGCEditorDataModel.getInstance();
        // Codes 0 to 3 come back unchanged from both models.
        for (int mode = 0; mode <= 3; mode++) {
            assertEquals(mode, joiner.hyVideoCompressed(mode));
            assertEquals(mode, editor.hyVideoCompressed(mode));
        }
        // An unknown code is answered with -911 by the joiner model, while the editor model
        // answers -1 for -1.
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
        // The effect map is not the identity: 0 becomes 3 and 3 becomes 1, while 10 is kept and 11
        // is rejected with -1.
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
        // The name is cut after the last slash and before the last dot, so "my.clip" keeps its
        // inner dot. A path with no slash or no dot gives null.
        assertEquals("clip", RYVideoInfoReaderDataModel.getInstance().getFileName("/a/b/clip.mp4"));
        assertEquals("my.clip", RYUGCEditorDataModel.getInstance().getFileName("/a/my.clip.mp4"));
        assertNull(RYVideoInfoReaderDataModel.getInstance().getFileName("clip.mp4"));
        assertNull(RYUGCEditorDataModel.getInstance().getFileName("/a/b/clip"));
    }

    @Test
    public void imagesAreSavedWhateverTheirExtensionAndJpgAsJpeg() throws Exception {
        String doc = tmp.getRoot().getPath();
        RYUGCEditorDataModel.getInstance().setPath(doc);
        RYUGCRecordDataModel.getInstance().setPath(doc);
        RYVideoInfoReaderDataModel.getInstance().setPath(doc);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The returned path is "_doc/" plus the name, while the file itself lands under the set
        // path.
        assertEquals("_doc/e.jpg", RYUGCEditorDataModel.getInstance().jsImage(bitmap, "e.jpg"));
        assertEquals("_doc/r.jpg", RYUGCRecordDataModel.getInstance().jsImage(bitmap, "r.jpg"));
        assertEquals("_doc/v.jpg", RYVideoInfoReaderDataModel.getInstance().jsImage(bitmap, "v.jpg"));
        for (String name : new String[]{"e.jpg", "r.jpg", "v.jpg"}) {
            byte[] saved = Files.readAllBytes(new File(doc, name).toPath());
            // The first two bytes, read little-endian as 0xd8ff, mean the file starts with 0xFF
            // 0xD8, the JPEG start-of-image marker.
            assertEquals(name, 0xd8ff, (saved[1] & 0xff) << 8 | (saved[0] & 0xff));
        }
        // A ".webp" name is also saved, and it decodes back to the 8-pixel width.
        assertEquals("_doc/r.webp", RYUGCRecordDataModel.getInstance().jsImage(bitmap, "r.webp"));
        assertEquals(8, BitmapFactory.decodeFile(new File(doc, "r.webp").getPath()).getWidth());
    }

    @Test
    public void checkAuthRefusesWithoutKeyOrPackageAndWhenTheServerIsUnreachable() throws Exception {
        JSONObject noKey = new JSONObject();
        noKey.put("packageName", "com.torrevio.dz");
        // licenceKey is missing here; the next case lacks packageName instead.
        assertFalse(RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", noKey));
        JSONObject noPackage = new JSONObject();
        noPackage.put("licenceKey", "key");
        assertFalse(RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", noPackage));

        // With both fields present, the refusal must come from the failed server call.
        UniTestSupport.unreachableLicenceServer();
        JSONObject complete = new JSONObject();
        complete.put("packageName", "com.torrevio.dz");
        complete.put("licenceKey", "key");
        complete.put("module", "ugc");
        assertFalse(RYUGCUtils.getInstance().checkAuth("/app/ugc/auth", complete));
    }
}

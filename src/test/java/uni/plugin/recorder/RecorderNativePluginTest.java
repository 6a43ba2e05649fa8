/*
 * Drives RecorderNativePlugin by sending JSON messages of the form {action, args} through request
 * and checking the JSON replies. The tests cover permissions, microphone recording, the speaker, a
 * notification service, file actions and info queries. Replies and recording events come from the
 * plugin's own threads, so Callback collects them under its monitor and tests block until enough
 * arrive or ten seconds pass. Robolectric shadows play the user and the system: they grant or deny
 * permissions, feed fake microphone bytes and record started services.
 */
package uni.plugin.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecorderNativePluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Activity activity;
    private RecorderNativePlugin plugin;

    /** Records what JS would receive; replies arrive on RecorderHelper's own threads. */
    static final class Callback implements UniJSCallback {
        /**
         * Replies and events in arrival order, touched only while holding this Callback's monitor,
         * which invoke and await both take.
         */
        final List<JSONObject> replies = new ArrayList<>();

        @Override
        public synchronized void invoke(Object data) {
            // Every reply must be a JSONObject or this cast throws; notifyAll wakes a thread
            // blocked in await so it rechecks the count.
            replies.add((JSONObject) data);
            notifyAll();
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            // Kept-alive messages, such as a stream of recording events, go into the same list, so
            // await counts them together with one-shot replies.
            invoke(data);
        }

        /**
         * Returns the count-th reply, counting from 1: await(2) with one reply stored keeps
         * waiting for a second. wait(100) gives up the monitor so invoke can add from another
         * thread, and the loop re-checks at least every 100 ms.
         */
        synchronized JSONObject await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (replies.size() < count && System.currentTimeMillis() < end) wait(100);
            // Ten seconds without enough replies fail the test here with "no reply" rather than
            // with an index error on the next line.
            assertTrue("no reply", replies.size() >= count);
            return replies.get(count - 1);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new RecorderNativePlugin();
        // The plugin's instance is built on this activity, and the permission and service tests
        // read what the plugin asked of it through shadowOf(activity).
        plugin.mWXSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() {
        // The fake microphone source and the static JS event callback outlive a test; clearing
        // both keeps one test's recording or events out of the next.
        ShadowAudioRecord.clearSource();
        RecorderNativePlugin.jsCallOrNull = null;
    }

    /**
     * Sends without waiting, for tests that must act before the reply can come, such as answering
     * a permission request or creating a service.
     */
    private Callback send(String action, JSONObject args) {
        JSONObject data = new JSONObject();
        data.put("action", action);
        data.put("args", args);
        Callback callback = new Callback();
        plugin.request(data, callback);
        return callback;
    }

    private JSONObject request(String action, JSONObject args) throws InterruptedException {
        return send(action, args).await(1);
    }

    /** Waits up to 10 s for what RecorderHelper's own threads bring about. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and returns quietly at the ten-second deadline, so the assertion that
        // follows is what reports a condition that never came true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /**
     * Keys and values alternate: args("off", true) gives {"off":true}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String fails the cast.
     */
    private static JSONObject args(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return object;
    }

    private static void assertSuccess(JSONObject reply) {
        assertEquals(reply.toJSONString(), "success", reply.getString("status"));
    }

    private static void assertFailure(JSONObject reply) {
        // A failure reply has an empty status and a non-empty message; a missing message makes
        // getString return null, and this line then throws.
        assertEquals(reply.toJSONString(), "", reply.getString("status"));
        assertFalse(reply.getString("message").isEmpty());
    }

    @Test
    public void requestPermissionAnswersGrantedAtOnceOrAfterTheUserDenies() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the reply comes at once with value 1.
        assertEquals(1, request("requestPermission", new JSONObject()).getIntValue("value"));

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is denied, the plugin is expected to ask the activity for it and to
        // answer only after the result. So the test waits for the request, takes its request code
        // and feeds back a denial, after which value 3 is expected.
        Callback denied = send("requestPermission", new JSONObject());
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        plugin.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(3, denied.await(1).getIntValue("value"));
    }

    @Test
    public void recordingSendsMicrophonePcmToJsUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read fills the buffer with the repeating bytes 0 to 6 and sleeps as long as real
        // audio of that size takes, so chunks come at a realistic pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) audioData[offsetInBytes + i] = (byte) (i % 7);
                pace(sizeInBytes);
                return sizeInBytes;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                pace(sizeInBytes);
                return sizeInBytes;
            }
        });
        Callback events = new Callback();
        // jsCall registers events as the channel for recording messages; the second message on it
        // is expected to be the first onRecord chunk.
        plugin.jsCall(new JSONObject(), events);

        assertSuccess(request("startRecording", args("sampleRate", 16000)));
        JSONObject chunk = events.await(2);
        assertEquals("onRecord", chunk.getString("action"));
        // 44100 is expected although 16000 was sent under the key sampleRate.
        assertEquals(44100, chunk.getIntValue("sampleRate"));
        byte[] pcm = Base64.decode(chunk.getString("pcmDataBase64"), Base64.NO_WRAP);
        // 44100 / 12 = 3675 16-bit samples, times 2 = 7350 bytes, about 83 ms of audio.
        assertEquals(44100 / 12 * 2, pcm.length);
        // The bytes repeat the fake source's i % 7 pattern, 0 to 6 then 0, so the PCM reaches JS
        // unchanged from the start of a read.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 0}, java.util.Arrays.copyOf(pcm, 8));

        assertSuccess(request("alive", new JSONObject()));
        assertSuccess(request("stopRecording", new JSONObject()));
        assertFailure(request("stopRecording", new JSONObject()));

        // echo cancellation puts the phone in call mode; a start that then fails puts it back
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Echo cancellation with sample rate 1 must fail to start, and the audio mode must come
        // back to normal afterwards; the wait allows this to happen on another thread.
        assertFailure(request("startRecording", args("appNativePlugin_AEC_Enable", true, "appNativePlugin_sampleRate", 1)));
        waitFor(() -> audio.getMode() == AudioManager.MODE_NORMAL);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** Sleeps as long as a 44.1 kHz 16-bit mono microphone takes to fill that many bytes. */
    private static void pace(int sizeInBytes) {
        try {
            // Milliseconds = bytes * 1000 / 88200, because 44.1 kHz 16-bit mono yields 88200 bytes
            // a second: 7350 bytes sleep 83 ms. The 1000L keeps the product in long arithmetic.
            Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void setSpeakerOffAnswers() throws Exception {
        assertSuccess(request("setSpeakerOff", args("off", true)));
    }

    @Test
    public void notifyServiceOpensAndClosesTheForegroundService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFailure(request("androidNotifyService", args("title", "")));

        Callback open = send("androidNotifyService", args("title", "Recording", "content", "on"));
        // Robolectric records the startService intent but does not run the service, so the test
        // checks the intent's class, then builds and creates RecNotifyService itself. The open
        // reply is awaited only after that, and the notification must then be in the foreground.
        waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        assertEquals(RecorderNativePlugin.RecNotifyService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        ServiceController<RecorderNativePlugin.RecNotifyService> service =
                Robolectric.buildService(RecorderNativePlugin.RecNotifyService.class).create();
        JSONObject opened = open.await(1);
        assertSuccess(opened);
        assertEquals(1, opened.getJSONObject("value").getIntValue("notifyPermissionCode"));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        Callback close = send("androidNotifyService", args("close", true));
        // The close request must make the service stop itself; Robolectric does not destroy it, so
        // the test does, and after that the static CurrentRNS must be null.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertSuccess(close.await(1));
        assertEquals(null, RecorderNativePlugin.CurrentRNS);
    }

    @Test
    public void fileActionsRoundTripUnderStoreAndFilePaths() throws Exception {
        // "hello recorder" is 14 bytes in UTF-8, the totalSize the chunk read checks.
        String data = Base64.encodeToString("hello recorder".getBytes("UTF-8"), Base64.NO_WRAP);
        JSONObject written = request("writeFile", args("path", "store://rec/a.txt", "dataBase64", data));
        assertSuccess(written);
        String fullPath = written.getJSONObject("value").getString("fullPath");
        assertTrue(new File(fullPath).isFile());
        assertEquals("hello", request("readFile", args("path", "rec/a.txt", "type", "text")).getJSONObject("value")
                .getString("data").substring(0, 5));

        String copy = "file://" + new File(tmp.getRoot(), "out/b.txt").getPath();
        assertSuccess(request("copyFile", args("fromPath", "store://rec/a.txt", "path", copy)));
        String renamed = "file://" + new File(tmp.getRoot(), "out/c.txt").getPath();
        assertSuccess(request("renameFile", args("fromPath", copy, "path", renamed)));
        JSONObject listed = request("listFiles", args("path", "file://" + new File(tmp.getRoot(), "out").getPath()))
                .getJSONObject("value");
        // Copying and then renaming leaves only c.txt in out, so it is the first listed entry.
        assertEquals("c.txt", listed.getJSONArray("files").getJSONObject(0).getString("name"));
        // Offset 6 and size 8 take bytes 6 to 13 of "hello recorder", which spell "recorder";
        // totalSize still reports the whole 14.
        JSONObject chunk = request("readFile", args("path", renamed, "chunkOffset", 6, "chunkSize", 8))
                .getJSONObject("value");
        assertEquals("recorder", new String(Base64.decode(chunk.getString("data"), Base64.NO_WRAP), "UTF-8"));
        assertEquals(14, chunk.getLongValue("totalSize"));

        JSONObject info = request("resolveFullPath", args("path", renamed, "pathInfo", true)).getJSONObject("value");
        assertEquals(true, info.getJSONObject("pathInfo").getBoolean("isFile"));
        assertSuccess(request("deleteFile", args("path", renamed)));
        assertFalse(new File(tmp.getRoot(), "out/c.txt").exists());
        assertSuccess(request("deleteFile", args("path", "store://rec", "isDir", true)));
        assertFalse(new File(fullPath).exists());
    }

    @Test
    public void fileActionsFailOnBadArguments() throws Exception {
        assertFailure(request("writeFile", args("path", "", "dataBase64", "")));
        // Padding followed by more characters makes this invalid Base64, while QUJD below decodes
        // to ABC.
        assertFailure(request("writeFile", args("path", "store://x.bin", "dataBase64", "QUJD=A")));
        assertFailure(request("writeFile", args("path", "file://relative.bin", "dataBase64", "")));
        assertFailure(request("copyFile", args("fromPath", "store://x", "path", "store://x")));
        assertFailure(request("renameFile", args("fromPath", "store://x", "path", "store://x")));
        assertSuccess(request("writeFile", args("path", "store://kept.txt", "dataBase64", "QUJD")));
        // Renaming a missing file onto an existing one fails and leaves kept.txt still holding
        // ABC.
        assertFailure(request("renameFile", args("fromPath", "store://missing.txt", "path", "store://kept.txt")));
        assertEquals("ABC", request("readFile", args("path", "store://kept.txt", "type", "text")).getJSONObject("value")
                .getString("data"));
        assertFailure(request("deleteFile", args("path", "")));
        assertSuccess(request("writeFile", args("path", "store://t.txt", "dataBase64", "")));
        // Reading the empty t.txt as text with chunkSize 4 must fail.
        assertFailure(request("readFile", args("path", "store://t.txt", "type", "text", "chunkSize", 4)));
        assertFailure(request("listFiles", new JSONObject()));
        assertFailure(request("resolveFullPath", args("path", "ftp://host/x")));
    }

    @Test
    public void requestStoragePermissionAnswersGranted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, request("requestStoragePermission", new JSONObject()).getJSONObject("value").getIntValue("code"));
    }

    @Test
    public void getDebugInfoReportsMemoryUsage() throws Exception {
        JSONObject reply = request("getDebugInfo", new JSONObject());
        assertSuccess(reply);
        assertTrue(reply.getJSONObject("value").containsKey("appMemoryUsage"));
    }

    @Test
    public void pluginInfoNamesTheAppAndUnknownActionsFail() throws Exception {
        JSONObject info = request("pluginInfo", new JSONObject()).getJSONObject("value");
        assertEquals("com.torrevio.dz", info.getString("bundleId"));
        assertTrue(info.getString("info").startsWith("RecorderNativePlugin/"));
        // An unknown action must still get a reply, a failure; with no reply at all, await would
        // fail instead.
        assertFailure(request("noSuchAction", new JSONObject()));
    }
}

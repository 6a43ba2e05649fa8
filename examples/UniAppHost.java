/*
 * Runs uni-app plugins inside a Robolectric test and drives them from a JSON script. run() builds
 * an Activity, grants the manifest's permissions, starts a background handler thread and feeds a
 * synthetic tone to AudioRecord. It then reads each plugin entry from dcloud_uniplugins.json and
 * executes the script entries in order: a wait entry only keeps pumping, and any other entry calls
 * a plugin method. plugin() creates each plugin lazily and caches it, so later calls to the same
 * name reach the same object. While it waits for a reply, pump() runs the main looper and starts
 * and destroys services for the plugins.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: does uni-app's part for the plugins under Robolectric. It registers them from
 * dcloud_uniplugins.json, creates each plugin that a call names and runs the calls of the file
 * given by -Dcalls, printing every reply as "<plugin>.<method> <json>".
 *
 * mvn -q test -Dtest=UniAppHost -Dcalls=examples/editor.json
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * Used by Microphone both to compute the sine phase and to pace reads in real time.
     */
    private static final int SAMPLE_RATE = 44100;

    /**
     * Built once in run(); plugin() reads its assets, uses it as the modules' context and adds
     * each component's host view to it.
     */
    private Activity page;
    /**
     * One instance is shared by every module and component that plugin() creates.
     */
    private UniSDKInstance instance;
    /**
     * Handler on the "uni-bridge" thread. Methods whose UniJSMethod says uiThread=false run here,
     * and so does component construction.
     */
    private Handler bridge;
    /**
     * Plugin name to its entry from dcloud_uniplugins.json. A later entry with the same name
     * replaces an earlier one.
     */
    private final Map<String, JSONObject> registered = new HashMap<>();
    /**
     * Cache of created plugins by name, filled by plugin() only after construction succeeds.
     */
    private final Map<String, Object> plugins = new HashMap<>();
    /**
     * Services started by plugin code, kept until pump() sees they stopped themselves.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // setup() drives the Activity to its resumed state, so components can attach views to it
        // at once.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = page.getApplication();
        // the user taps "allow" for every permission that the manifest asks for
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Must exist before register() and any call, because every plugin receives this instance.
        instance = new UniSDKInstance(page);
        HandlerThread bridgeThread = new HandlerThread("uni-bridge");
        bridgeThread.start();
        bridge = new Handler(bridgeThread.getLooper());
        // From here on, reads by any AudioRecord return the 440 Hz tone; it is cleared after the
        // script ends.
        ShadowAudioRecord.setSource(new Microphone());
        register();

        // The calls file must be a JSON array whose elements are either {"wait": ms} or {"plugin",
        // "method", "args"}.
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
                StandardCharsets.UTF_8));
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call.containsKey("wait")) {
                // The new latch is never counted down, so this pumps for the full wait. For
                // example, 500 runs about 50 rounds of 10 ms each.
                pump(call.getLongValue("wait"), new CountDownLatch(1));
            } else {
                invoke(call.getString("plugin"), call.getString("method"), call.getJSONObject("args"));
            }
        }
        ShadowAudioRecord.clearSource();
        // quitSafely lets tasks already posted to the bridge finish before its looper stops.
        bridgeThread.quitSafely();
    }

    /**
     * Reads the nativePlugins array. Each group holds a "plugins" array whose entries carry name,
     * class and type.
     */
    private void register() throws Exception {
        try (InputStream in = page.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject file = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : file.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    registered.put(((JSONObject) plugin).getString("name"), (JSONObject) plugin);
                }
            }
        }
    }

    /**
     * Looks up the cache first. Otherwise it builds from the registered entry: "module" entries
     * use a no-argument constructor, and every other type is treated as a component.
     */
    private Object plugin(String name) throws Exception {
        Object plugin = plugins.get(name);
        if (plugin != null) return plugin;
        JSONObject entry = registered.get(name);
        if (entry == null) throw new IllegalArgumentException("not registered: " + name);
        Class<?> type = Class.forName(entry.getString("class"));
        if ("module".equals(entry.getString("type"))) {
            UniModule module = (UniModule) type.getConstructor().newInstance();
            // Modules get no constructor argument, so the shared instance is set directly on the
            // field before any method runs.
            module.mWXSDKInstance = instance;
            plugin = module;
        } else {
            // One-element arrays carry the result and the checked exception out of the lambda.
            // onBridge blocks until the task ends, so reading them afterwards sees the written
            // values.
            Object[] made = new Object[1];
            Exception[] failed = new Exception[1];
            onBridge(() -> {
                try {
                    made[0] = type.getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                            .newInstance(instance, null, null);
                } catch (Exception e) {
                    failed[0] = e;
                }
            });
            if (failed[0] != null) throw failed[0];
            plugin = made[0];
            // -1 is MATCH_PARENT, so the component's view fills the page in both directions.
            page.addContentView(((UniComponent) plugin).getHostView(), new ViewGroup.LayoutParams(-1, -1));
        }
        plugins.put(name, plugin);
        return plugin;
    }

    /**
     * Posts the task to the bridge thread and blocks the caller until the task has run.
     */
    private void onBridge(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        bridge.post(() -> {
            task.run();
            done.countDown();
        });
        done.await();
    }

    /**
     * Finds the public method with the (JSONObject, UniJSCallback) signature and runs it on the
     * caller's thread or on the bridge thread, then pumps until the first reply or for 10 s.
     */
    private void invoke(String name, String methodName, JSONObject args) throws Exception {
        Object plugin = plugin(name);
        Method method = plugin.getClass().getMethod(methodName, JSONObject.class, UniJSCallback.class);
        CountDownLatch replied = new CountDownLatch(1);
        UniJSCallback callback = new Printer(name + "." + methodName, replied);
        // A missing "args" becomes an empty object, so plugins never receive null data.
        JSONObject data = args == null ? new JSONObject() : args;
        Runnable call = () -> {
            try {
                method.invoke(plugin, data, callback);
            } catch (Exception e) {
                System.out.println(name + "." + methodName + " threw " + e.getCause());
                replied.countDown();
            }
        };
        // uiThread=true runs the method inline on the test thread, whose looper is the main one.
        // Other methods go to the bridge.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            call.run();
        } else {
            bridge.post(call);
        }
        // Only the first reply opens the latch. Later replies are printed whenever a later pump
        // lets their work run.
        pump(10000, replied);
    }

    /** Plays Android's part until the latch opens or ms pass: main looper, services. */
    private void pump(long ms, CountDownLatch until) throws InterruptedException {
        // Each round waits at most 10 ms on the latch, then idles the main looper and handles one
        // started service and any self-stopped ones.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !until.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            // At most one pending startService intent is taken per round; further ones are taken
            // in the following rounds.
            Intent started = shadowOf(page.getApplication()).getNextStartedService();
            if (started != null) {
                services.add(startService(started));
            }
            // A service that called stopSelf is destroyed and dropped, so its onDestroy runs much
            // as it would on a device.
            services.removeIf(service -> {
                if (!shadowOf(service.get()).isStoppedBySelf()) return false;
                service.destroy();
                return true;
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Creates the service from the intent's component class, then delivers one start
            // command with flags 0 and startId 1.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JS side of a call: one line a reply, long strings cut. */
    private static final class Printer implements UniJSCallback {
        /**
         * "<plugin>.<method>", printed before every reply.
         */
        private final String label;
        private final CountDownLatch replied;

        Printer(String label, CountDownLatch replied) {
            this.label = label;
            this.replied = replied;
        }

        @Override
        public void invoke(Object data) {
            System.out.println(label + " " + JSON.toJSONString(shorten(data)));
            // countDown past zero has no effect, so repeated replies only print.
            replied.countDown();
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /**
         * Copies the value recursively. A string over 80 chars becomes its first 80 plus a count,
         * so 200 chars give 80 chars then "...(200 chars)". Maps become JSONObjects with string
         * keys, lists become JSONArrays, and other values pass unchanged.
         */
        private static Object shorten(Object value) {
            if (value instanceof String && ((String) value).length() > 80) {
                String text = (String) value;
                return text.substring(0, 80) + "...(" + text.length() + " chars)";
            }
            if (value instanceof Map) {
                JSONObject copy = new JSONObject();
                ((Map<?, ?>) value).forEach((key, item) -> copy.put(String.valueOf(key), shorten(item)));
                return copy;
            }
            if (value instanceof List) {
                JSONArray copy = new JSONArray();
                ((List<?>) value).forEach(item -> copy.add(shorten(item)));
                return copy;
            }
            return value;
        }
    }

    /** A 440 Hz tone, each read filled and paced to its length as a microphone would. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts samples across reads, so the tone stays continuous from one buffer to the next.
         */
        private long sample;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            // Writes 16-bit little-endian mono samples of amplitude 8000. The i + 1 < size test
            // leaves a trailing odd byte unwritten.
            for (int i = 0; i + 1 < size; i += 2, sample++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                data[offset + i] = (byte) value;
                data[offset + i + 1] = (byte) (value >> 8);
            }
            try {
                // Sleeps for the buffer's playing time at 2 bytes per sample. For example, 4410
                // bytes take 4410*1000/88200 = 50 ms.
                Thread.sleep(size * 1000L / (SAMPLE_RATE * 2));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the reading thread can still notice it.
                Thread.currentThread().interrupt();
            }
            return size;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
            // Fills a heap array first, then copies it into the buffer at its current position.
            byte[] data = new byte[size];
            readInByteArray(data, 0, size, isBlocking);
            buffer.put(data);
            return size;
        }
    }
}

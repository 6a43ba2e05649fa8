/*
 * Serves the native side of a uni-app recording plugin: PCM capture, audio routing, a foreground
 * notification service and file access. Each JS call becomes a Request holding args and a
 * callback; static AudioRecorder methods read the args, usually move work off the calling thread
 * with Request.runAsync, and reply once through success or fail. Recording runs startRecording,
 * then permission, then createRecorder, then startRecord (route and AudioRecord setup), then
 * startReadThread and readLoop, which pushes base64 chunks to JS. A 10-second TaskScheduler timer,
 * renewed by keepAlive, destroys a recorder that stops being kept alive. Static fields hold the
 * single current recorder, route overrides and sequence counters that let newer calls cancel
 * pending ones.
 */
package uni.plugin.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class RecorderHelper {
    /**
     * Used for system services, package info and the app's storage directories.
     */
    Context context;
    /**
     * Static so the static AudioRecorder methods can log; each constructor call replaces it with
     * RecorderNativePlugin.Log.
     */
    static Logger logger;
    /**
     * Shared by every instance. It holds the "DeviceType" entry from the reflected Context call, a
     * "DeviceType_<n>" entry per AudioDeviceInfo TYPE_ constant, and one entry keyed by the
     * reflected value.
     */
    private static final ConcurrentHashMap<String, String> deviceCache = new ConcurrentHashMap<>();
    /**
     * Called with permission names plus two callbacks; the code here treats onGranted and onDenied
     * as the two possible outcomes.
     */
    private PermissionRequester permissionRequester;

    public RecorderHelper(Context context, PermissionRequester permissionRequester) {
        // Each new instance also resets the shared static logger, so all recorders log through the
        // latest RecorderNativePlugin.Log.
        this.context = context;
        this.permissionRequester = permissionRequester;
        logger = RecorderNativePlugin.Log;
    }

    public static JSONObject pluginInfo() {
        // Builds a fresh JSON object on each call; bundleId is read from
        // RecorderNativePlugin.PackageName at call time.
        JSONObject postMessage = new JSONObject();
        postMessage.put("info", "RecorderNativePlugin/LM:2024-09-05");
        postMessage.put("distInfo", "standard");
        postMessage.put("bundleId", RecorderNativePlugin.PackageName);
        postMessage.put("bundleIds", new String[]{"allow all"});
        return postMessage;
    }

    /**
     * Input for decode; getDeviceTypeName uses the decoded text as the name of a public
     * no-argument method to invoke on the Context by reflection.
     */
    private static final int[] encodedKey = new int[]{
            8, 111, 11, 27, 47, 61, 15, 6, 5, 6, 3, 41, 38, 6, 3
    };

    // The first element is the key; every decoded byte is also chained into the next one
    private static String decode(int[] src) {
        // The output is one byte shorter than the input because src[0] is used up as the key; an
        // input of length 1 yields an empty string.
        byte[] res = new byte[src.length - 1];
        int keyLen = src[0];
        int k3 = 0;
        for (int i = 0; i < res.length; i++) {
            // Each output byte is the input byte XOR the key XOR k3, where k3 carries the previous
            // output byte XOR (previous index mod 10) + 1. For example src = {5, 7, 1} gives value
            // 0^7^5 = 2, then k3 = 1^2 = 3, and the next value is 3^1^5 = 7.
            int value = k3 ^ src[i + 1] ^ keyLen;
            int step = i % 10;
            k3 = (step + 1) ^ value;
            res[i] = (byte) value;
        }
        // The (byte) cast keeps only the low 8 bits, and the bytes are read as UTF-8.
        return new String(res, Charset.forName("utf-8"));
    }

    /**
     * Runs delayed callbacks under integer ids and lets them be cancelled, and also offers plain
     * sleep and fire-and-forget thread helpers used across the recorder.
     */
    public static final class TaskScheduler {
        /**
         * Keyed by the id as a string; every access locks on the map itself because the timer
         * threads and callers touch it concurrently.
         */
        private static final HashMap<String, DelayedTask> pendingTasks = new HashMap<>();
        /**
         * Increments before use, so the first id issued is 101; id 0 is never issued, which makes
         * cancel(0) on a recorder without a timer a no-op.
         */
        private static int nextId = 100;

        // Runs the task after 10 seconds unless it is cancelled with the returned id
        public static int schedule(Runnable runnable) {
            DelayedTask timerTask = new DelayedTask(runnable);
            int i;
            // Id allocation and registration share one lock, so two concurrent schedule calls can
            // never receive the same id.
            synchronized (pendingTasks) {
                i = ++nextId;
                pendingTasks.put(String.valueOf(i), timerTask);
            }
            // The id must be on the task before the timer starts, because run() removes its own
            // entry with TaskScheduler.cancel(id).
            timerTask.id = i;
            // Each task gets its own Timer and therefore its own background thread, which cancel
            // stops.
            timerTask.timer = new Timer();
            timerTask.timer.schedule(timerTask, 10000L);
            return i;
        }

        /**
         * An interrupt ends the wait early and the exception is discarded, so callers simply
         * continue.
         */
        public static void sleep(int i) {
            try {
                Thread.sleep(i);
            } catch (InterruptedException unused) {
            }
        }

        /**
         * Clearing task and setting cancelled stops a timer that has already begun firing from
         * running the callback; the map entry is removed even when the id is unknown, which makes
         * repeated or stale cancels harmless.
         */
        public static void cancel(int i) {
            synchronized (pendingTasks) {
                DelayedTask timerTask = pendingTasks.get(String.valueOf(i));
                if (timerTask != null) {
                    timerTask.task = null;
                    timerTask.cancelled = true;
                    if (timerTask.timer != null) {
                        timerTask.timer.cancel();
                        timerTask.timer = null;
                    }
                }
                pendingTasks.remove(String.valueOf(i));
            }
        }

        public static void runAsync(Runnable runnable) {
            new Thread(runnable).start();
        }

        /**
         * One scheduled callback plus its own Timer; cancel nulls task and timer and sets
         * cancelled.
         */
        static final class DelayedTask extends TimerTask {
            private int id;
            boolean cancelled;
            Timer timer;
            Runnable task;

            public DelayedTask(Runnable runnable) {
                task = runnable;
            }

            @Override
            public void run() {
                // Covers a cancel that lands after the Timer has picked the task but before the
                // callback starts.
                if (cancelled) {
                    return;
                }
                // The runnable is captured first because the cancel on the next line sets task to
                // null; that cancel also removes the map entry and stops this task's Timer before
                // the callback runs.
                Runnable runnable = task;
                TaskScheduler.cancel(id);
                runnable.run();
            }
        }
    }

    /**
     * One recording session per instance; the static fields hold route state, overrides and
     * counters shared by every session.
     */
    public static final class AudioRecorder {
        /**
         * The source asked for by the caller; activeAudioSource holds the one actually used after
         * headset adjustment.
         */
        private int audioSource;
        /**
         * Set true by createRecorder only after startRecord succeeds and cleared first by destroy;
         * readLoop and startReadThread stop when it is false.
         */
        private boolean recording;
        private int timeoutTaskId;
        private RecorderHelper host;
        /**
         * aecEnabled records the caller's echo-cancellation flag, while aecActive records whether
         * the source in use is VOICE_COMMUNICATION.
         */
        private boolean aecEnabled;
        private int activeAudioSource;
        private boolean aecActive;
        private AudioRecord audioRecord;
        private int sampleRate;
        private Thread readThread;
        /**
         * Incremented by every startRecord; a read loop or read thread that sees a different value
         * from the one it captured stops, so a restart retires the old reader.
         */
        private int generation;
        /**
         * totalBytes and recordedMs grow as PCM arrives in readLoop; chunkCount counts delivered
         * chunks. stop logs all three.
         */
        private int totalBytes = 0;
        private long startTime;
        private int recordedMs = 0;
        private int chunkCount = 0;
        /**
         * lock serializes notification service open and close steps; stateLock serializes changes
         * to the current recorder and audio route.
         */
        static final byte[] lock = new byte[0];
        static final byte[] stateLock = new byte[0];
        /**
         * The only recorder that restores the audio route on destroy; createRecorder replaces it
         * and destroy clears it.
         */
        private static AudioRecorder current;
        /**
         * recordSeq, notifyGeneration and deviceEventSeq are bumped by each new request so pending
         * async work can detect it was superseded.
         */
        private static long recordSeq;
        /**
         * speakerOverride is 1 when the caller asked for the earpiece, -1 for the speaker and 0
         * when unset; headsetOverride is 1 to use a headset and -1 to ignore one.
         */
        private static int speakerOverride;
        /**
         * -1 means the speakerphone was last turned on and 1 means off.
         */
        private static int speakerState = -1;
        private static int headsetOverride;
        /**
         * headsetType is the headset kind after overrides; routeType is the raw result of
         * detectHeadsetType.
         */
        private static int headsetType;
        private static int routeType;
        /**
         * Tracks whether this code started Bluetooth SCO, so only an SCO link it started gets
         * stopped.
         */
        private static boolean bluetoothScoStarted;
        private static HashSet<String> deviceNames;
        /**
         * Set once and never cleared here, so the device callback is registered at most once per
         * process.
         */
        private static Object deviceCallback;
        static int storageGranted;
        static long notifyGeneration;
        static long deviceEventSeq;
        /**
         * Filled lazily by resolvePath and kept for the life of the process.
         */
        private static File filesDir;
        private static File cacheDir;

        // Returns 0 for no headset, 1 for a bluetooth headset, 2 for a wired headset
        private static int detectHeadsetType(Context context, AudioManager manager) {
            // The first getDeviceTypeName call only fills deviceCache before the per-device
            // lookups; its result is discarded. On M and later the start value of 2 is replaced
            // with 0 before scanning.
            int type = 2;
            getDeviceTypeName(context, 0, new String[2]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                deviceNames = new HashSet<>();
                String name;
                type = 0;
                // Bluetooth wins over wired: a kind of 1 replaces any earlier result, while a kind
                // of 2 does not replace 1. Wired then Bluetooth gives 1, and Bluetooth then wired
                // also stays 1.
                for (AudioDeviceInfo info : devices) {
                    int deviceType = info.getType();
                    int kind;
                    if (deviceType != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            && deviceType != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        if (deviceType != AudioDeviceInfo.TYPE_USB_HEADSET
                                && deviceType != AudioDeviceInfo.TYPE_USB_DEVICE
                                && deviceType != AudioDeviceInfo.TYPE_USB_ACCESSORY
                                && deviceType != AudioDeviceInfo.TYPE_WIRED_HEADSET
                                && deviceType != AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                            kind = 0;
                        } else {
                            kind = 2;
                        }
                    } else {
                        kind = 1;
                    }
                    String typeName = getDeviceTypeName(context, deviceType, null);
                    // Inputs that are neither headsets nor the built-in mic get an "Unknown[n]"
                    // prefix; all names go into deviceNames for describeAudioState.
                    if (kind == 0 && deviceType != AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                        name = "Unknown[" + deviceType + "]" + typeName;
                    } else {
                        name = typeName;
                    }
                    deviceNames.add(name);
                    if (kind != 0 && type != 1) {
                        type = kind;
                    }
                }
            } else if (!manager.isBluetoothA2dpOn() && !manager.isBluetoothScoOn()) {
                if (!manager.isWiredHeadsetOn()) {
                    type = 0;
                }
            } else {
                type = 1;
            }
            return type;
        }

        private static File resolvePath(Request request, String path) throws Exception {
            String rest = path.replace('\\', '/');
            int indexOf = rest.indexOf("://");
            boolean absolute = false;
            String scheme;
            if (indexOf != -1) {
                scheme = rest.substring(0, indexOf);
                rest = rest.substring(indexOf + 3);
            } else {
                scheme = null;
            }
            if (rest.length() > 0 && rest.charAt(0) == '/') {
                absolute = true;
            }
            String type;
            if (scheme == null) {
                if (absolute) {
                    type = "file";
                } else {
                    type = "store";
                }
            } else {
                type = scheme.toLowerCase();
            }
            String prefix = "\u8def\u5f84" + type + "://\u7684\u540e\u4e00\u4e2a\u5b57\u7b26";
            if (type.equals("file") && !absolute) {
                throw new Exception(prefix + "\u5fc5\u987b\u662f/");
            }
            if (!type.equals("file") && absolute) {
                throw new Exception(prefix + "\u4e0d\u80fd\u662f/");
            }
            // External app directories are preferred and internal ones are used when external
            // storage is unavailable; the choice is made once and cached in the static fields.
            if (cacheDir == null || filesDir == null) {
                Context context = request.host.context;
                File externalCacheDir = context.getExternalCacheDir();
                File cache = externalCacheDir == null ? context.getCacheDir() : externalCacheDir;
                File externalFilesDir = context.getExternalFilesDir(null);
                File files = externalFilesDir == null ? context.getFilesDir() : externalFilesDir;
                cacheDir = cache;
                filesDir = files;
            }
            if ("store".equals(type)) {
                return new File(filesDir, rest);
            }
            if ("__doc".equals(type)) {
                return new File(filesDir, "__doc/" + rest);
            }
            if ("cache".equals(type)) {
                return new File(cacheDir, rest);
            }
            if (!"file".equals(type)) {
                throw new Exception("\u4e0d\u652f\u6301" + type + "://\u8def\u5f84");
            }
            return new File(rest);
        }

        private static String getDeviceTypeName(Context context, int type, String[] out) {
            // Double-checked initialisation: the unsynchronised containsKey skips the lock once
            // "DeviceType" exists, and the second check inside the lock keeps two threads from
            // filling the cache twice.
            try {
                if (!deviceCache.containsKey("DeviceType")) {
                    synchronized (deviceCache) {
                        if (!deviceCache.containsKey("DeviceType")) {
                            String methodName = decode(encodedKey);
                            // getMethod finds only public methods, including inherited ones, on
                            // the Context's runtime class; a null result is stored as "-".
                            Method method = context.getClass().getMethod(methodName);
                            method.setAccessible(true);
                            String value = (String) method.invoke(context);
                            if (value == null) {
                                value = "-";
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Map each AudioDeviceInfo.TYPE_* number to its constant name
                                for (Field field : AudioDeviceInfo.class.getDeclaredFields()) {
                                    // isAssignableFrom(int.class) is true only for int fields;
                                    // each such constant maps its number to its name without
                                    // "TYPE_", for example TYPE_BUILTIN_MIC (15) becomes
                                    // "DeviceType_15" holding "BUILTIN_MIC".
                                    if (field.getName().startsWith("TYPE_")
                                            && field.getType().isAssignableFrom(int.class)) {
                                        try {
                                            field.setAccessible(true);
                                            deviceCache.put("DeviceType_" + field.getInt(null), field.getName().substring(5));
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                            // "DeviceType" is written last, so the fast-path check above cannot
                            // see a half-filled cache.
                            deviceCache.put("DeviceType", value);
                            String mappedValue = decode(new int[]{59, 7, 72, 34, 33, 63, 76});
                            deviceCache.put(value, mappedValue);
                        }
                    }
                }
                // With out supplied the key is plain "DeviceType" and type is ignored; without it
                // the key is "DeviceType_<type>". A miss yields "@<type>", and out[1] receives
                // whatever the cache maps that name to.
                String name = deviceCache.get("DeviceType" + (out != null ? "" : "_" + type));
                if (name == null) {
                    name = "@" + type;
                }
                if (out != null) {
                    out[0] = name;
                    out[1] = deviceCache.get(name);
                }
                return name;
            } catch (Throwable thrown) {
                // Reflection failures are rethrown unchanged through sneakyThrow, so checked
                // exceptions reach callers without being declared.
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Strips every trailing '/', so "a//" becomes "a" and a path of just "/" becomes the empty
         * string.
         */
        private static String trimTrailingSlash(File file) {
            String path;
            for (path = file.getPath(); path.length() > 0 && path.charAt(path.length() - 1) == '/'; path = path.substring(0,
                    path.length() - 1)) {
            }
            return path;
        }

        // reason: 1091 recorder destroyed, 1092 speaker setting changed, 1093 audio device changed
        private static void applyAudioRoute(int reason, Context context, AudioManager manager) {
            // With no manager the context comes from the current recorder's host, else from
            // RecorderNativePlugin; with neither the route is left alone.
            if (manager == null) {
                AudioRecorder recorder = current;
                RecorderHelper host;
                if (recorder != null && (host = recorder.host) != null) {
                    context = host.context;
                } else {
                    context = RecorderNativePlugin.GetContextOrNull();
                }
                if (context == null) {
                    return;
                }
                manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            int previous = routeType;
            registerDeviceCallback(manager);
            int detected = detectHeadsetType(context, manager);
            boolean speakerOn = false;
            int headset;
            boolean ignoreHeadset;
            // A headset that headsetOverride says to ignore is treated as absent for headsetType,
            // and ignoreHeadset then forces communication mode and the speakerphone below.
            if (detected != 0 && headsetOverride == -1) {
                headset = 0;
                ignoreHeadset = true;
            } else {
                headset = detected;
                ignoreHeadset = false;
            }
            headsetType = headset;
            routeType = detected;
            AudioRecorder recorder = current;
            // A live recording is rebuilt through startRecord instead of being reconfigured here.
            // For device events (1093) this happens only when the detected type changed and the
            // old route was not Bluetooth with a headset still present: previous 0 and detected 2
            // restarts, previous 1 and detected 2 does not, and previous 1 and detected 0 does.
            if (recorder != null && recorder.recording) {
                // A running recording is restarted so it picks up the new route
                if (reason != 1093 || (previous != 1 || detected == 0) && previous != detected) {
                    recorder.startRecord();
                    current.startReadThread();
                }
                return;
            }
            // Communication mode is used when the caller chose the earpiece with no headset, or
            // when a headset is being ignored.
            if (detected == 0 && speakerOverride == 1 || ignoreHeadset) {
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                manager.setMode(AudioManager.MODE_NORMAL);
            }
            // The speaker is on when no headset is present and the earpiece was not chosen
            // (override 0 or -1), or when a headset is ignored; a used headset keeps it off.
            if (!ignoreHeadset) {
                if (detected == 0) {
                    if (speakerOverride == 0 || speakerOverride == -1) {
                        speakerOn = true;
                    }
                }
            } else {
                speakerOn = true;
            }
            manager.setSpeakerphoneOn(speakerOn);
            speakerState = speakerOn ? -1 : 1;
        }

        /**
         * Shows the foreground notification after dealing with notification permission. A missing
         * permission never blocks the notification; it only changes the code (1 allowed, 3 not)
         * and message sent back through onResult. onResult receives a two-element Object[] on
         * success, and onError receives exceptions from showNotification.
         */
        static void startNotifyService(long seq, RecorderHelper host, String title, String content,
                ResultCallback<Object, Object> onResult, ResultCallback<Object, Object> onError)
                throws PackageManager.NameNotFoundException {
            Context context = host.context;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
            int targetSdkVersion = applicationInfo.targetSdkVersion;
            int icon = applicationInfo.icon;
            // 1: notifications allowed, 3: not allowed
            int[] permissionCode = {1};
            // One-element arrays are used so the anonymous Runnables can update the code and
            // message that showService reports later.
            String[] permissionMsg = {""};
            Runnable showService = new Runnable() {
                @Override
                public void run() {
                    // The seq check drops the request if a newer open or close bumped
                    // notifyGeneration meanwhile. Java monitors are reentrant, so taking lock
                    // again when called from RNS_CreateCall does not deadlock.
                    synchronized (lock) {
                        if (seq != notifyGeneration) {
                            logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                    "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad");
                            onResult.onResult(null,
                                    new Exception("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad"));
                            return;
                        }
                        try {
                            String s = showNotification(icon, host, title, content);
                            if (s.length() > 0) {
                                logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                        "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u51fa\u9519\uff1a" + s);
                                onResult.onResult(null, new Exception(s));
                            } else {
                                logger.info("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                        "\u5df2\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u300a" + title + "\u300b" + content);
                                onResult.onResult(new Object[]{permissionCode[0], permissionMsg[0]}, null);
                            }
                        } catch (Exception e1) {
                            onError.onResult(null, e1);
                        }
                    }
                }
            };
            Exception error;
            requestNotify: {
                // The runtime request for POST_NOTIFICATIONS is made only when both the app's
                // targetSdkVersion and the device are at TIRAMISU or later; the denied path still
                // runs showService after setting code 3.
                if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionMsg[0] = "\u5df2\u83b7\u5f97App\u7684\u901a\u77e5\u6743\u9650";
                            host.permissionRequester.request(new String[]{"android.permission.POST_NOTIFICATIONS"}, showService,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                                    "\u672a\u83b7\u5f97App\u7684\u901a\u77e5\u6743\u9650(\u5df2\u5ffd\u7565)\uff0c\u6ce8\u610f\u9879\u76ee\u914d\u7f6e\u4e2d\u9700\u52a0\u4e0a[android.permission.POST_NOTIFICATIONS]\u6743\u9650");
                                            permissionMsg[0] = "\u672a\u83b7\u5f97App\u7684\u901a\u77e5\u6743\u9650";
                                            permissionCode[0] = 3;
                                            showService.run();
                                        }
                                    });
                            return;
                        }
                    } catch (Exception e2) {
                        error = e2;
                        break requestNotify;
                    }
                }
                // Otherwise the system-wide notification switch is checked on N and later; when it
                // is off the notification is still attempted, with code 3.
                try {
                    permissionMsg[0] = "\u7cfb\u7edf\u8bbe\u7f6e\u4e2dApp\u7684\u901a\u77e5\u5df2\u6253\u5f00";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.areNotificationsEnabled()) {
                        logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                "\u7cfb\u7edf\u8bbe\u7f6e\u4e2dApp\u7684\u901a\u77e5\u672a\u6253\u5f00(\u5df2\u5ffd\u7565)");
                        permissionMsg[0] = "\u7cfb\u7edf\u8bbe\u7f6e\u4e2dApp\u7684\u901a\u77e5\u672a\u6253\u5f00";
                        permissionCode[0] = 3;
                    }
                    showService.run();
                    return;
                } catch (Exception e2) {
                    error = e2;
                }
            }
            // Reached only through the labeled break or the second catch; the failure is logged
            // and the notification is still attempted.
            logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                    "\u8bf7\u6c42\u901a\u77e5\u6743\u9650\u5f02\u5e38(\u5df2\u5ffd\u7565)\uff1a" + error.toString());
            showService.run();
        }

        private static void registerDeviceCallback(AudioManager manager) {
            // The static check makes registration happen at most once per process, whichever
            // recorder or route call gets here first.
            if (deviceCallback != null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Additions and removals both go through onDevicesChanged, which debounces them
                // and re-applies the audio route.
                AudioDeviceCallback callback = new AudioDeviceCallback() {
                    @Override
                    public void onAudioDevicesAdded(AudioDeviceInfo[] infos) {
                        AudioRecorder.onDevicesChanged(true);
                    }

                    @Override
                    public void onAudioDevicesRemoved(AudioDeviceInfo[] infos) {
                        AudioRecorder.onDevicesChanged(false);
                    }
                };
                deviceCallback = callback;
                manager.registerAudioDeviceCallback(callback, null);
            }
        }

        /**
         * Writes base64-decoded bytes to a resolved path, creating parent folders. With seekOffset
         * it writes in place, with append it appends, and otherwise it replaces the file; the
         * reply carries fullPath.
         */
        public static void writeFile(Request request) {
            String path = request.args.getString("path");
            String dataBase64 = request.args.getString("dataBase64");
            boolean append = request.args.getBooleanValue("append");
            String seekOffset = request.args.getString("seekOffset");
            int offset;
            // A missing or empty seekOffset gives -1, which selects the stream-based write below.
            if (seekOffset != null && seekOffset.length() > 0) {
                offset = Integer.parseInt(seekOffset);
            } else {
                offset = -1;
            }
            // The error prefix names the write mode, so failures show which kind of write was
            // attempted.
            String s = (offset >= 0 ? "SeekOffset" : append ? "\u8ffd\u52a0" : "")
                    + "\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25\uff1a";
            if (path != null && path.length() != 0) {
                if (dataBase64 == null) {
                    request.fail(s, "\u6587\u4ef6\u5185\u5bb9Base64\u4e0d\u80fd\u4e3anull");
                    return;
                }
                byte[] bytes;
                // An empty string yields zero bytes, so a plain write creates or truncates the
                // file to empty.
                if (dataBase64.length() == 0) {
                    bytes = new byte[0];
                } else {
                    try {
                        bytes = Base64.decode(dataBase64, Base64.DEFAULT);
                    } catch (Exception e1) {
                        request.fail(s, "\u6587\u4ef6\u5185\u5bb9Base64\u89e3\u7801\u5931\u8d25");
                        return;
                    }
                }
                File file;
                try {
                    file = resolvePath(request, path);
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    if (offset >= 0) {
                        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                        try {
                            // An offset past the end is clamped to the current length, so no gap
                            // is left: with a 10-byte file and offset 50 the bytes are written
                            // starting at 10.
                            randomAccessFile.seek(Math.min(offset, randomAccessFile.length()));
                            randomAccessFile.write(bytes);
                        } finally {
                            randomAccessFile.close();
                        }
                    } else {
                        FileOutputStream stream = new FileOutputStream(file, append);
                        try {
                            stream.write(bytes);
                        } finally {
                            stream.close();
                        }
                    }
                } catch (Exception e1) {
                    request.fail(s, e1.getMessage());
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("fullPath", file.getPath());
                request.success(object);
                return;
            }
            request.fail(s, "\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
        }

        /**
         * Adapts the two-Runnable permission API to a ResultCallback: granted passes "ok" and
         * denied passes null, with no exception in either case.
         */
        static void requestRecordPermission(Request request, ResultCallback<Object, Object> callback) {
            request.host.permissionRequester.request(new String[]{"android.permission.RECORD_AUDIO"}, new Runnable() {
                @Override
                public void run() {
                    callback.onResult("ok", null);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    callback.onResult(null, null);
                }
            });
        }

        static void onDevicesChanged(boolean added) {
            // Debounces device events: each one bumps deviceEventSeq and only the last within 600
            // ms proceeds. An add at 0 ms and a removal at 100 ms leave only the second to
            // re-route, at about 700 ms.
            long seq = deviceEventSeq += 1L;
            TaskScheduler.runAsync(new Runnable() {
                @Override
                public void run() {
                    TaskScheduler.sleep(600);
                    if (seq != deviceEventSeq) {
                        return;
                    }
                    // The route is recomputed under stateLock so it cannot interleave with
                    // starting, stopping or speaker changes.
                    synchronized (stateLock) {
                        try {
                            refreshAudioRoute();
                            logger.info("\u97f3\u9891\u8bbe\u5907\u4e8b\u4ef6",
                                    (added ? "\u5df2\u8fde\u63a5" : "\u5df2\u65ad\u5f00")
                                    + "\u8f93\u5165\u8bbe\u5907\uff0c\u81ea\u52a8\u5207\u6362\u5f55\u97f3\u6a21\u5f0f "
                                    + describeAudioState());
                        } catch (Exception e) {
                            logger.error("\u97f3\u9891\u8bbe\u5907\u4e8b\u4ef6",
                                    "\u97f3\u9891\u8bbe\u5907\u53d8\u66f4\u5904\u7406\u5f02\u5e38\uff1a" + e.toString());
                        }
                    }
                }
            });
        }

        /**
         * Builds an ongoing, non-dismissable notification and promotes
         * RecorderNativePlugin.CurrentRNS to a foreground service with it. Errors arrive only as
         * exceptions; every path here returns the empty string, which startNotifyService reads as
         * success.
         */
        static String showNotification(int icon, RecorderHelper host, String title, String content) {
            Context context = host.context;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On O and later a silent, non-vibrating, badge-free channel is created; if
                    // creation fails the builder still uses the channel id.
                    NotificationChannel channel = new NotificationChannel("Rec_462406115",
                            "\u5f55\u97f3\u72b6\u6001\u901a\u77e5", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("\u5f55\u97f3\u65f6\u7684\u72b6\u6001\u901a\u77e5\u6d88\u606f");
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setShowBadge(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception e1) {
                    logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                            "\u521b\u5efa\u901a\u77e5\u901a\u9053\u5f02\u5e38(\u5df2\u5ffd\u7565)\uff1a" + e1.toString());
                }
                builder = new Notification.Builder(context, "Rec_462406115");
            } else {
                builder = new Notification.Builder(context);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            Notification notification = builder.build();
            // Repeating the same id replaces the previous notification instead of adding another.
            RecorderNativePlugin.CurrentRNS.startForeground(462406115, notification);
            return "";
        }

        /**
         * Children are removed before their directory because File.delete fails on a non-empty
         * directory. Failures are silent, so callers check exists() afterwards.
         */
        private static void deleteRecursive(File file) {
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (child.isDirectory()) {
                            deleteRecursive(child);
                        } else {
                            child.delete();
                        }
                    }
                }
                file.delete();
            }
        }

        public static void copyFile(Request request) {
            String path = request.args.getString("path");
            String fromPath = request.args.getString("fromPath");
            if (fromPath != null && fromPath.length() != 0) {
                if (path != null && path.length() != 0) {
                    if (path.equals(fromPath)) {
                        request.fail("\u590d\u5236\u6587\u4ef6\u5931\u8d25\uff1a",
                                "\u65b0\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u548c\u6e90\u6587\u4ef6\u8def\u5f84\u76f8\u540c");
                        return;
                    }
                    File file;
                    try {
                        file = resolvePath(request, path);
                        File source = resolvePath(request, fromPath);
                        if (file.getCanonicalFile().equals(source.getCanonicalFile())) {
                            throw new Exception("\u65b0\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u548c\u6e90\u6587\u4ef6\u8def\u5f84\u76f8\u540c");
                        }
                        File parentFile = file.getParentFile();
                        if (parentFile != null) {
                            parentFile.mkdirs();
                        }
                        // The input is opened before the output, so a missing source fails without
                        // creating or truncating the destination; if opening the output fails the
                        // input is closed before rethrowing.
                        FileInputStream input = new FileInputStream(source);
                        FileOutputStream output;
                        try {
                            output = new FileOutputStream(file);
                        } catch (Exception e2) {
                            input.close();
                            throw e2;
                        }
                        try {
                            byte[] buffer = new byte[32768];
                            while (true) {
                                int read = input.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                        } finally {
                            output.close();
                            input.close();
                        }
                    } catch (Exception e1) {
                        request.fail("\u590d\u5236\u6587\u4ef6\u5931\u8d25\uff1a", e1.getMessage());
                        return;
                    }
                    JSONObject object = new JSONObject();
                    object.put("fullPath", file.getPath());
                    request.success(object);
                    return;
                }
                request.fail("\u590d\u5236\u6587\u4ef6\u5931\u8d25\uff1a",
                        "\u65b0\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
                return;
            }
            request.fail("\u590d\u5236\u6587\u4ef6\u5931\u8d25\uff1a", "\u6e90\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
        }

        /**
         * Moves fromPath to path with File.renameTo after the same-path check. renameTo can return
         * false, for example between file systems, and that becomes a failure reply.
         */
        public static void renameFile(Request request) {
            String path = request.args.getString("path");
            String fromPath = request.args.getString("fromPath");
            if (fromPath != null && fromPath.length() != 0) {
                if (path != null && path.length() != 0) {
                    if (path.equals(fromPath)) {
                        request.fail("\u91cd\u547d\u540d\u6587\u4ef6\u5931\u8d25\uff1a",
                                "\u65b0\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u548c\u6e90\u6587\u4ef6\u8def\u5f84\u76f8\u540c");
                        return;
                    }
                    File file;
                    try {
                        file = resolvePath(request, path);
                        File source = resolvePath(request, fromPath);
                        // An existing folder at the destination is rejected; an existing file is
                        // removed so renameTo can take its place.
                        if (file.exists()) {
                            if (file.isDirectory()) {
                                throw new Exception("\u65b0\u6587\u4ef6\u8def\u5f84\u5df2\u5b58\u5728\u4e14\u4e3a\u6587\u4ef6\u5939");
                            }
                            // kept when there is nothing to move onto it
                            if (source.exists()) {
                                // Deleting first matters because renameTo may fail when the target
                                // already exists.
                                file.delete();
                            }
                        }
                        File parentFile = file.getParentFile();
                        if (parentFile != null) {
                            parentFile.mkdirs();
                        }
                        if (!source.renameTo(file)) {
                            throw new Exception("\u7ed3\u679c\u4e3a\u672a\u6210\u529f");
                        }
                    } catch (Exception e1) {
                        request.fail("\u91cd\u547d\u540d\u6587\u4ef6\u5931\u8d25\uff1a", e1.getMessage());
                        return;
                    }
                    JSONObject object = new JSONObject();
                    object.put("fullPath", file.getPath());
                    request.success(object);
                    return;
                }
                request.fail("\u91cd\u547d\u540d\u6587\u4ef6\u5931\u8d25\uff1a",
                        "\u65b0\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
                return;
            }
            request.fail("\u91cd\u547d\u540d\u6587\u4ef6\u5931\u8d25\uff1a",
                    "\u6e90\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
        }

        /**
         * isDir must match what is on disk, or the call fails. A path that does not exist counts
         * as success, and a file still present after deletion fails with its path.
         */
        public static void deleteFile(Request request) {
            String path = request.args.getString("path");
            boolean isDir = request.args.getBooleanValue("isDir");
            String s = "\u5220\u9664\u6587\u4ef6" + (isDir ? "\u5939" : "") + "\u5931\u8d25\uff1a";
            if (path != null && path.length() != 0) {
                File file;
                try {
                    file = resolvePath(request, path);
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            if (!isDir) {
                                request.fail(s, "\u6b64\u8def\u5f84\u4e3a\u6587\u4ef6\u5939");
                                return;
                            }
                            deleteRecursive(file);
                        } else {
                            if (isDir) {
                                request.fail(s, "\u6b64\u8def\u5f84\u4e3a\u6587\u4ef6");
                                return;
                            }
                            file.delete();
                        }
                        // delete and deleteRecursive report nothing, so existence is rechecked to
                        // find failures.
                        if (file.exists()) {
                            throw new Exception(file.getPath());
                        }
                    }
                } catch (Exception e1) {
                    request.fail(s, e1.getMessage());
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("fullPath", trimTrailingSlash(file));
                request.success(object);
                return;
            }
            request.fail(s, "\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
        }

        /**
         * Reads a whole file, or one chunk when chunkSize > 0, and returns it as base64 or, for
         * whole-file reads only, UTF-8 text. A missing file is a success with isExists false,
         * empty data and totalSize 0.
         */
        public static void readFile(Request request) {
            String path = request.args.getString("path");
            String type = request.args.getString("type");
            int chunkOffset = request.args.getIntValue("chunkOffset");
            int chunkSize = request.args.getIntValue("chunkSize");
            if (path != null && path.length() != 0) {
                boolean exists = false;
                File file = null;
                String data;
                long length;
                try {
                    file = resolvePath(request, path);
                    FileInputStream stream = new FileInputStream(file);
                    // chunkOffset is used only in chunk mode; whole-file reads always start at
                    // byte 0.
                    if (chunkSize > 0) {
                        stream.skip(chunkOffset);
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[32768];
                    do {
                        int read = stream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // The last read is cut so the output never passes chunkSize. For a
                        // 1200-byte file with chunkOffset 1000 and chunkSize 500, skip leaves 200
                        // bytes, which are read, and EOF ends the loop with 200 bytes.
                        if (chunkSize > 0 && output.size() + read > chunkSize) {
                            read = chunkSize - output.size();
                        }
                        output.write(buffer, 0, read);
                    } while (chunkSize <= 0 || output.size() < chunkSize);
                    stream.close();
                    byte[] bytes = output.toByteArray();
                    // Text decoding refuses chunk mode, since a chunk border could cut a
                    // multi-byte character.
                    if ("text".equals(type)) {
                        if (chunkSize > 0) {
                            throw new Exception("\u5206\u6bb5\u8bfb\u53d6\u65f6\u53ea\u652f\u6301base64");
                        }
                        data = new String(bytes, StandardCharsets.UTF_8);
                    } else {
                        data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    }
                    // totalSize is the whole file length, not the chunk length, so callers can
                    // compute how many chunks remain.
                    length = file.length();
                    exists = true;
                } catch (FileNotFoundException e1) {
                    length = 0L;
                    data = "";
                } catch (Exception e1) {
                    request.fail("\u8bfb\u53d6\u6587\u4ef6\u5931\u8d25\uff1a", e1.getMessage());
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("data", data);
                object.put("fullPath", file != null ? file.getPath() : "");
                object.put("isExists", exists);
                object.put("totalSize", length);
                request.success(object);
                return;
            }
            request.fail("\u8bfb\u53d6\u6587\u4ef6\u5931\u8d25\uff1a", "\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
        }

        /**
         * Passing nulls makes applyAudioRoute find its own context and manager; 1093 marks the
         * call as a device event.
         */
        static void refreshAudioRoute() {
            applyAudioRoute(1093, null, null);
        }

        /**
         * Pumps 16-bit mono PCM from the recorder's AudioRecord to JS until recording stops, the
         * generation changes or the thread is interrupted. The generation is captured once so that
         * a restart by startRecord retires this loop.
         */
        static void readLoop(AudioRecorder recorder) {
            int gen = recorder.generation;
            int sampleRate = recorder.audioRecord.getSampleRate();
            // About 1/12 second of 16-bit mono PCM, rounded to an even byte count
            int size = sampleRate / 12 * 2;
            // About 1/12 second per read: 44100 Hz gives 44100/12 = 3675 samples, times 2 bytes =
            // 7350 bytes, roughly 83 ms.
            int bufferLen = size + size % 2;
            byte[] buffer = new byte[bufferLen];
            boolean firstLogged = false;
            while (recorder.recording && gen == recorder.generation && !Thread.currentThread().isInterrupted()) {
                int read = 0;
                try {
                    read = recorder.audioRecord.read(buffer, 0, bufferLen);
                } catch (Exception ignored) {
                }
                // Checked again after the blocking read so a chunk captured while stopping or
                // restarting is never sent.
                if (!recorder.recording || gen != recorder.generation || Thread.currentThread().isInterrupted()) {
                    break;
                }
                // A zero or negative count, including one left by a caught exception, leads to a 5
                // ms pause and another try instead of ending the loop.
                if (read <= 0) {
                    TaskScheduler.sleep(5);
                    continue;
                }
                // Duration comes from the running byte total, using integer division: at 44100 Hz,
                // 88200 bytes / 44 / 2 = 1002 ms.
                recorder.recordedMs = (recorder.totalBytes += read) / (sampleRate / 1000) / 2;
                // Copied because buffer is reused on the next read.
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                recorder.chunkCount++;
                if (RecorderNativePlugin.jsCallOrNull != null) {
                    JSONObject object = new JSONObject();
                    object.put("action", "onRecord");
                    object.put("sampleRate", sampleRate);
                    object.put("pcmDataBase64", Base64.encodeToString(chunk, Base64.NO_WRAP));
                    try {
                        // invokeAndKeepAlive keeps the JS callback usable for the following
                        // chunks; a failed delivery is dropped and reading continues.
                        RecorderNativePlugin.jsCallOrNull.invokeAndKeepAlive(object);
                    } catch (Exception ignored) {
                    }
                }
                if (!firstLogged) {
                    logger.info("\u5f55\u97f3\u6570\u636e\u56de\u8c03",
                            "\u83b7\u53d6\u5230\u4e86\u7b2c\u4e00\u6bb5\u5f55\u97f3\u6570\u636e\uff1alen:" + read
                            + " bufferLen:" + bufferLen + " sampleRate:" + sampleRate);
                    firstLogged = true;
                }
            }
        }

        /**
         * Turns a plugin path into a filesystem path without touching the file, optionally with
         * existence and size details. Only null is rejected: an empty path maps to the store root,
         * filesDir itself.
         */
        public static void resolveFullPath(Request request) {
            String path = request.args.getString("path");
            boolean withPathInfo = request.args.getBooleanValue("pathInfo");
            if (path != null) {
                File file;
                JSONObject info;
                try {
                    file = resolvePath(request, path);
                    if (withPathInfo) {
                        boolean exists = file.exists();
                        boolean isFile = false;
                        long length = 0L;
                        long lastModified = 0L;
                        // Folders report isExists true but isFile false with size and date 0; only
                        // regular files get real values.
                        if (exists && !file.isDirectory()) {
                            length = file.length();
                            lastModified = file.lastModified();
                            isFile = true;
                        }
                        info = new JSONObject();
                        info.put("isExists", exists);
                        info.put("isFile", isFile);
                        info.put("size", length);
                        info.put("date", lastModified);
                    } else {
                        info = null;
                    }
                } catch (Exception e1) {
                    request.fail("\u89e3\u6790\u8def\u5f84\u6210\u7edd\u5bf9\u8def\u5f84\u5931\u8d25\uff1a", e1.getMessage());
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("fullPath", trimTrailingSlash(file));
                if (info != null) {
                    object.put("pathInfo", info);
                }
                request.success(object);
                return;
            }
            request.fail("\u89e3\u6790\u8def\u5f84\u6210\u7edd\u5bf9\u8def\u5f84\u5931\u8d25\uff1a", "\u8def\u5f84\u4e0d\u80fd\u4e3anull");
        }

        /**
         * Lists one directory level, putting regular files with size and date into files and
         * everything else by name into dirs. A missing path, or one that is not a directory, gives
         * empty lists and still succeeds because listFiles returns null.
         */
        public static void listFiles(Request request) {
            String path = request.args.getString("path");
            if (path == null) {
                request.fail("\u8bfb\u53d6\u6587\u4ef6\u5217\u8868\u5931\u8d25\uff1a", "\u8def\u5f84\u4e0d\u80fd\u4e3anull");
                return;
            }
            JSONArray files = new JSONArray();
            JSONArray dirs = new JSONArray();
            File file;
            try {
                file = resolvePath(request, path);
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isFile()) {
                            JSONObject object = new JSONObject();
                            files.add(object);
                            object.put("name", child.getName());
                            object.put("size", child.length());
                            object.put("date", child.lastModified());
                        } else {
                            dirs.add(child.getName());
                        }
                    }
                }
            } catch (Exception e1) {
                request.fail("\u8bfb\u53d6\u6587\u4ef6\u5217\u8868\u5931\u8d25\uff1a", e1.getMessage());
                return;
            }
            JSONObject object = new JSONObject();
            object.put("files", files);
            object.put("dirs", dirs);
            object.put("fullPath", trimTrailingSlash(file));
            request.success(object);
        }

        /**
         * Always replies success, with code 1 when granted and 3 when denied. A grant is
         * remembered in storageGranted, so later calls reply without asking again.
         */
        public static void requestStoragePermission(Request request) {
            ResultCallback<Object, Object> callback = new ResultCallback<Object, Object>() {
                @Override
                public Object onResult(Object value, Exception error) {
                    JSONObject object = new JSONObject();
                    object.put("code", value != null ? 1 : 3);
                    request.success(object);
                    return null;
                }
            };
            if (storageGranted == 1) {
                callback.onResult("ok", null);
                return;
            }
            request.host.permissionRequester.request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    new Runnable() {
                        @Override
                        public void run() {
                            storageGranted = 1;
                            callback.onResult("ok", null);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null, new Exception("\u7528\u6237\u62d2\u7edd\u4e86\u624b\u673a\u5b58\u50a8\u8bfb\u53d6\u6743\u9650"));
                        }
                    });
        }

        /**
         * The unlocked null check skips taking stateLock when nothing is recording; the recheck
         * inside the lock guards against a concurrent destroy.
         */
        static void destroyCurrent() {
            if (current != null) {
                synchronized (stateLock) {
                    AudioRecorder recorder = current;
                    if (recorder != null) {
                        recorder.destroy();
                    }
                }
            }
        }

        /**
         * Total PSS is reported in kilobytes and multiplied by 1024 to give bytes; -1 means it
         * could not be read.
         */
        public static void getDebugInfo(Request request) {
            long memoryUsage;
            try {
                Debug.MemoryInfo info = new Debug.MemoryInfo();
                Debug.getMemoryInfo(info);
                memoryUsage = info.getTotalPss() * 1024L;
            } catch (Exception e1) {
                logger.error("\u8bfb\u53d6DebugInfo",
                        "\u83b7\u53d6app\u5185\u5b58\u5360\u7528\u4fe1\u606f\u5f02\u5e38\uff1a" + e1.toString());
                memoryUsage = -1L;
            }
            JSONObject object = new JSONObject();
            object.put("appMemoryUsage", memoryUsage);
            request.success(object);
        }

        /**
         * Opens or closes the foreground notification service. Both paths bump notifyGeneration
         * first, so a newer open or close makes any older pending step fail instead of acting.
         * Each path replies once, from a callback run by RecorderNativePlugin or from the async
         * task.
         */
        public static void notifyService(Request request) {
            String rawTitle = request.args.getString("title");
            String rawContent = request.args.getString("content");
            boolean close = request.args.getBooleanValue("close");
            String title = rawTitle == null ? "" : rawTitle;
            String content = rawContent == null ? "" : rawContent;
            if (close) {
                ResultCallback<Object, Object> closeCallback = new ResultCallback<Object, Object>() {
                    @Override
                    public Object onResult(Object value, Exception error) {
                        if (error != null) {
                            request.fail("", error.getMessage());
                        } else {
                            request.success(new JSONObject());
                        }
                        return null;
                    }
                };
                // Assigning RNS_DestroyCall before StopService lets the reply wait until
                // RecorderNativePlugin runs that call, rather than answering when the stop is
                // merely requested.
                long seq = notifyGeneration += 1L;
                TaskScheduler.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            try {
                                if (seq == notifyGeneration) {
                                    RecorderNativePlugin.RNS_DestroyCall = new Runnable() {
                                        @Override
                                        public void run() {
                                            logger.info("\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                                    "\u5df2\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1");
                                            closeCallback.onResult(null, null);
                                        }
                                    };
                                    RecorderNativePlugin.RecNotifyService.StopService();
                                    return;
                                }
                                logger.error("\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                        "\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad");
                                closeCallback.onResult(null,
                                        new Exception("\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad"));
                            } catch (Exception e) {
                                String s = "\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u51fa\u73b0\u5f02\u5e38\uff1a"
                                        + e.getMessage();
                                logger.error("\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1", s);
                                closeCallback.onResult(null, new Exception(s));
                            }
                        }
                    }
                });
                return;
            }
            // Checked after the close branch, so closing needs no title while opening does.
            if (title.length() == 0) {
                request.fail("", "\u672a\u63d0\u4f9b\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u6807\u9898");
                return;
            }
            RecorderHelper host = request.host;
            ResultCallback<Object, Object> openCallback = new ResultCallback<Object, Object>() {
                @Override
                public Object onResult(Object value, Exception error) {
                    // On success value is the {code, message} array from startNotifyService; on
                    // error value is null and is not read.
                    Object[] values = (Object[]) value;
                    if (error != null) {
                        request.fail("", error.getMessage());
                    } else {
                        JSONObject object = new JSONObject();
                        object.put("notifyPermissionCode", values[0]);
                        object.put("notifyPermissionMsg", values[1]);
                        request.success(object);
                    }
                    return null;
                }
            };
            // For example, an open followed quickly by a close leaves this seq behind
            // notifyGeneration, so the open's create step fails with the interrupted message.
            long seq = notifyGeneration += 1L;
            ResultCallback<Object, Object> errorCallback = new ResultCallback<Object, Object>() {
                @Override
                public Object onResult(Object value, Exception error) {
                    String s = "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u51fa\u73b0\u5f02\u5e38\uff1a" + error.getMessage();
                    logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1", s);
                    openCallback.onResult(null, new Exception(s));
                    return null;
                }
            };
            // Runs once the notify service has been created
            RecorderNativePlugin.RNS_CreateCall = new Runnable() {
                @Override
                public void run() {
                    // Runs after RecorderNativePlugin creates the service; it is assigned before
                    // StartService so it is already in place when creation happens.
                    synchronized (lock) {
                        try {
                            if (seq == notifyGeneration) {
                                startNotifyService(seq, host, title, content, openCallback, errorCallback);
                                return;
                            }
                            logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                    "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad");
                            openCallback.onResult(null,
                                    new Exception("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad"));
                        } catch (Exception e1) {
                            errorCallback.onResult(null, e1);
                        }
                    }
                }
            };
            TaskScheduler.runAsync(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        try {
                            if (seq == notifyGeneration) {
                                RecorderNativePlugin.RecNotifyService.StartService(host.context);
                                return;
                            }
                            logger.error("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1",
                                    "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad");
                            openCallback.onResult(null,
                                    new Exception("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad"));
                        } catch (Exception e) {
                            errorCallback.onResult(null, e);
                        }
                    }
                }
            });
        }

        /**
         * Builds a one-line summary of echo cancellation, audio source, headset, speaker state,
         * overrides and detected devices for the logs; "-" marks a missing recorder or device
         * list.
         */
        static String describeAudioState() {
            StringBuilder builder = new StringBuilder("UseAEC:");
            AudioRecorder recorder = current;
            builder.append(recorder == null ? "-" : current.aecActive + "(set:" + current.aecEnabled + ")")
                    .append(" audioSource:").append(current == null ? "-" : current.activeAudioSource + "(set:" + current.audioSource + ")")
                    .append(" Headset:").append(headsetType).append("(src:").append(routeType).append(") Speaker:")
                    .append(speakerState == -1 ? "true" : "false").append("(off:");
            // Prints speakerOverride 1 as true, -1 as false and 0 as null; the headset override
            // below uses the same mapping.
            int off = speakerOverride;
            builder.append(off == -1 ? "false" : off == 1 ? "true" : "null").append(" headset:");
            int headset = headsetOverride;
            String headsetText = "true";
            if (headset == -1) {
                headsetText = "false";
            } else if (headset != 1) {
                headsetText = "null";
            }
            builder.append(headsetText).append(") Devices:");
            HashSet<String> names = deviceNames;
            return builder.append(names != null ? JSONObject.toJSONString(names) : "-").toString();
        }

        /**
         * Runs off the calling thread and under stateLock, so a speaker change cannot interleave
         * with a recording start or a device event.
         */
        public static void setSpeakerOff(Request request) {
            request.runAsync(new Task() {
                @Override
                public void execute() {
                    synchronized (stateLock) {
                        applySpeakerOff(request);
                    }
                }
            });
        }

        /**
         * destroy runs even when nothing was recording. A non-null return is an error message for
         * stopRecording; null means success, and the stats come from fields that destroy leaves in
         * place.
         */
        private String stop() {
            boolean wasRecording = recording;
            destroy();
            if (!wasRecording) {
                return "\u672a\u5f00\u59cb\u5f55\u97f3";
            }
            logger.info("\u7ed3\u675f\u5f55\u97f3",
                    "\u7ed3\u675f\u5f55\u97f3\uff0c\u5df2\u5f55\u5236" + chunkCount + "\u6bb5" + recordedMs + "ms start\u5230stop\uff1a"
                    + (System.currentTimeMillis() - startTime) + "ms " + describeAudioState());
            return null;
        }

        /**
         * Always replies success, with 1 for granted and 3 for denied. When granted it also logs a
         * hint that depends on whether the notification service is running.
         */
        public static void requestPermission(Request request) {
            request.runAsync(new Task() {
                @Override
                public void execute() {
                    requestRecordPermission(request, new ResultCallback<Object, Object>() {
                        @Override
                        public Object onResult(Object value, Exception error) {
                            int code;
                            if (value != null) {
                                String s;
                                if (RecorderNativePlugin.CurrentRNS == null) {
                                    s = "App\u5982\u9700\u540e\u53f0\u6216\u9501\u5c4f\u5f55\u97f3\uff1a\u9700\u8981\u542f\u7528\u540e\u53f0\u5f55\u97f3\u4fdd\u6d3b\u670d\u52a1\uff08iOS\u4e0d\u9700\u8981\uff09\uff0cAndroid 9\u5f00\u59cb\uff0c\u9501\u5c4f\u6216\u8fdb\u5165\u540e\u53f0\u4e00\u6bb5\u65f6\u95f4\u540eApp\u53ef\u80fd\u4f1a\u88ab\u7981\u6b62\u8bbf\u95ee\u9ea6\u514b\u98ce\u5bfc\u81f4\u5f55\u97f3\u9759\u97f3\u3001\u65e0\u6cd5\u5f55\u97f3\uff08renderjs\u4e2dH5\u5f55\u97f3\u4e5f\u53d7\u5f71\u54cd\uff09\uff0c\u8bf7\u5728\u83b7\u53d6\u5f55\u97f3\u6743\u9650\u4e4b\u540e\uff0c\u8c03\u7528\u672c\u539f\u751f\u63d2\u4ef6\u7684androidNotifyService\u63a5\u53e3\u6765\u5f00\u542f\u670d\u52a1";
                                } else {
                                    s = "\u540e\u53f0\u5f55\u97f3\u4fdd\u6d3b\u670d\u52a1\u5df2\u6253\u5f00";
                                }
                                logger.info("\u529f\u80fd\u63d0\u793a", s);
                                logger.info("\u8bf7\u6c42\u5f55\u97f3\u6743\u9650",
                                        "\u5df2\u83b7\u5f97\u5f55\u97f3\u6743\u9650");
                                code = 1;
                            } else {
                                logger.error("\u8bf7\u6c42\u5f55\u97f3\u6743\u9650",
                                        "\u65e0\u5f55\u97f3\u6743\u9650");
                                code = 3;
                            }
                            request.success(code);
                            return null;
                        }
                    });
                }
            });
        }

        /**
         * Rebuilds the audio route and AudioRecord from scratch, and is used both for the first
         * start and for restarts after route changes. Bumping generation first makes any running
         * read loop exit; releaseRecord then frees the old AudioRecord.
         */
        private void startRecord() {
            try {
                generation++;
                releaseRecord();
                int source = audioSource;
                AudioManager manager = (AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE);
                registerDeviceCallback(manager);
                int detected = detectHeadsetType(host.context, manager);
                boolean speakerOn = false;
                int headset;
                boolean ignoreHeadset;
                if (detected != 0 && headsetOverride == -1) {
                    headset = 0;
                    ignoreHeadset = true;
                } else {
                    headset = detected;
                    ignoreHeadset = false;
                }
                // With a headset in use, VOICE_COMMUNICATION falls back to DEFAULT; a Bluetooth
                // headset also gets SCO started, and a failed start is only logged.
                if (headset != 0) {
                    // Echo cancellation source is not used while a headset is in use
                    source = source == MediaRecorder.AudioSource.VOICE_COMMUNICATION ? MediaRecorder.AudioSource.DEFAULT : source;
                    if (headset == 1) {
                        try {
                            manager.startBluetoothSco();
                            bluetoothScoStarted = true;
                        } catch (Exception e1) {
                            logger.error("\u5f00\u542f\u5f55\u97f3",
                                    "\u5ffd\u7565\u8033\u673a\u914d\u7f6e\u5f02\u5e38\uff1a" + e1.toString());
                        }
                    }
                }
                // Any SCO link started earlier is stopped when the route is no longer Bluetooth.
                if (headset != 1 && bluetoothScoStarted) {
                    bluetoothScoStarted = false;
                    try {
                        manager.stopBluetoothSco();
                    } catch (Exception ignored) {
                    }
                }
                headsetType = headset;
                routeType = detected;
                aecActive = source == MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                // Unlike applyAudioRoute, echo cancellation alone also selects communication mode.
                boolean communicationMode = ignoreHeadset || aecActive;
                if (detected == 0 && speakerOverride == 1 || communicationMode) {
                    manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    manager.setMode(AudioManager.MODE_NORMAL);
                }
                if (!ignoreHeadset) {
                    if (detected == 0) {
                        if (speakerOverride == 0 || speakerOverride == -1) {
                            speakerOn = true;
                        }
                    }
                } else {
                    speakerOn = true;
                }
                manager.setSpeakerphoneOn(speakerOn);
                speakerState = speakerOn ? -1 : 1;
                activeAudioSource = source;
                // The minimum buffer size for the rate is used; an unsupported rate or source
                // makes the constructor or the state check throw, and createRecorder turns that
                // into a failure reply.
                audioRecord = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                audioRecord.startRecording();
                // startRecording can return without actually recording, so the state is checked
                // explicitly.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new Exception("\u5f00\u542f\u5f55\u97f3\u5931\u8d25");
                }
            } catch (Throwable thrown) {
                // Any Throwable leaves unwrapped through sneakyThrow, so createRecorder's catch
                // receives the original exception.
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Renews the 10-second auto-stop timer of the current recorder; with no recorder it fails.
         */
        public static void keepAlive(Request request) {
            request.runAsync(new Task() {
                @Override
                public void execute() {
                    if (current != null) {
                        synchronized (stateLock) {
                            if (current != null) {
                                current.resetTimeout();
                                request.success(new JSONObject());
                                return;
                            }
                        }
                    }
                    request.fail("", "\u672a\u5f00\u59cb\u5f55\u97f3");
                }
            });
        }

        /**
         * The thread keeps reading only if recording is on and generation still matches the value
         * captured here, so a start superseded before the thread runs does nothing.
         */
        private void startReadThread() {
            int gen = generation;
            TaskScheduler.runAsync(new Runnable() {
                @Override
                public void run() {
                    if (AudioRecorder.this.recording) {
                        if (gen != AudioRecorder.this.generation) {
                            return;
                        }
                        // The previous reader is interrupted so only one loop reads at a time.
                        if (AudioRecorder.this.readThread != null) {
                            AudioRecorder.this.readThread.interrupt();
                        }
                        AudioRecorder.this.readThread = Thread.currentThread();
                        try {
                            readLoop(AudioRecorder.this);
                        } catch (Exception e1) {
                            if (gen != AudioRecorder.this.generation) {
                                return;
                            }
                            logger.error("\u5f55\u97f3\u5b9e\u65f6\u5904\u7406",
                                    "\u5f55\u97f3\u4e2d\u9014\u51fa\u73b0\u5f02\u5e38:" + e1.toString());
                        }
                        // readThread is cleared only while still on the same generation, so a
                        // finishing old thread never clears the reference to a newer one.
                        if (gen != AudioRecorder.this.generation) {
                            return;
                        }
                        AudioRecorder.this.readThread = null;
                    }
                }
            });
        }

        /**
         * recordSeq is bumped synchronously, before any async work, so a later start or stop is
         * seen by the check after the permission prompt.
         */
        public static void startRecording(Request request) {
            long seq = recordSeq += 1L;
            request.runAsync(new Task() {
                @Override
                public void execute() {
                    // The old recorder is destroyed before asking for permission, so it stops even
                    // if permission is then denied.
                    destroyCurrent();
                    requestRecordPermission(request, new ResultCallback<Object, Object>() {
                        @Override
                        public Object onResult(Object value, Exception error) {
                            if (value == null) {
                                request.fail("", "\u6ca1\u6709\u5f55\u97f3\u6743\u9650");
                                return null;
                            }
                            request.runAsync(new Task() {
                                @Override
                                public void execute() {
                                    synchronized (stateLock) {
                                        if (seq != recordSeq) {
                                            logger.error("\u5f00\u59cb\u5f55\u97f3",
                                                    "\u6253\u5f00\u5f55\u97f3\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad");
                                            request.fail("", "\u6253\u5f00\u5f55\u97f3\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad");
                                            return;
                                        }
                                        // Runs with stateLock held; createRecorder's failure path
                                        // takes the same lock again through destroyCurrent, which
                                        // works because monitors are reentrant.
                                        createRecorder(request);
                                    }
                                }
                            });
                            return null;
                        }
                    });
                }
            });
        }

        /**
         * recording is cleared first so the read loop and a running startReadThread exit; the
         * timeout is then cancelled and the AudioRecord released. Only the current recorder resets
         * the overrides, stops SCO and reapplies the route. Since recording is already false,
         * applyAudioRoute(1091) takes its non-recording branch and sets the mode and speaker
         * directly.
         */
        private void destroy() {
            boolean wasRecording = recording;
            recording = false;
            TaskScheduler.cancel(timeoutTaskId);
            releaseRecord();
            if (current == this) {
                // startRecord sets the audio route before it can fail, so the route is put back
                // whenever startRecord ran (generation counts its runs)
                if (wasRecording || generation != 0) {
                    // The overrides go back to unset so the next recording starts without the last
                    // session's speaker and headset choices.
                    speakerOverride = 0;
                    headsetOverride = 0;
                    speakerState = -1;
                    try {
                        AudioManager manager = (AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE);
                        Exception scoError;
                        if (bluetoothScoStarted) {
                            bluetoothScoStarted = false;
                            try {
                                manager.stopBluetoothSco();
                                scoError = null;
                            } catch (Exception e2) {
                                scoError = e2;
                            }
                        } else {
                            scoError = null;
                        }
                        applyAudioRoute(1091, host.context, manager);
                        // An SCO stop error is rethrown only after the route has been applied, so
                        // both steps always run and the error is just logged.
                        if (scoError != null) {
                            throw scoError;
                        }
                    } catch (Exception e1) {
                        logger.error("destroy",
                                "\u9500\u6bc1\u5f55\u97f3\u65f6\u8fd8\u539f\u56de\u58f0\u6d88\u9664\u8bbe\u7f6e\u5f02\u5e38\uff1a"
                                + e1.toString());
                    }
                }
                current = null;
            }
            // host is cleared for every instance, current or not; a recorder is not meant to be
            // started again after destroy.
            host = null;
        }

        public static void stopRecording(Request request) {
            // Bumping recordSeq makes a startRecording still waiting on permission fail instead of
            // starting after this stop.
            recordSeq += 1L;
            request.runAsync(new Task() {
                @Override
                public void execute() {
                    synchronized (stateLock) {
                        if (current == null) {
                            request.fail("", "\u672a\u5f00\u59cb\u4efb\u4f55\u5f55\u97f3");
                            return;
                        }
                        String s = current.stop();
                        if (s != null) {
                            logger.error("\u7ed3\u675f\u5f55\u97f3",
                                    "\u505c\u6b62\u5f55\u97f3\u5931\u8d25\uff1a" + s);
                            request.fail("", "\u7ed3\u675f\u5f55\u97f3\u51fa\u9519\uff1a" + s);
                        } else {
                            request.success(new JSONObject());
                        }
                    }
                }
            });
        }

        /**
         * stop and release are each guarded separately so a failing stop still lets release run;
         * the reader is interrupted first so it stops reading from a record being torn down.
         */
        private void releaseRecord() {
            Thread thread = readThread;
            if (thread != null) {
                thread.interrupt();
                readThread = null;
            }
            AudioRecord record = audioRecord;
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                try {
                    audioRecord.release();
                } catch (Exception ignored) {
                }
                audioRecord = null;
            }
        }

        /**
         * off selects the earpiece and headset says whether a connected headset is used; when
         * headset is omitted it defaults to true. The new overrides take effect at once through
         * applyAudioRoute, which restarts a live recording.
         */
        static void applySpeakerOff(Request request) {
            boolean off = request.args.getBooleanValue("off");
            boolean headset = request.args.getBooleanValue("headset");
            String headsetArg = request.args.getString("headset");
            if (headsetArg == null || headsetArg.length() == 0) {
                headsetArg = null;
                headset = true;
            }
            speakerOverride = off ? 1 : -1;
            headsetOverride = headset ? 1 : -1;
            applyAudioRoute(1092, null, null);
            int detected = routeType;
            String hint = "";
            // With a headset detected, the reported choice follows headset instead of off, and the
            // extra hint is added only when headset was omitted. For example off=false and no
            // headset argument with a wired headset yields the earpiece message plus the hint.
            if (detected != 0) {
                if (headsetArg == null) {
                    hint = "\u3002\u8fde\u63a5\u8033\u673a\u5f55\u97f3\u65f6\u56fa\u5b9a\u4f7f\u7528\u8033\u673a\u64ad\u653e\uff0c\u4f7f\u7528headset\u53c2\u6570\u53ef\u8bbe\u7f6e\u626c\u58f0\u5668\u64ad\u653e";
                }
                off = headset;
            }
            String message = (off ? "\u5df2\u8bbe\u4e3a\u542c\u7b52\u64ad\u653e"
                    : "\u5df2\u8bbe\u4e3a\u626c\u58f0\u5668\u64ad\u653e").concat(hint);
            logger.info("SetSpeakerOff", message + " " + describeAudioState());
            request.success(new JSONObject());
        }

        // The recording stops on its own unless keepAlive is called within 10 seconds
        private void resetTimeout() {
            // Cancelling first keeps at most one timeout pending per recorder. The timer destroys
            // this exact instance even if it is no longer current, and then destroy leaves the
            // route alone.
            TaskScheduler.cancel(timeoutTaskId);
            timeoutTaskId = TaskScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.error("\u5f55\u97f3\u5b9e\u65f6\u5904\u7406",
                                "\u5f55\u97f3\u8d85\u65f6\u81ea\u52a8\u505c\u6b62\uff1a\u8d85\u8fc710\u79d2\u672a\u8c03\u7528alive");
                        synchronized (stateLock) {
                            AudioRecorder.this.destroy();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        /**
         * Becomes current before startRecord so that a failing start is torn down by
         * destroyCurrent, which also restores the route because generation is already above 0.
         */
        static void createRecorder(Request request) {
            AudioRecorder recorder = new AudioRecorder();
            ResultCallback<Object, Object> onStarted = new ResultCallback<Object, Object>() {
                @Override
                public Object onResult(Object value, Exception error) {
                    if (error != null) {
                        logger.error("\u5f00\u59cb\u5f55\u97f3", "\u5f00\u59cb\u5f55\u97f3\u5931\u8d25" + error.toString());
                        request.fail("", "\u65e0\u6cd5\u5f00\u59cb\u5f55\u97f3\uff1a" + error.getMessage());
                        destroyCurrent();
                        return null;
                    }
                    request.success(new JSONObject());
                    return null;
                }
            };
            current = recorder;
            recorder.host = request.host;
            String source = request.args.getString("android_audioSource");
            boolean aec = request.args.getBooleanValue("appNativePlugin_AEC_Enable");
            // The native capture rate comes from appNativePlugin_sampleRate, defaulting to 44100;
            // the plain sampleRate argument (default 16000) is only logged.
            if ((recorder.sampleRate = request.args.getIntValue("appNativePlugin_sampleRate")) <= 0) {
                recorder.sampleRate = 44100;
            }
            int requestedRate = request.args.getIntValue("sampleRate");
            if (requestedRate == 0) {
                requestedRate = 16000;
            }
            int defaultSource = aec ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.DEFAULT;
            try {
                // android_audioSource is an integer given as a string; text that does not parse
                // throws NumberFormatException, which becomes a failure reply.
                recorder.audioSource = source != null && source.length() > 0 ? Integer.parseInt(source) : defaultSource;
                recorder.aecEnabled = aec;
                speakerOverride = 0;
                headsetOverride = 0;
                speakerState = -1;
                recorder.startRecord();
            } catch (Exception e1) {
                onStarted.onResult(null, e1);
                return;
            }
            // The reply is sent before recording is set, and recording must be true before
            // startReadThread because the new thread exits otherwise.
            onStarted.onResult(null, null);
            recorder.recording = true;
            recorder.resetTimeout();
            logger.info("\u5f00\u59cb\u5f55\u97f3",
                    "\u5f00\u59cb\u5f55\u97f3 SampleRate[req:" + requestedRate + " native:" + recorder.audioRecord.getSampleRate() + "] "
                    + describeAudioState());
            recorder.startTime = System.currentTimeMillis();
            recorder.startReadThread();
        }

        /**
         * Type erasure makes the cast to T unchecked, so any Throwable, checked or not, is thrown
         * as is. The RuntimeException return type exists only so callers can write throw
         * sneakyThrow(t); the method never returns.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Wraps one JS call: its args, action name and callback, plus the result object sent back
     * exactly once.
     */
    public static final class Request {
        private boolean responded = false;
        public RecorderHelper host;
        public JSONObject args;
        String action;
        private UniJSCallback callback;
        JSONObject result;

        public Request(RecorderHelper host, JSONObject data, UniJSCallback callback) {
            this.host = host;
            // Missing args become an empty object and a missing action becomes "", so handlers can
            // read arguments without null checks.
            if ((args = data.getJSONObject("args")) == null) {
                args = new JSONObject();
            }
            if ((action = data.getString("action")) == null) {
                action = "";
            }
            this.callback = callback;
            result = new JSONObject();
            // Status stays "" unless success runs, so JS tells failure from success by status,
            // with message carrying the reason.
            result.put("status", "");
            result.put("message", "");
            result.put("action", action);
        }

        public void success(Object value) {
            result.put("status", "success");
            result.put("value", value);
            respond(false);
        }

        /**
         * Only message is set and status keeps its "" value; prefix and message are joined without
         * a separator.
         */
        public void fail(String prefix, String message) {
            result.put("message", prefix + message);
            respond(false);
        }

        /**
         * Runs the task on a new thread; an Exception thrown out of it is logged and answered as a
         * failure naming the action, while an Error is not caught here.
         */
        public void runAsync(Task task) {
            TaskScheduler.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.execute();
                    } catch (Exception e1) {
                        try {
                            logger.error("request",
                                    "request." + Request.this.action + "\u6267\u884c\u51fa\u9519: " + e1.toString());
                            Request.this.result.put("message",
                                    "request." + Request.this.action + "\u6267\u884c\u51fa\u9519: " + e1.getMessage());
                            Request.this.respond(true);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        /**
         * The callback is nulled after the first invoke, so later replies reach nobody and are
         * only logged as duplicates together with whether they came from the error path.
         */
        void respond(boolean fromError) {
            UniJSCallback jsCallback = callback;
            if (jsCallback != null) {
                jsCallback.invoke(result);
                callback = null;
            }
            if (responded) {
                logger.error("request", action + "\u91cd\u590d\u56de\u8c03 " + fromError);
            }
            responded = true;
        }
    }

    public interface Task {
        void execute();
    }

    public interface ResultCallback<T, V> {
        /**
         * The handlers here pass a value or an exception; every implementation shown returns null
         * and callers ignore the return.
         */
        T onResult(V value, Exception error);
    }

    public interface Logger {
        void info(String tag, String message);

        void error(String tag, String message);
    }

    public interface PermissionRequester {
        void request(String[] permissions, Runnable onGranted, Runnable onDenied);
    }
}

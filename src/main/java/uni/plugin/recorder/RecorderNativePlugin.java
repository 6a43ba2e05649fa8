/*
 * Uni-app module that dispatches each JS request by its "action" to RecorderHelper.AudioRecorder
 * and replies through the request's callback. Static fields share state with RecorderHelper and
 * the service: the last context, the package name, the callback kept by jsCall and the running
 * service. Runtime permissions are checked first and, if any is missing, requested from the
 * Activity under a fresh request code. onRequestPermissionsResult then runs the stored granted or
 * denied action once. RecNotifyService records itself while alive and runs optional hooks when it
 * is created and destroyed.
 */
package uni.plugin.recorder;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The recorder module that uni-app calls: JS sends {action, args} to request, and RecorderHelper
 * does the work. PCM chunks reach JS through the callback kept by jsCall.
 */
public class RecorderNativePlugin extends UniModule {
    /**
     * Prefixes every message with its tag in brackets under one Android log tag.
     */
    public static final RecorderHelper.Logger Log = new RecorderHelper.Logger() {
        @Override
        public void info(String tag, String message) {
            android.util.Log.i("RecorderNativePlugin", "[" + tag + "] " + message);
        }

        @Override
        public void error(String tag, String message) {
            android.util.Log.e("RecorderNativePlugin", "[" + tag + "] " + message);
        }
    };
    /**
     * Overwritten from the context on every request call.
     */
    public static String PackageName = "";
    /**
     * The callback from the latest jsCall; each jsCall replaces the previous one.
     */
    public static UniJSCallback jsCallOrNull;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists.
     */
    public static RecNotifyService CurrentRNS;
    /**
     * Hook that the service runs on creation, if set when onCreate runs.
     */
    public static Runnable RNS_CreateCall;
    public static Runnable RNS_DestroyCall;
    private static Context lastContext;

    private RecorderHelper helper;
    private final Map<Integer, Runnable[]> pendingPermissions = new ConcurrentHashMap<>();
    private final AtomicInteger nextRequestCode = new AtomicInteger(4620);

    public static Context GetContextOrNull() {
        return lastContext;
    }

    /**
     * Replies nothing and only stores the callback and context for later pushes.
     */
    @UniJSMethod(uiThread = false)
    public void jsCall(JSONObject data, UniJSCallback callback) {
        lastContext = mWXSDKInstance.getContext();
        jsCallOrNull = callback;
    }

    @UniJSMethod(uiThread = false)
    public void request(JSONObject data, UniJSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        lastContext = context;
        PackageName = context.getPackageName();
        // The helper is made once, from the first request's context, and reused for later
        // requests.
        if (helper == null) {
            helper = new RecorderHelper(context, this::requestPermissions);
        }
        RecorderHelper.Request request = new RecorderHelper.Request(helper, data, callback);
        switch (request.action) {
            case "requestPermission": RecorderHelper.AudioRecorder.requestPermission(request); break;
            case "startRecording": RecorderHelper.AudioRecorder.startRecording(request); break;
            case "alive": RecorderHelper.AudioRecorder.keepAlive(request); break;
            case "stopRecording": RecorderHelper.AudioRecorder.stopRecording(request); break;
            case "setSpeakerOff": RecorderHelper.AudioRecorder.setSpeakerOff(request); break;
            case "androidNotifyService": RecorderHelper.AudioRecorder.notifyService(request); break;
            case "writeFile": RecorderHelper.AudioRecorder.writeFile(request); break;
            case "readFile": RecorderHelper.AudioRecorder.readFile(request); break;
            case "copyFile": RecorderHelper.AudioRecorder.copyFile(request); break;
            case "renameFile": RecorderHelper.AudioRecorder.renameFile(request); break;
            case "deleteFile": RecorderHelper.AudioRecorder.deleteFile(request); break;
            case "resolveFullPath": RecorderHelper.AudioRecorder.resolveFullPath(request); break;
            case "listFiles": RecorderHelper.AudioRecorder.listFiles(request); break;
            case "requestStoragePermission": RecorderHelper.AudioRecorder.requestStoragePermission(request); break;
            case "getDebugInfo": RecorderHelper.AudioRecorder.getDebugInfo(request); break;
            case "pluginInfo": request.success(RecorderHelper.pluginInfo()); break;
            // An unknown action fails with an empty code and a message that ends with the action
            // name.
            default: request.fail("", "\u672a\u77e5\u64cd\u4f5c\uff1a" + request.action);
        }
    }

    /** Runs onGranted at once when all are granted; else asks the user through the Activity. */
    private void requestPermissions(String[] permissions, Runnable onGranted, Runnable onDenied) {
        // The context must be an Activity whenever a permission is missing, because it is cast for
        // the request.
        Context context = mWXSDKInstance.getContext();
        // An empty permissions array leaves this true, so onGranted runs at once.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            onGranted.run();
            return;
        }
        // The counter starts at 4620, so the first code used is 4621 and each later one is one
        // higher.
        int requestCode = nextRequestCode.incrementAndGet();
        pendingPermissions.put(requestCode, new Runnable[]{onGranted, onDenied});
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove makes each pending pair run at most once. Codes this module did not issue find
        // nothing and are ignored.
        Runnable[] pending = pendingPermissions.remove(requestCode);
        if (pending == null) return;
        // An empty result array counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        (granted ? pending[0] : pending[1]).run();
    }

    /** The foreground service that keeps recording alive in the background. */
    public static class RecNotifyService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            CurrentRNS = this;
            // The hook is read into a local first, so clearing the field on another thread between
            // the check and the run cannot cause a null call.
            Runnable call = RNS_CreateCall;
            if (call != null) call.run();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            CurrentRNS = null;
            Runnable call = RNS_DestroyCall;
            if (call != null) call.run();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Android O and later require startForegroundService for a service started in the
         * foreground; earlier versions use startService.
         */
        public static void StartService(Context context) {
            Intent intent = new Intent(context, RecNotifyService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        /**
         * Does nothing when no service is running. Otherwise it removes the notification and asks
         * the service to stop itself.
         */
        public static void StopService() {
            RecNotifyService service = CurrentRNS;
            if (service == null) return;
            service.stopForeground(true);
            service.stopSelf();
        }
    }
}

package com.garviren.tencentugc;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/** What the tests share: the page, a recording callback, small videos made with jcodec. */
final class UniTestSupport {
    private UniTestSupport() {
    }

    /** A UniJSCallback that records every reply, as JS would receive them. */
    static final class Callback implements UniJSCallback {
        final List<JSONObject> replies = new ArrayList<>();
        int keptAlive;

        @Override
        public void invoke(Object data) {
            replies.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            keptAlive++;
            replies.add((JSONObject) data);
        }

        JSONObject last() {
            return replies.get(replies.size() - 1);
        }

        List<JSONObject> events(String eventType) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject reply : replies) {
                if (eventType.equals(reply.getString("eventType"))) found.add(reply);
            }
            return found;
        }
    }

    static UniSDKInstance page() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new UniSDKInstance(activity);
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    static JSONObject licence() {
        return json("url", "https://licence.invalid/TXUgcSDK.licence", "key", "test-key");
    }

    static JSONObject rect() {
        return json("x", 0, "y", 0, "w", 100, "h", 80);
    }

    /**
     * Calls a plugin's JS method as uni-app does, after the main looper has run what was posted to it
     * (layout, drawing): on this (the main) thread when the method says uiThread and on a thread of its
     * own otherwise. Returns the last reply.
     */
    static JSONObject call(Object plugin, String method, JSONObject args) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Callback callback = new Callback();
        Method target = plugin.getClass().getMethod(method, JSONObject.class, UniJSCallback.class);
        if (target.getAnnotation(UniJSMethod.class).uiThread()) {
            target.invoke(plugin, args, callback);
        } else {
            FutureTask<Object> task = new FutureTask<>(() -> target.invoke(plugin, args, callback));
            new Thread(task).start();
            task.get();
        }
        return callback.replies.isEmpty() ? null : callback.last();
    }

    /**
     * Like call, but fails when the method has not returned within 10 s; release then ends the wait
     * that holds it, so the test goes on to fail.
     */
    static JSONObject callWithin(Object plugin, String method, JSONObject args, Runnable release) throws Exception {
        AtomicBoolean released = new AtomicBoolean();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10000);
                released.set(true);
                release.run();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        JSONObject reply = call(plugin, method, args);
        watchdog.interrupt();
        assertFalse(method + " did not return", released.get());
        return reply;
    }

    /** A solid PNG picture of width x height. */
    static File png(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** An H.264 MP4 of frames solid-coloured pictures at fps, width x height. */
    static File video(File dir, String name, int width, int height, int frames, int fps) throws Exception {
        File file = new File(dir, name);
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, fps);
        for (int i = 0; i < frames; i++) {
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int p = 0; p < rgb.length; p += 3) {
                rgb[p] = (byte) (i * 20 - 128);
                rgb[p + 1] = (byte) -28;
                rgb[p + 2] = (byte) 72;
            }
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file;
    }

    /** The picture behind a "_doc/..." path that a plugin returned. */
    static Bitmap image(File docPath, String docRelative) {
        return BitmapFactory.decodeFile(new File(docPath, docRelative.substring("_doc/".length())).getPath());
    }

    /** Points the licence check at a closed port on this machine: the server can't be reached. */
    static void unreachableLicenceServer() throws Exception {
        Field url = RYUGCUtils.class.getDeclaredField("mAuthUrl");
        url.setAccessible(true);
        url.set(RYUGCUtils.getInstance(), "http://127.0.0.1:9");
    }
}

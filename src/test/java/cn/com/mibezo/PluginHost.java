/*
 * Runs a real CordovaActivity under Robolectric and reaches plug-ins through its PluginManager, so
 * they are set up from config.xml. Each exec gets a PageCallback that queues the results the
 * plug-in sends, and next() waits for one while idling the main looper. previewPdf pairs the
 * page's OK result with the intent the plug-in starts and keeps the call in previewCallback for
 * later results.
 */
package cn.com.mibezo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Cordova host as an app runs it: CordovaActivity reads config.xml, and a page's
 * cordova.exec reaches the plug-in that its PluginManager creates.
 */
public class PluginHost {

    /** What the page receives through one cordova.exec call. */
    public static class PageCallback extends CallbackContext {
        private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

        PageCallback(CordovaWebView webView) {
            // Every PageCallback shares this one callback id.
            super("GoldgridPreview1", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            // isFinished is checked before super runs, so the first result without keepCallback is
            // still queued and everything after it is dropped.
            if (!isFinished()) {
                results.add(pluginResult);
            }
            super.sendPluginResult(pluginResult);
        }

        /** The next result, waiting for the plug-in's worker thread and the main looper. */
        public PluginResult next() throws InterruptedException {
            PluginResult result = null;
            // Up to 100 rounds of 50 ms, about five seconds; each round first runs the main
            // looper's pending work, which may be what sends the result.
            for (int i = 0; i < 100 && result == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                result = results.poll(50, TimeUnit.MILLISECONDS);
            }
            assertNotNull("the page got no result", result);
            return result;
        }

        public boolean hasNext() {
            // Looks without waiting or idling, so it shows only results already queued.
            return !results.isEmpty();
        }
    }

    public final ActivityController<CordovaActivity> controller;
    public final CordovaActivity activity;
    public PageCallback previewCallback;
    private final CordovaWebView webView;

    public PluginHost() throws Exception {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(CordovaActivity.class).setup();
        activity = controller.get();
        activity.loadUrl("file:///android_asset/www/index.html");
        // appView is read by reflection; setAccessible lets it be read whatever its declared
        // access.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    /** cordova.exec(ok, fail, service, action, [options]) */
    public PageCallback exec(String service, String action, JSONObject options) throws Exception {
        PageCallback callback = new PageCallback(webView);
        // Options are wrapped in a one-element array, as a page's exec passes its arguments.
        plugin(service).execute(action, new JSONArray().put(options), callback);
        return callback;
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** The options a page passes to previewPdf, for a small PDF file of its own. */
    public static JSONObject previewOptions(File folder) throws Exception {
        File pdf = new File(folder, "doc.pdf");
        FileOutputStream out = new FileOutputStream(pdf);
        // A header and end marker give the file a non-zero size, so it is not treated as the empty
        // file that must fail.
        out.write("%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        out.close();
        return new JSONObject()
                .put("filePath", "file://" + pdf.getAbsolutePath())
                .put("fileId", "F1").put("fileName", "doc.pdf")
                .put("userName", "张三").put("userId", "7").put("userKey", "k7")
                .put("isHost", false).put("meetingId", "M1").put("recordId", "R1")
                .put("serverUrl", "http://127.0.0.1:1/").put("webSocketUrl", "ws://127.0.0.1:1/meeting")
                .put("readonly", false).put("meetingMode", false).put("isEncoding", false)
                .put("submitBtnShow", false).put("penOnly", false).put("businessId", "B1");
    }

    /** previewPdf as a page calls it: the OK result, then the intent that opens the preview. */
    public Intent previewPdf(JSONObject options) throws Exception {
        previewCallback = exec("GoldgridPreview", "previewPdf", options);
        // The OK result is consumed here, so the callback's queue then holds only later results.
        previewCallback.next();
        return startedPreview();
    }

    /** The next activity started by name, passing over the permission requests. */
    public Intent startedPreview() throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as the permission requests, are skipped; it sleeps
            // 20 ms only when nothing was started, so 100 tries wait about two seconds at most.
            if (intent != null && intent.getComponent() != null) {
                return intent;
            } else if (intent == null) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no activity was started");
    }
}

/*
 * Exposes speech recognition to JavaScript as start and finish actions and streams recognizer
 * events back as callback results. pluginInitialize creates the shared asr EventManager and
 * registers this plugin as its listener, so it must run before any action uses asr. execute stores
 * the callback, asks for missing permissions and posts start or cancel to the thread pool. onEvent
 * turns each engine event into a result carrying its name and optional JSON; intermediate events
 * keep the callback open, while finish and cancel close it.
 */
package cn.com.mibezo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechBdTool extends CordovaPlugin implements EventListener {

    /**
     * Overwritten on every execute, so engine events go to the callback of the most recent call;
     * after a finish call that is the finish call's callback.
     */
    public CallbackContext callbackContext;
    private EventManager asr;
    private final String AC_START = "speechStart";
    private final String AC_FINISH = "speechFinish";

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // Stays false for unknown actions so Cordova reports them as not handled.
        boolean execute = false;
        this.callbackContext = callbackContext;
        // Throws JSONException when the argument array is empty, before any action is dispatched.
        final JSONObject options = args.getJSONObject(0);

        // Requested on every call, including finish, and not awaited before recognition starts.
        initPermission();

        if (options != null) {
            if (AC_START.equals(action)) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        startSpeech();
                    }
                });
                execute = true;
            } else if (AC_FINISH.equals(action)) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        finishSpeech();
                    }
                });
                execute = true;
            }
        }
        return execute;
    }


    /**
     * 结束语音
     */
    private void finishSpeech() {
        //取消语音识别
        asr.send("asr.cancel", "{}", null, 0, 0);
        // Answers the finish call directly with code asr.cancel and closes its callback, without
        // waiting for the engine's own cancel event.
        speechCallback("asr.cancel", null, false);
    }

    /**
     * 开始语音识别
     */
    private void startSpeech() {
        // An empty map serializes to {}, so asr.start receives no extra parameters.
        Map<String, Object> params = new HashMap<String, Object>();
        String json = new JSONObject(params).toString();

        asr.send("asr.start", json, null, 0, 0);
    }

    /**
     * 申请多个权限
     */
    private void initPermission() {
        // RECORD_AUDIO is included here; only permissions not yet granted are requested, with
        // request code 123.
        String[] permissions = {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(cordova.getActivity(), perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.
            }
        }
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(cordova.getActivity(), toApplyList.toArray(new String[0]), 123);
        }
    }

    /**
     * Builds an object with code and, when jsonStr is non-null, jsonResult. If jsonStr is not
     * valid JSON the error is logged and the result still goes out with code alone. keepFlag
     * decides whether more results may follow on the same callback.
     */
    private void speechCallback(String code, String jsonStr, boolean keepFlag) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            if (jsonStr != null) {
                data.put("jsonResult", new JSONObject(jsonStr));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, data);
        result.setKeepCallback(keepFlag);
        callbackContext.sendPluginResult(result);
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        //语音录入部分结果回调
        if (name.equals("asr.partial")) {
            // Partial text keeps the callback open because more events follow; params is forwarded
            // as jsonResult.
            speechCallback(name, params, true);
        }
        //语音录入识别初始化回调
        if (name.equals("asr.ready")) {
            speechCallback(name, null, true);
        }
        //语音开始录入回调
        if (name.equals("asr.begin")) {
            speechCallback(name, null, true);
        }
        //语音录入结束
        if (name.equals("asr.end")) {
            speechCallback(name, null, true);
        }
        //语音录入最终结果回调
        if (name.equals("asr.finish")) {
            // The final result carries params and closes the callback.
            speechCallback(name, params, false);
        }
        //取消语音录入回调
        if (name.equals("asr.cancel")) {
            speechCallback(name, null, false);
        }
    }

    /**
     * Cancels any running session before removing the listener, then nulls asr so a second call
     * does nothing.
     */
    private void releaseBdasr() {
        if (asr != null) {
            cancelBdasr();
            asr.unregisterListener(this);
            asr = null;
        }
    }

    private void cancelBdasr() {
        if (asr != null) {
            asr.send("asr.cancel", "{}", null, 0, 0);
        }
    }

    private class Volume {
        /**
         * Both stay -1 when the JSON lacks the key or fails to parse.
         */
        private int volumePercent = -1;
        private int volume = -1;
        private String originalJson;
    }

    /**
     * 解析音量回调的json，提取volume-percent和volume。
     *
     * @param jsonStr
     * @return 音量信息
     */
    private Volume parseVolumeJson(String jsonStr) {
        Volume vol = new Volume();
        vol.originalJson = jsonStr;
        try {
            JSONObject json = new JSONObject(jsonStr);
            // getInt throws on a missing key, so when volume-percent is present but volume is not,
            // only volumePercent is set.
            vol.volumePercent = json.getInt("volume-percent");
            vol.volume = json.getInt("volume");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vol;
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // Created once per plugin instance; every start, cancel and release goes through this
        // instance.
        asr = EventManagerFactory.create(cordova.getActivity(), "asr");
        //注册监听
        asr.registerListener(this);
    }

    /**
     * Empty, so pausing the app sends nothing to the engine.
     */
    @Override
    public void onPause(boolean multitasking) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the engine after the base cleanup.
        releaseBdasr();
    }
}

/*
 * Opens a local PDF in a viewer activity from a Cordova call, then passes the viewer's later
 * submit broadcast back to the same JavaScript callback. execute stores the activity and callback,
 * asks for missing permissions, and runs previewPdf on the Cordova thread pool. previewPdf checks
 * the file and, when the submit button is wanted, picks a timestamped save path and prunes old
 * files. It then packs the options into intent extras, registers SubmitReceiver and sends a kept
 * OK result before starting the viewer. The receiver reads the shared saveAsPath and
 * callbackContext fields and closes the callback with the submit data.
 */
package cn.com.mibezo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mibezo.oa.ggpdflib.PdfConstants;
import com.mibezo.oa.ggpdflib.PdfPreviewContent;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoldgridPreview extends CordovaPlugin {
    /**
     * Sent unchanged to the viewer as the iPdfLicence extra on every preview.
     */
    private String copyRight = "YOUR_IPDF_LICENCE";
    /**
     * Replaced on every execute call, so the submit receiver answers the callback of the most
     * recent preview, and an earlier pending callback gets no submit result.
     */
    private CallbackContext callbackContext;
    private Activity activity;
    //客户端点击提交获取到的文件保存路径
    private String saveAsPath;
    /**
     * At most one receiver is registered at a time, because previewPdf unregisters the previous
     * one before creating a new one.
     */
    private SubmitReceiver submitReceiver;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Read before the action is checked, so a call with an empty argument array throws
        // JSONException whatever the action.
        final JSONObject options = args.getJSONObject(0);
        activity = cordova.getActivity();
        this.callbackContext = callbackContext;
        if ("previewPdf".equals(action)) {
            //申请文件读写等所需权限
            initPermission();
            // Runs off the WebView thread; any exception in previewPdf, such as a missing filePath
            // key, reaches JavaScript as the open-failure error.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        previewPdf(options);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.error("文件打开失败");
                    }
                }
            });
            return true;
        }
        // Unknown actions return false so Cordova reports them as not handled.
        return false;
    }

    /**
     * 申请多个权限
     */
    private void initPermission() {
        // Only permissions not yet granted are requested, with request code 123; the user's answer
        // arrives asynchronously and previewPdf goes ahead without waiting for it.
        String[] permissions = {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(cordova.getActivity(), perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
            }
        }

        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(cordova.getActivity(), toApplyList.toArray(new String[0]), 123);
        }
    }

    private void previewPdf(JSONObject options) throws JSONException {
        String filePath = options.getString("filePath");
        if (filePath.contains("file://")) {
            filePath = filePath.replace("file://", "");
        }
        File file = new File(filePath);
        Log.d("goldgrid", file.length() + "");
        Log.d("goldgrid", file.exists() + "");
        // An empty file is treated like a missing one and answered with the not-exist error.
        if (file.exists() && file.length() != 0) {

            String userName = options.optString("userName", "用户名");
            String userId = options.optString("userId", "");
            Boolean isHost = options.optBoolean("isHost", false);
            String userKey = options.optString("userKey", "");
            String fileId = options.optString("fileId", "");
            String fileName = options.optString("fileName", "文件名");
            String meetingId = options.optString("meetingId", "");
            String recordId = options.optString("recordId", "");
            String serverUrl = options.optString("serverUrl", "");
            String webSocketUrl = options.optString("webSocketUrl", "");
            Boolean readonly = options.optBoolean("readonly", true);
            Boolean meetingMode = options.optBoolean("meetingMode", false);
            Boolean isEncoding = options.optBoolean("isEncoding", false);
            // 是否显示客户端‘提交’按钮
            Boolean submitBtnShow = options.optBoolean("submitBtnShow", false);
            // 是否只允许用笔在屏幕上批注
            Boolean penOnly = options.optBoolean("penOnly", false);
            //业务ID主键
            String businessId = options.optString("businessId", "");

            // Reset on every preview so a preview without the submit button reports null rather
            // than a path left over from an earlier call.
            saveAsPath = null;
            if (submitBtnShow) {
                //获取外部存储根目录
                String sdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                //需要保存pdf的目录，沒有就创建
                File pdfFolder = new File(sdcardRootPath, "ccmobile_sign");
                if (!pdfFolder.exists()) {
                    pdfFolder.mkdirs();
                }
                //定义pdf文件名，根据时间戳获取
                String pdfTempName = System.currentTimeMillis() + "_sign.pdf";
                //拿到pdf的绝对路径
                saveAsPath = pdfFolder.getAbsolutePath() + "/" + pdfTempName;

                //清除ccmobile_sign中超过24小时的文件
                File[] subFiles = pdfFolder.listFiles();
                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        long modifiedTime = subFile.lastModified();
                        // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. With now at
                        // 100,000,000 the cutoff is 13,600,000, so a file last modified at
                        // 10,000,000 is deleted. The new save file is not created here, so it is
                        // never a candidate.
                        if ((System.currentTimeMillis() - 24 * 60 * 60 * 1000) > modifiedTime) {
                            subFile.delete();
                        }
                    }
                }
            }

            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Explicit target, so the ACTION_VIEW intent and its file URI go only to that viewer
            // activity.
            intent.setClassName(activity, PdfPreviewContent.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("pdfId", fileId);
            intent.putExtra("serverUrl", serverUrl);
            intent.putExtra("webSocketUrl", webSocketUrl);
            intent.putExtra("pdfTrueName", fileName);
            intent.putExtra("userName", userName);
            intent.putExtra("userId", userId);
            intent.putExtra("ukey", userKey);
            intent.putExtra("meetingId", meetingId);
            intent.putExtra("recordId", recordId);
            intent.putExtra("isHost", isHost);
            intent.putExtra("isReadonly", readonly);
            intent.putExtra("penOnly", penOnly);
            intent.putExtra("isMeetingMode", meetingMode);
            intent.putExtra("isEncoding", isEncoding);
            intent.putExtra("businessId", businessId);
            // Null when the submit button is hidden; the receiver later reports the same value.
            intent.putExtra("saveAsPath", saveAsPath);
            intent.putExtra("iPdfLicence", copyRight);

            // Unregistering first keeps repeated previews from stacking receivers that would each
            // answer the shared callback.
            if (submitReceiver != null) {
                activity.unregisterReceiver(submitReceiver);
            }
            submitReceiver = new SubmitReceiver();


            //创建IntentFilter
            IntentFilter submitFilter = new IntentFilter("BC_submitAction");
            // 注册submitFilter
            activity.registerReceiver(submitReceiver, submitFilter, PdfConstants.BROADCAST_PERMISSION, null);

            // Sent before the viewer starts and kept open so the later submit broadcast can
            // deliver a second result on the same callback.
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            activity.startActivity(intent);

        } else {
            callbackContext.error("文件不存在");
        }
    }

    /**
     * Inner class so it reads the outer saveAsPath and callbackContext as they stand when the
     * broadcast arrives.
     */
    class SubmitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BC_submitAction".equals(intent.getAction())) {

                Log.d("SubmitReceiver", intent.getAction());
                // Holds action, filePath and submitFlag from the viewer's extras, with submitFlag
                // false when absent, plus the save path chosen here; a failed put is only logged
                // and the partial object is still sent.
                JSONObject object = new JSONObject();
                try {
                    object.put("action", intent.getAction());
                    object.put("filePath", intent.getStringExtra("filePath"));
                    object.put("submitFlag", intent.getBooleanExtra("submitFlag", false));
                    object.put("saveAsPath", saveAsPath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, object);
                // Closes the callback, so this submit result is the last one the preview call
                // delivers.
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the last receiver so it does not outlive the plugin.
        if (submitReceiver != null) {
            activity.unregisterReceiver(submitReceiver);
        }
    }

}

/*
 * Connects a PDF preview screen to annotation dialogs, server saving and an on-disk cache of
 * annotation images. New and edited text annotations go through input dialogs whose callbacks call
 * back into the preview. saveSignAnnot Base64-encodes an image file into the annotation and posts
 * it as JSON through OkHttpUtil. setAnnotationList parses a JSON array, writes each embedded image
 * into a cache folder and keeps the list, which addAnnotationAndFresh later extends, so it must
 * have stored a non-null list first. The remaining methods turn remote changes into broadcasts or
 * page jumps on the preview.
 */
package com.mibezo.oa.ggpdflib.utils;

import android.app.FragmentManager;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.mibezo.oa.ggpdflib.FileAnnotInfo;
import com.mibezo.oa.ggpdflib.PdfPreviewContent;
import com.mibezo.oa.ggpdflib.ui.OnClickItemListener;
import com.mibezo.oa.ggpdflib.ui.TextInputFragment;
import com.mibezo.oa.ggpdflib.ui.TextSettingFragment;
import com.kinggrid.iapppdf.ui.viewer.IAppPDFActivity;
import com.kinggrid.pdfservice.Annotation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.Callback;

public class AnnotUtil {

    private FragmentManager fragmentManager;
    private PdfPreviewContent previewContent;
    private String userName;
    private String userId;
    public static final SimpleDateFormat DATE_FORMAT1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    public static final SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static final SimpleDateFormat DATE_FORMAT_MONTH_DAY = new SimpleDateFormat("M月d日", Locale.CHINA);
    private String pdfId;

    private String userKey;

    /**
     * Null until setAnnotationList runs; afterwards it holds parsed annotations whose images,
     * where present, have been written to the cache folder.
     */
    List<FileAnnotInfo> annotationList;


    public AnnotUtil(FragmentManager fragmentManager, PdfPreviewContent previewContent, String userName, String userId, String userKey, String pdfId) {
        this.fragmentManager = fragmentManager;
        this.previewContent = previewContent;
        this.userName = userName;
        this.userId = userId;
        this.pdfId = pdfId;
        this.userKey = userKey;
    }

    /**
     * 添加文本注释
     */
    public void addTextAnnot(float x, float y) {
        // Only the author name is set, so the dialog has someone to show; the entered text goes
        // straight to the preview through the callback, not into this object.
        Annotation annotation = new Annotation();
        annotation.setAuthorName(userName);
        TextInputFragment textFragment = new TextInputFragment();
        textFragment.setOnClickItemListener(new OnClickItemListener() {
            @Override
            public void onOkAction(String txt, boolean isTransparent) {
                // The preview adds a text view at the tap position captured from this method's
                // arguments.
                previewContent.addTextView(x, y, txt, isTransparent);
            }

            @Override
            public void onCancelAction(String txt) {
                previewContent.cancelTextView();
            }
        });
        // 弹出添加注释框
        textFragment.showFragmentDlg(annotation, fragmentManager, "textInputFragment");
    }

    /**
     * 文字注释默认设置
     */
    public void openTextSetting(TextSettingFragment.OnSaveListener onSaveListener) {
        TextSettingFragment settingFragment = new TextSettingFragment();
        settingFragment.showFragmentDlg(fragmentManager, "textInputFragment", onSaveListener);
    }

    /**
     * 修改注释文本
     */
    public void editTextAnnot(Annotation annotation, OnClickItemListener onClickItemListener) {
        TextInputFragment textFragment = new TextInputFragment();
        // Editing is allowed only when the author matches the static viewer user name, not this
        // object's userName; otherwise no dialog appears and the listener is never attached. The
        // author name must be non-null.
        if (annotation.getAuthorName().equals(IAppPDFActivity.userName)) { // 是否有权限修改
            textFragment.showFragmentDlg(annotation, fragmentManager, "textInputFragment");
            textFragment.setOnClickItemListener(onClickItemListener);
        }
    }

    /**
     * Posts only when the image file exists; if encoding fails, annotSign keeps its old value and
     * the post still goes out. The encode flag is stored statically by OkHttpUtil and governs
     * every later request too.
     */
    public void saveSignAnnot(Boolean isEncoding, String serverUrl, FileAnnotInfo fileAnnotInfo, Callback callBack) {

        File file = new File(fileAnnotInfo.getImagePath());
        if (file.exists()) {
            try {
                fileAnnotInfo.setAnnotSign(encodeBase64File(file));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The JSON now carries the Base64 image; serverUrl must end with a slash because the
            // endpoint path is appended directly.
            String data = "postData=" + JSON.toJSONString(fileAnnotInfo);
            OkHttpUtil okHttpUtil = OkHttpUtil.initOkHttpClient(isEncoding);
            Log.d("PdfPreviewContent", data);
            Log.d("PdfPreviewContent", serverUrl + "mobile/meeting/annotsave.mo");
            okHttpUtil.post(serverUrl + "mobile/meeting/annotsave.mo", userId, userKey, data, callBack);
        } else {
            Log.d("PdfPreviewContent", "file not exists" + fileAnnotInfo.getImagePath());
        }

    }

    /**
     * 文件 读取并且转换为base64
     */
    private String encodeBase64File(File file) throws Exception {
        // The whole file is held in memory, and the URL_SAFE, NO_WRAP and NO_PADDING flags must
        // match decodeBase64File so cached images round-trip.
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        inputFile.read(buffer);
        inputFile.close();
        //返回Base64编码过的字节数组字符串
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * 确认目标路径位于指定目录之内
     */
    private void checkInsideFolder(File folder, String targetPath) throws IOException {
        // Adding the separator stops a sibling such as gg_pdf_cache2 from passing the prefix test,
        // and canonical paths resolve "..", so an image name of "../x.png" ends up directly under
        // the cache dir and is rejected.
        String base = folder.getCanonicalPath() + File.separator;
        String target = new File(targetPath).getCanonicalPath();
        if (!target.startsWith(base)) {
            throw new IOException("Invalid image path: " + targetPath);
        }
    }

    /**
     * base64 转化为文件 并保存
     */
    private void decodeBase64File(String base64Code, String targetPath) throws IOException {

        // Malformed input makes Base64.decode throw IllegalArgumentException rather than
        // IOException; both callers catch Exception, so either way the image path stays unset.
        byte[] buffer = Base64.decode(base64Code, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        FileOutputStream out = null;
        try {
            // An existing file with the same image name is overwritten.
            out = new FileOutputStream(targetPath);
            out.write(buffer);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so the caller skips setImagePath for this annotation.
            throw e;
        } finally {
            if (out != null) {
                try {
                    // Closed even when the write failed; close errors are only logged.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void setAnnotationList(String annotationListStr) {

        // If parsing yields null, the cache step is skipped and the field below becomes null.
        List<FileAnnotInfo> annotInfos = JSON.parseArray(annotationListStr, FileAnnotInfo.class);

        if (annotInfos != null) {
            File cacheDir = previewContent.getApplicationContext().getCacheDir();
            File cacheFolder = new File(cacheDir, "gg_pdf_cache");
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
            for (FileAnnotInfo annotInfo : annotInfos) {
                // Annotations with a null or blank image string stay in the list without an image
                // path.
                if (annotInfo.getAnnotSign() != null && !"".equals(annotInfo.getAnnotSign().trim())) {
                    try {
                        // The image name comes from the parsed data, so the path is checked
                        // against the cache folder before anything is written.
                        String imgPath = cacheFolder.getAbsolutePath() + "/" + annotInfo.getImageName();
                        checkInsideFolder(cacheFolder, imgPath);
                        decodeBase64File(annotInfo.getAnnotSign(), imgPath);
                        annotInfo.setImagePath(imgPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Assigned even when null, replacing any earlier list.
        annotationList = annotInfos;
    }

    public List<FileAnnotInfo> getAnnotationList() {

        return annotationList;
    }

    /**
     * Same per-item caching as setAnnotationList; a null argument does nothing.
     */
    public void addAnnotationAndFresh(FileAnnotInfo fileAnnotInfo) {

        if (fileAnnotInfo != null) {
            if (fileAnnotInfo.getAnnotSign() != null && !"".equals(fileAnnotInfo.getAnnotSign().trim())) {
                try {
                    File cacheDir = previewContent.getApplicationContext().getCacheDir();
                    File cacheFolder = new File(cacheDir, "gg_pdf_cache");
                    if (!cacheFolder.exists()) {
                        cacheFolder.mkdirs();
                    }
                    String imgPath = cacheFolder.getAbsolutePath() + "/" + fileAnnotInfo.getImageName();
                    checkInsideFolder(cacheFolder, imgPath);
                    decodeBase64File(fileAnnotInfo.getAnnotSign(), imgPath);
                    fileAnnotInfo.setImagePath(imgPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Throws if setAnnotationList has not stored a non-null list.
            annotationList.add(fileAnnotInfo);
            // Broadcast after the item is in the list, so a receiver that reads getAnnotationList
            // will see it.
            previewContent.broadcastIntent("BC_GetAllAnnotSuccess");
        }
    }

    public void refreshAnnotation(){
        previewContent.broadcastIntent("BC_refreshAnnotView");
    }


    /**
     * Only the id is broadcast; annotationList itself is left unchanged.
     */
    public void deleteAnnotation(String annotId) {
        Intent intent = new Intent();
        intent.setAction("BC_deleteAnnotView");
        intent.putExtra("annotId", annotId);
        previewContent.broadcastIntent(intent);
    }

    public void jumpToPage(Integer pageNo) {

        // Ignored when pageNo is null or the preview reports it cannot move.
        if (pageNo != null && previewContent.isCanMove()) {
            previewContent.jumpToPage(pageNo);
        }

    }

    /**
     * The argument must be non-null; only its id and text are forwarded, and annotationList is not
     * touched.
     */
    public void updateAnnotation(FileAnnotInfo fileAnnotInfo) {
        Intent intent = new Intent();
        intent.setAction("BC_updateAnnotView");
        intent.putExtra("annotId", fileAnnotInfo.getAnnotId());
        intent.putExtra("annotTxt", fileAnnotInfo.getAnnotText());
        previewContent.broadcastIntent(intent);
    }

}

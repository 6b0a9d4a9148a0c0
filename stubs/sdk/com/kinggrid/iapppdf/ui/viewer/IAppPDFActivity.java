/*
 * Stand-in for the iAppPDF viewer SDK's activity (the real SDK is a licensed PDF renderer that
 * cannot be had here). Its licence check stays in force and always refuses: initPDFView says so on
 * screen and opens no document. Every document call then only logs its name and arguments under
 * the tag IAppPDF and returns the SDK's "nothing" values. The listeners that a subclass registers
 * are kept in fields, so a caller acting as the licensed viewer can call them.
 */
package com.kinggrid.iapppdf.ui.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kinggrid.pdfservice.Annotation;
import com.kinggrid.pdfservice.PageViewMode;

import java.util.Arrays;

public class IAppPDFActivity extends Activity {

    public static final String LOG_TAG = "IAppPDF";

    public interface OnViewTouchAddAnnotListener {
        void onTouch(float x, float y);
    }

    public interface OnViewTouchShowAnnotListener {
        void onTouchTextAnnot(Annotation annotInfo);

        void onTouchSoundAnnot(Annotation annotInfo);
    }

    public interface OnPageChangeListener {
        void onPageChange(String pageNo);
    }

    public interface OnSynchronizationOptionListener {
        void onScroll(int distanceX, int distanceY);

        void onFling(float velocityX, float velocityY, Rect rect);

        void onDeleteAnnot(String annotId);

        void onInsertTextAnnot(int pageno, String annotId, float x, float y, String txt,
                               String author, String jsonString);

        void onInsertHandwriteAnnot(int pageno, String annotId, float x, float y, float width,
                                    float height, String imagePath, String imgName, String author,
                                    String annotJsonInfo);

        void onUpdataTextAnnotRect(String annotId, int pageno, float x, float y);

        void onUpdateTextAnnotContent(String annotId, String annotTxt);

        void onUpdateHandwriteAnnot(String annotId, int pageno, float x, float y);

        void onInsertVectorAnnot(int pageno, String annotID, float x, float y, float w, float h,
                                 String filePath, String authorName, String time, boolean isMove);
    }

    public static String userName;

    protected Context context;
    protected String copyRight;
    protected PageViewMode pageViewMode = PageViewMode.SINGLEH;
    protected DisplayMetrics DM;
    protected int screenWidth, screenHeight;
    protected boolean zoomEnable = true, isLocked = false, isAnnotation = false;
    protected int insertVertorFlag = 0;
    protected final PdfEditManager pdfEditManager = new PdfEditManager();

    public OnViewTouchAddAnnotListener onViewTouchAddAnnotListener;
    public OnViewTouchShowAnnotListener onViewTouchShowAnnotListener;
    public OnPageChangeListener onPageChangeListener;
    public OnSynchronizationOptionListener onSynchronizationOptionListener;
    private final ViewerActivityController controller = new ViewerActivityController();

    static void log(String name, Object... args) {
        Log.d(LOG_TAG, name + " " + Arrays.toString(args));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DM = getResources().getDisplayMetrics();
        screenWidth = DM.widthPixels;
        screenHeight = DM.heightPixels;
        onCreateImpl(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        onDestroyImpl(isFinishing());
        super.onDestroy();
    }

    protected void onCreateImpl(Bundle savedInstanceState) {
    }

    protected void onDestroyImpl(boolean isDestroyed) {
    }

    /** The licence is refused: no document is opened into the given layout. */
    protected void initPDFView(ViewGroup layout) {
        log("initPDFView refused", copyRight);
        Toast.makeText(this, "iAppPDF 授权无效，无法打开文档", Toast.LENGTH_LONG).show();
    }

    public ViewerActivityController getController() {
        return controller;
    }

    protected void setScreenLand() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    protected void setScreenPort() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setOnViewTouchAddAnnotListener(OnViewTouchAddAnnotListener listener) {
        onViewTouchAddAnnotListener = listener;
    }

    public void setOnViewTouchShowAnnotListener(OnViewTouchShowAnnotListener listener) {
        onViewTouchShowAnnotListener = listener;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public void setOnSynchronizationOptionListener(OnSynchronizationOptionListener listener) {
        onSynchronizationOptionListener = listener;
    }

    protected void openHandwriteAnnotation(View content, PDFHandWriteView view) {
        log("openHandwriteAnnotation");
    }

    protected void openTextAnnotation() {
        log("openTextAnnotation");
    }

    protected void doSaveHandwriteInfo(boolean save, boolean vector, PDFHandWriteView view) {
        log("doSaveHandwriteInfo", save, vector);
    }

    protected void doCloseHandwriteInfo(View content, PDFHandWriteView view) {
        log("doCloseHandwriteInfo");
    }

    protected void lockScreen() {
        log("lockScreen");
    }

    protected void unLockScreen() {
        log("unLockScreen");
    }

    protected void setPageZoom(float zoom) {
        log("setPageZoom", zoom);
    }

    protected float getPageZoom() {
        return 1.0f;
    }

    protected float[] getInsertXY(float x, float y, boolean screen, int page) {
        log("getInsertXY", x, y, screen, page);
        return new float[]{-1.0f, -1.0f};
    }

    public int getCurrentPageNo() {
        return 0;
    }

    public void jumpToPage(int pageIndex) {
        log("jumpToPage", pageIndex);
    }

    protected void refreshDocument() {
        log("refreshDocument");
    }

    protected void closeDocument() {
        log("closeDocument");
    }

    protected void saveAsDocument(String path) {
        log("saveAsDocument", path);
    }

    protected void setAllAnnotationsVisible(boolean visible) {
        log("setAllAnnotationsVisible", visible);
    }

    protected void setAllAnnotationsOnlyRead(boolean readOnly) {
        log("setAllAnnotationsOnlyRead", readOnly);
    }

    protected void insertHandWriteAnnotation(int pageNo, float x, float y, float width, float height,
                                             String imagePath, String author, String createTime,
                                             int type, String annotId) {
        log("insertHandWriteAnnotation", pageNo, x, y, width, height, imagePath, author, createTime,
                type, annotId);
    }

    protected void insertTextAnnotation(int pageNo, float x, float y, String text, String author,
                                        String createTime, String style, String annotId) {
        log("insertTextAnnotation", pageNo, x, y, text, author, createTime, style, annotId);
    }

    protected void deleteAnnotWithId(String annotId) {
        log("deleteAnnotWithId", annotId);
    }

    public void updateTextAnnotContent(String annotId, String text) {
        log("updateTextAnnotContent", annotId, text);
    }
}

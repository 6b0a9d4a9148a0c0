/*
 * Stand-in for the iAppPDF viewer SDK's handwriting view (the real SDK is a licensed renderer that
 * cannot be had here). It takes the licence and refuses it, draws nothing and holds no strokes: each
 * call only logs its name and arguments under the tag IAppPDF.
 */
package com.kinggrid.iapppdf.ui.viewer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PDFHandWriteView extends View {

    public PDFHandWriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCopyRight(Activity activity, String copyRight) {
        IAppPDFActivity.log("setCopyRight refused", copyRight);
    }

    public void setSupportEbenT7Mode(boolean penOnly) {
        IAppPDFActivity.log("setSupportEbenT7Mode", penOnly);
    }

    public void setPenInfo(float maxSize, int color, int type) {
        IAppPDFActivity.log("setPenInfo", maxSize, color, type);
    }

    public void setErasureMode(boolean erasure) {
        IAppPDFActivity.log("setErasureMode", erasure);
    }

    public boolean canSave() {
        return false;
    }

    public void doUndoHandwriteInfo() {
        IAppPDFActivity.log("doUndoHandwriteInfo");
    }

    public void doRedoHandwriteInfo() {
        IAppPDFActivity.log("doRedoHandwriteInfo");
    }

    public void doClearHandwriteInfo() {
        IAppPDFActivity.log("doClearHandwriteInfo");
    }
}

/*
 * Stand-in for the iAppPDF viewer SDK's document edit manager (the real SDK is a licensed renderer
 * that cannot be had here): with no document open, a call only logs its name and arguments.
 */
package com.kinggrid.iapppdf.ui.viewer;

public class PdfEditManager {

    public void insertImageByPos(String imagePath, int pageNo, float x, float y, float width,
                                 float height, String author) {
        IAppPDFActivity.log("insertImageByPos", imagePath, pageNo, x, y, width, height, author);
    }
}

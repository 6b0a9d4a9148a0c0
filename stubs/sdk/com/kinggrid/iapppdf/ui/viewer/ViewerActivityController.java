/*
 * Stand-in for the iAppPDF viewer SDK's controller (the real SDK is a licensed renderer that cannot
 * be had here). It keeps the page-loaded listener that the project registers; with the licence
 * refused no page ever loads, so only a caller acting as the licensed viewer calls it.
 */
package com.kinggrid.iapppdf.ui.viewer;

public class ViewerActivityController {

    public interface LoadPageFinishedListener {
        void onLoadPageFinished();
    }

    /** The document view: with no document open there is never a scroll to stop. */
    public static class DocumentView {
        public boolean isScrollFinished() {
            return true;
        }

        public void forceFinishScroll() {
            IAppPDFActivity.log("forceFinishScroll");
        }
    }

    public LoadPageFinishedListener loadPageFinishedListener;
    private final DocumentView view = new DocumentView();

    public DocumentView getView() {
        return view;
    }

    public void setLoadPageFinishedListener(LoadPageFinishedListener listener) {
        loadPageFinishedListener = listener;
    }
}

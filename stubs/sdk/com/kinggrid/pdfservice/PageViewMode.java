/*
 * Stand-in for the iAppPDF viewer SDK's page view modes (the real SDK is a licensed renderer that
 * cannot be had here). Only the modes the preview screen picks are listed.
 */
package com.kinggrid.pdfservice;

public enum PageViewMode {
    VSCROLL,
    SINGLEH
}

/*
 * Shared preview constants; DATE_F1 names the very SimpleDateFormat object held in AnnotUtil, not
 * a copy.
 */
package com.mibezo.oa.ggpdflib;

import com.mibezo.oa.ggpdflib.utils.AnnotUtil;

import java.text.SimpleDateFormat;

/**
 * PDF预览常量
 */
public interface PdfConstants {

    SimpleDateFormat DATE_F1 = AnnotUtil.DATE_FORMAT1;

    /** Held by this app alone (signature level): its broadcasts are sent and received with it. */
    String BROADCAST_PERMISSION = "com.mibezo.oa.ggpdflib.permission.BROADCAST";
}

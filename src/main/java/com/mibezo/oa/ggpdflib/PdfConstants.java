package com.mibezo.oa.ggpdflib;

import com.mibezo.oa.ggpdflib.utils.AnnotUtil;

import java.text.SimpleDateFormat;

/**
 * PDF预览常量
 */
public interface PdfConstants {

    SimpleDateFormat DATE_F1 = AnnotUtil.DATA_FORMAT1;
}

/*
 * Integer codes for screen regions where a touch gesture happens.
 */
package com.mibezo.oa.ggpdflib.utils;

/**
 * TouchPos<br/>
 * 手势动作位置
 */
public abstract class TouchPos {

    /**
     * 屏幕中心点
     */
    public static final int POS_CENTER = 0;

    /**
     * 屏幕上部
     */
    public static final int POS_TOP = 1;

    /**
     * 屏幕左侧
     */
    public static final int POS_LEFT = 2;
    /**
     * 屏幕下部
     */
    public static final int POS_BOTTOM = 3;
    /**
     * 屏幕右侧
     */
    public static final int POS_RIGHT = 4;

    /**
     * Corner codes: tens digit is POS_TOP or POS_BOTTOM, units digit 0 for left and 1 for right,
     * so they never collide with the edge codes 0 to 4.
     */
    public static final int POS_TOP_LEFT = 10;
    public static final int POS_TOP_RIGHT = 11;
    public static final int POS_BOTTOM_LEFT = 30;
    public static final int POS_BOTTOM_RIGHT = 31;


}

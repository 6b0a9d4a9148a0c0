/*
 * Pen options dialog: three radio groups whose positions map through SIZES, COLORS and TYPES to
 * the stored penMaxSize, penColor and penType values.
 */
package com.mibezo.oa.ggpdflib.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

/**
 * 手写笔设置：粗细 penMaxSize、颜色 penColor、笔型 penType
 */
public class PenSettingFragment extends SettingFragment {

    private static final int[] SIZES = {5, 10, 15, 20};
    private static final String[] SIZE_LABELS = {"细", "中", "粗", "特粗"};
    private static final int[] TYPES = {0, 1, 2};
    private static final String[] TYPE_LABELS = {"钢笔", "铅笔", "毛笔"};

    private RadioGroup sizeGroup, colorGroup, typeGroup;

    @Override
    String getTitle() {
        return "笔设置";
    }

    @Override
    void addChoices(LinearLayout content, SharedPreferences penInfo) {
        sizeGroup = addChoiceGroup(content, "粗细", SIZE_LABELS,
                indexOf(SIZES, (int) penInfo.getFloat("penMaxSize", 15.0f)));
        colorGroup = addChoiceGroup(content, "颜色", COLOR_LABELS,
                indexOf(COLORS, penInfo.getInt("penColor", Color.BLACK)));
        typeGroup = addChoiceGroup(content, "笔型", TYPE_LABELS,
                indexOf(TYPES, penInfo.getInt("penType", 0)));
    }

    @Override
    void saveChoices(SharedPreferences.Editor editor) {
        // The chosen int size is widened back to a float, so saving replaces any odd stored size
        // with one of SIZES.
        editor.putFloat("penMaxSize", SIZES[checkedIndex(sizeGroup)]);
        editor.putInt("penColor", COLORS[checkedIndex(colorGroup)]);
        editor.putInt("penType", TYPES[checkedIndex(typeGroup)]);
    }
}

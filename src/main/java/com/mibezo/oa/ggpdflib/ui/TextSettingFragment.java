/*
 * Text options dialog: two radio groups mapped through COLORS and SIZES to text_setting_color and
 * text_setting_size in pen_info.
 */
package com.mibezo.oa.ggpdflib.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

/**
 * 文字批注设置：颜色 text_setting_color、字号 text_setting_size
 */
public class TextSettingFragment extends SettingFragment {

    private static final int[] SIZES = {10, 14, 18, 24};
    private static final String[] SIZE_LABELS = {"10", "14", "18", "24"};

    private RadioGroup colorGroup, sizeGroup;

    @Override
    String getTitle() {
        return "文字设置";
    }

    @Override
    void addChoices(LinearLayout content, SharedPreferences penInfo) {
        colorGroup = addChoiceGroup(content, "颜色", COLOR_LABELS,
                indexOf(COLORS, penInfo.getInt("text_setting_color", Color.BLACK)));
        sizeGroup = addChoiceGroup(content, "字号", SIZE_LABELS,
                indexOf(SIZES, penInfo.getInt("text_setting_size", 10)));
    }

    @Override
    void saveChoices(SharedPreferences.Editor editor) {
        // Stored as ints, unlike the pen size, which is a float.
        editor.putInt("text_setting_color", COLORS[checkedIndex(colorGroup)]);
        editor.putInt("text_setting_size", SIZES[checkedIndex(sizeGroup)]);
    }
}

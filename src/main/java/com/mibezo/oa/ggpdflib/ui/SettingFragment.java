/*
 * Base for the settings dialogs: onCreateDialog opens the pen_info preferences, lets the subclass
 * add its radio groups through addChoices, and on OK lets saveChoices write the checked values
 * before notifying the listener. Subclasses keep their groups in fields, so addChoices must run
 * before saveChoices, which the dialog's construction ensures. Radio positions and stored values
 * are matched by index through indexOf and checkedIndex.
 */
package com.mibezo.oa.ggpdflib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mibezo.oa.ggpdflib.R;

/**
 * 批注设置框：选项写入 pen_info，确定后通知监听者
 */
public abstract class SettingFragment extends DialogFragment {

    public interface OnSaveListener {
        void onSaveAction();
    }

    static final String[] COLOR_LABELS = {"黑色", "红色", "蓝色"};
    static final int[] COLORS = {Color.BLACK, Color.RED, Color.BLUE};

    private OnSaveListener onSaveListener;

    public void showFragmentDlg(FragmentManager fragmentManager, String tag, OnSaveListener onSaveListener) {
        // The listener lives only in this field; a dialog shown through show() alone leaves it
        // null, which onClick checks.
        this.onSaveListener = onSaveListener;
        show(fragmentManager, tag);
    }

    abstract String getTitle();

    /** 按当前设置添加各组选项 */
    abstract void addChoices(LinearLayout content, SharedPreferences penInfo);

    /** 保存所选项 */
    abstract void saveChoices(SharedPreferences.Editor editor);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences penInfo = getActivity().getSharedPreferences("pen_info", Context.MODE_PRIVATE);
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        addChoices(content, penInfo);

        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(getTitle())
                .setView(content)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = penInfo.edit();
                        saveChoices(editor);
                        // apply writes to disk later, but the new values are already in memory, so
                        // the listener reads them at once.
                        editor.apply();
                        if (onSaveListener != null) {
                            onSaveListener.onSaveAction();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }

    /**
     * 添加一组单选项，选中与当前值相同的一项
     */
    RadioGroup addChoiceGroup(LinearLayout content, String title, String[] labels, int checkedIndex) {
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        content.addView(titleView);
        RadioGroup group = new RadioGroup(getActivity());
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(getActivity());
            // Ids are the option index plus one, and checkedIndex subtracts it again: the third
            // button has id 3 and index 2.
            button.setId(i + 1);
            button.setText(labels[i]);
            group.addView(button);
        }
        // A stored value missing from the options gives -1, which checks the first button, so
        // every group starts with one checked and checkedIndex gets a valid index.
        group.check(Math.max(checkedIndex, 0) + 1);
        content.addView(group);
        return group;
    }

    static int checkedIndex(RadioGroup group) {
        return group.getCheckedRadioButtonId() - 1;
    }

    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        // -1 when absent; addChoiceGroup turns this into the first option.
        return -1;
    }
}

/*
 * Dialog for a text annotation's content plus a hide-name checkbox. showFragmentDlg stores the
 * annotation whose current content pre-fills the field, then shows the dialog. On OK the text goes
 * to the listener when one is set, otherwise straight to the hosting activity by annotation id;
 * cancel reaches only a listener.
 */
package com.mibezo.oa.ggpdflib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mibezo.oa.ggpdflib.R;
import com.kinggrid.iapppdf.ui.viewer.IAppPDFActivity;
import com.kinggrid.pdfservice.Annotation;

/**
 * 文字批注输入框：批注内容及“隐藏我的名字”。没有监听时（阅读器中的批注），确定后把新内容交给阅读器。
 */
public class TextInputFragment extends DialogFragment {

    private Annotation annotation;
    private OnClickItemListener onClickItemListener;

    public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
        this.onClickItemListener = onClickItemListener;
    }

    public void showFragmentDlg(Annotation annotation, FragmentManager fragmentManager, String tag) {
        // Set before show, because onCreateDialog reads it; a dialog shown without this method has
        // no annotation to read.
        this.annotation = annotation;
        show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setHint("请输入批注内容");
        input.setText(annotation.getAnnoContent());
        final CheckBox hideName = new CheckBox(getActivity());
        hideName.setText("隐藏我的名字");
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(input);
        content.addView(hideName);

        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("文字批注")
                .setView(content)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String txt = input.getText().toString();
                        // Without a listener the hosting activity must be an IAppPDFActivity, or
                        // the cast throws ClassCastException, and the hide-name choice is dropped
                        // on that path.
                        if (onClickItemListener != null) {
                            onClickItemListener.onOkAction(txt, hideName.isChecked());
                        } else {
                            ((IAppPDFActivity) getActivity()).updateTextAnnotContent(annotation.getAnnotId(), txt);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickItemListener != null) {
                            // Passes the text as typed; with no listener, cancel just closes the
                            // dialog.
                            onClickItemListener.onCancelAction(input.getText().toString());
                        }
                    }
                })
                .create();
    }
}

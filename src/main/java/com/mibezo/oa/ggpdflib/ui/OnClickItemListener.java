/*
 * Gets the typed text and hide-name choice on OK, or the text on cancel.
 */
package com.mibezo.oa.ggpdflib.ui;

/**
 * 文字输入框的确定、取消回调
 */
public interface OnClickItemListener {

    void onOkAction(String txt, boolean hideName);

    void onCancelAction(String txt);
}

package com.mibezo.oa.ggpdflib;

import static com.mibezo.oa.ggpdflib.PreviewScreen.CANCEL;
import static com.mibezo.oa.ggpdflib.PreviewScreen.OK;
import static com.mibezo.oa.ggpdflib.PreviewScreen.answerDialog;
import static com.mibezo.oa.ggpdflib.PreviewScreen.dialogView;
import static com.mibezo.oa.ggpdflib.PreviewScreen.viewerCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mibezo.oa.ggpdflib.ui.FontTextView;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import cn.com.mibezo.HostTest;

@RunWith(RobolectricTestRunner.class)
public class PreviewToolsTest extends HostTest {

    private static final List<Integer> FIRST_MENU = Arrays.asList(R.drawable.ic_pdf_txt_f,
            R.drawable.ic_pdf_pen_f, R.drawable.ic_pdf_hide_f, R.drawable.ic_pdf_close_f);


    /** The user name that the text view shows under its text. */
    private static String signature(FontTextView textView) throws Exception {
        Field userName = FontTextView.class.getDeclaredField("userName");
        userName.setAccessible(true);
        return (String) userName.get(textView);
    }

    @Test
    public void hideAndShowToggleTheAnnotations() throws Exception {
        PreviewScreen preview = open();

        preview.click(R.drawable.ic_pdf_hide_f);
        assertEquals("内容已隐藏", ShadowToast.getTextOfLatestToast());
        assertEquals("[false]", viewerCalls("setAllAnnotationsVisible").get(0));
        preview.click(R.drawable.ic_pdf_show_f);
        assertEquals("内容已显示", ShadowToast.getTextOfLatestToast());
        assertEquals("[true]", viewerCalls("setAllAnnotationsVisible").get(1));
        assertEquals(FIRST_MENU, preview.menuIcons());
    }

    @Test
    public void handwritingSwapsTheMenuAndAppliesThePenSettings() throws Exception {
        PreviewScreen preview = open();

        preview.click(R.drawable.ic_pdf_pen_f);
        assertEquals(Arrays.asList(R.drawable.ic_pdf_save_f, R.drawable.ic_pdf_sign_settings_f,
                R.drawable.ic_pdf_undo_f, R.drawable.ic_pdf_redo_f, R.drawable.ic_pdf_delete_f,
                R.drawable.ic_pdf_erase, R.drawable.ic_pdf_back_f), preview.menuIcons());
        assertEquals(1, viewerCalls("openHandwriteAnnotation").size());

        preview.click(R.drawable.ic_pdf_sign_settings_f);
        dialogView("特粗").performClick();
        dialogView("红色").performClick();
        dialogView("铅笔").performClick();
        answerDialog(OK);
        SharedPreferences penInfo = preview.activity.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
        assertEquals(20f, penInfo.getFloat("penMaxSize", 0), 0);
        assertEquals(Color.RED, penInfo.getInt("penColor", 0));
        assertEquals(1, penInfo.getInt("penType", 0));
        assertEquals("[20.0, " + Color.RED + ", 1]", viewerCalls("setPenInfo").get(1));

        preview.click(R.drawable.ic_pdf_undo_f);
        preview.click(R.drawable.ic_pdf_redo_f);
        assertEquals(1, viewerCalls("doUndoHandwriteInfo").size() * viewerCalls("doRedoHandwriteInfo").size());
        preview.click(R.drawable.ic_pdf_delete_f);
        assertEquals(0, viewerCalls("doClearHandwriteInfo").size());
        assertEquals(preview.activity.getString(R.string.dlg_msg_sign_clean), answerDialog(OK));
        assertEquals(1, viewerCalls("doClearHandwriteInfo").size());

        preview.click(R.drawable.ic_pdf_erase);
        assertEquals(Arrays.asList(R.drawable.ic_pdf_close_f), preview.menuIcons());
        assertEquals("[true]", viewerCalls("setErasureMode").get(0));
        preview.click(R.drawable.ic_pdf_close_f);
        assertEquals(7, preview.menuIcons().size());

        preview.click(R.drawable.ic_pdf_save_f);
        assertEquals("没有保存内容", ShadowToast.getTextOfLatestToast());
        preview.click(R.drawable.ic_pdf_back_f);
        assertEquals(FIRST_MENU, preview.menuIcons());
        assertEquals(1, viewerCalls("doCloseHandwriteInfo").size());
    }

    @Test
    public void aTextIsTypedStyledEditedAndSavedAsAnImage() throws Exception {
        PreviewScreen preview = open();
        preview.click(R.drawable.ic_pdf_txt_f);
        assertEquals(Arrays.asList(R.drawable.ic_pdf_save_f, R.drawable.ic_pdf_sign_settings_f,
                R.drawable.ic_pdf_close_f), preview.menuIcons());
        assertEquals(1, viewerCalls("lockScreen").size());

        ViewGroup page = (ViewGroup) preview.activity.findViewById(R.id.fl_action_menu);
        page.getChildAt(page.getChildCount() - 1)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        PreviewScreen.idle();
        ((EditText) dialogView(EditText.class)).setText("请审阅");
        answerDialog(OK);
        assertEquals("请审阅", preview.activity.textView.getText().toString());
        assertEquals("张三", signature(preview.activity.textView));

        preview.activity.textView.performClick();
        PreviewScreen.idle();
        ((EditText) dialogView("请审阅")).setText("同意");
        ((CheckBox) dialogView("隐藏我的名字")).setChecked(true);
        answerDialog(OK);
        assertEquals("同意", preview.activity.textView.getText().toString());
        assertNull(signature(preview.activity.textView));

        preview.click(R.drawable.ic_pdf_sign_settings_f);
        dialogView("蓝色").performClick();
        dialogView("24").performClick();
        answerDialog(OK);
        assertEquals(Color.BLUE, preview.activity.textView.getCurrentTextColor());
        assertEquals(24 * preview.activity.getResources().getDisplayMetrics().scaledDensity,
                preview.activity.textView.getTextSize(), 0.01);
        assertEquals(24, preview.activity.getSharedPreferences("pen_info", Context.MODE_PRIVATE)
                .getInt("text_setting_size", 0));

        preview.click(R.drawable.ic_pdf_close_f);
        assertEquals("有未保存的签批，是否退出", answerDialog(CANCEL));
        preview.click(R.drawable.ic_pdf_save_f);
        assertEquals(FIRST_MENU, preview.menuIcons());
        File[] images = new File(preview.activity.getCacheDir(), "gg_pdf_cache").listFiles();
        assertEquals(1, images.length);
        assertTrue(images[0].getName().endsWith(".png") && images[0].length() > 0);
    }

    @Test
    public void closeWithASavePathSavesTheDocumentThenTellsThePage() throws Exception {
        PreviewScreen preview = open();
        preview.click(R.drawable.ic_pdf_close_f);
        assertTrue(preview.activity.isFinishing());

        options.put("submitBtnShow", true);
        preview = open();
        preview.click(R.drawable.ic_pdf_close_f);
        String saveAsPath = preview.activity.getIntent().getStringExtra("saveAsPath");
        assertEquals("[" + saveAsPath + "]", viewerCalls("saveAsDocument").get(0));
        assertFalse(preview.activity.isFinishing());

        preview.activity.sendBroadcast(new Intent("com.kinggrid.iapppdf.broadcast.saveaspdf"));
        PluginResult closed = host.previewCallback.next();
        assertFalse(new JSONObject(closed.getMessage()).getBoolean("submitFlag"));
        assertTrue(preview.activity.isFinishing());
    }

    @Test
    public void theBackKeyAsksBeforeClosing() throws Exception {
        PreviewScreen preview = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertTrue(preview.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("是否退出", answerDialog(CANCEL));
        assertFalse(preview.activity.isFinishing());
        preview.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        answerDialog(OK);
        assertTrue(preview.activity.isFinishing());

        options.put("submitBtnShow", true);
        preview = open();
        preview.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        answerDialog(OK);
        assertEquals(1, viewerCalls("saveAsDocument").size());
    }
}

/*
 * Runs a PDF viewer screen on top of the inherited viewer activity, adding a floating toolbar for
 * handwriting, placed text, hiding annotations, and saving or submitting the document. Annotations
 * are loaded from the server over HTTP, and edits reported by the viewer's callbacks are posted
 * back the same way. Results leave the OkHttp threads as permission-bound broadcasts, which the
 * inner receiver handles on the main thread to draw annotations, show toasts and hide the progress
 * dialog. In meeting mode, the host also forwards each change over the socket listener, and a
 * follower reloads when told to. Mode changes swap button sets inside one FloatingActionsMenu, and
 * shared flags keep echoes, reloads and closing in order.
 */
package com.mibezo.oa.ggpdflib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.mibezo.oa.ggpdflib.ui.FontTextView;
import com.mibezo.oa.ggpdflib.ui.OnClickItemListener;
import com.mibezo.oa.ggpdflib.ui.PenSettingFragment;
import com.mibezo.oa.ggpdflib.ui.TextSettingFragment;
import com.mibezo.oa.ggpdflib.utils.AnnotUtil;
import com.mibezo.oa.ggpdflib.utils.OkHttpUtil;
import com.mibezo.oa.ggpdflib.utils.PdfAnnotListenner;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.kinggrid.iapppdf.ui.viewer.IAppPDFActivity;
import com.kinggrid.iapppdf.ui.viewer.PDFHandWriteView;
import com.kinggrid.iapppdf.ui.viewer.ViewerActivityController;
import com.kinggrid.pdfservice.Annotation;
import com.kinggrid.pdfservice.PageViewMode;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * PDF展示主界面
 */
public class PdfPreviewContent extends IAppPDFActivity implements PdfConstants {
    public static final String TAG = "PdfPreviewContent";

    /**
     * Container handed to super.initPDFView; the text-annotation overlay is also added to and
     * removed from this same layout.
     */
    private FrameLayout actionMenuLayout;
    private FloatingActionsMenu actionsMenu;
    /**
     * Created only after the toolbar and listeners are set up, because their closures read it at
     * event time, not at build time. Its annotation list is the local copy of server data read by
     * the receiver and the update callback.
     */
    private AnnotUtil annotUtil;        // 基本业务处理
    /**
     * Every button is built once in initToolBar and only moved in and out of actionsMenu, so the
     * normal, text and handwriting sets are never in the menu together.
     */
    private FloatingActionButton annotVisibleItem, synchDataItem, handWriteItem,
            saveAndSubmitItem, closeViewItem;
    public FloatingActionButton btnTextInput, btnTextClose, btnTextSetting, btnTextSave,
            btnClose, btnSave, btnUndo, btnRedo, btnClear, btnPen, btnErase;
    private RelativeLayout handWriteViewContent, textViewContent;
    /**
     * Replaced each time handwriting mode is entered and null before the first entry; the
     * handwriting buttons dereference it unchecked, which is fine only because they are added to
     * the menu after it is assigned.
     */
    private PDFHandWriteView handWriteView;     // 手写签署区域
    /**
     * Non-null only from addTextView until exitTextInput or a handwriting insert callback clears
     * it; several handlers treat null as "no text placed yet".
     */
    public FontTextView textView;               // 文字批注编辑框
    private PdfAnnotListenner websocketUtil;    // WebSocket数据同步
    private PdfPreviewBroadcastReceiver broadcastReceiver;  // 监听websocket线程
    /**
     * Read here under the keys penMaxSize, penColor, penType, text_setting_color and
     * text_setting_size, each with a default when absent.
     */
    private SharedPreferences penSettingData;   // 保存手写触控笔的粗细等信息
    public Typeface simsunTypeface;
    private ProgressDialog progressDialog;
    private String userId, deviceId, userKey, pdfId, meetingId, recordId, serverUrl, webSocketUrl,
            businessId;
    /**
     * Defaults matter when an extra is missing: isReadonly true means no annotation tools, and
     * isFollow true means a meeting participant starts in following mode. closeFlag marks that a
     * save-as was started to close the screen; submitFlag is set only by the submit button and is
     * passed on with the result.
     */
    private Boolean isHost = false, isFollow = true, isReadonly = true, meetingMode = false, isEncoding = true,
            penOnly = false, submitBtnShow = false, submitFlag = false, closeFlag = false;
    /**
     * websocketUpdate and websocketDelete are one-shot markers set by the receiver before it
     * applies a remote change, so the matching viewer callback skips re-posting it.
     * isAnnotAllLoaded stops findAllAnnotData from fetching twice.
     */
    private boolean isAnnotVisible = true, isAnnotAllLoaded = false,
            eraseFlag = false, textInsertFlag = false, websocketUpdate = false, websocketDelete = false,
            canMove = true, isOnCreate = false;
    /**
     * Written by the add-annot touch listener in PDF coordinates; in this class they are only
     * logged.
     */
    private float textPdfX, textPdfY;  // 插入文字在文档中的坐标
    /**
     * Null means no submit button, and closing simply finishes instead of saving a copy.
     */
    private String saveAsPath = null;   // 回传文件的路径

    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        try {
            // Re-entry guard only: the finally block resets it, so it blocks a nested call made
            // while this method is still running, not a later second creation.
            if (isOnCreate) {
                return;
            }
            isOnCreate = true;

            super.onCreateImpl(savedInstanceState);
            context = this;
            setContentView(R.layout.activity_pdf_preview);
            actionMenuLayout = findViewById(R.id.fl_action_menu);
            initPDFParams();            // 获取跳转传递的参数
            super.initPDFView(actionMenuLayout);
            initToolBar();
            // Listeners must be in place before pages finish loading, because the load-finished
            // callback is what triggers the first annotation fetch.
            initParentListener();       // 监听父类方法
            initBroadcastReceiver();    // 注册监听websocket线程
            annotUtil = new AnnotUtil(getFragmentManager(), PdfPreviewContent.this,
                    userName, userId, userKey, pdfId);
            // Needs annotUtil, which is why it runs after the constructor above.
            initWebSocket();

            simsunTypeface = Typeface.createFromAsset(getAssets(), "simsun.ttc");
            penSettingData = context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);

            // Any exception above skips this line, leaving progressDialog null, which is why
            // showProgressDialog and hideProgressDialog check for null.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在加载");
            progressDialog.setCancelable(true);
        } catch (Exception e) {
            // Errors are only printed; the screen stays open with whatever part of setup finished.
            e.printStackTrace();
        } finally {
            isOnCreate = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the key-down of Back and asks for confirmation; confirming either saves a
        // copy and closes (when a save path was given) or finishes directly. Every other key
        // returns false, so it is reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage("是否退出");
            builder.setTitle(getString(R.string.dialog_title));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (submitBtnShow) {
                        saveAndClosePdf();
                    } else {
                        finish();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            // Not cancelable, so the dialog can only be closed with one of its two buttons.
            dialog.setCancelable(false);
            dialog.show();
            return true;
        }

        return false;
    }

    private void initWebSocket() {
        // A socket listener starts only in an editable meeting that has a record id, for the host
        // or a following participant. The sync button calls this again when following is turned
        // back on, creating a fresh listener each time.
        if (meetingMode && !isReadonly
                && (isFollow || isHost) && recordId != null) {
            websocketUtil = new PdfAnnotListenner();
            websocketUtil.startRunning(this, webSocketUrl, annotUtil);
        }
    }

    private void initPDFParams() {
        // Copies each extra only when present, so fields without an extra keep their declared
        // defaults; string fields stay null.
        Intent entryIntent = getIntent();
        if (entryIntent.hasExtra("userName")) {
            userName = entryIntent.getStringExtra("userName");
        }
        if (entryIntent.hasExtra("userId")) {
            userId = entryIntent.getStringExtra("userId");
        }
        if (entryIntent.hasExtra("deviceId")) {
            deviceId = entryIntent.getStringExtra("deviceId");
        }
        if (entryIntent.hasExtra("ukey")) {
            userKey = entryIntent.getStringExtra("ukey");
        }
        if (entryIntent.hasExtra("pdfId")) {
            pdfId = entryIntent.getStringExtra("pdfId");
        }
        if (entryIntent.hasExtra("meetingId")) {
            meetingId = entryIntent.getStringExtra("meetingId");
        }
        if (entryIntent.hasExtra("recordId")) {
            recordId = entryIntent.getStringExtra("recordId");
        }
        if (entryIntent.hasExtra("iPdfLicence")) {
            copyRight = entryIntent.getStringExtra("iPdfLicence");
        }
        if (entryIntent.hasExtra("serverUrl")) {
            serverUrl = entryIntent.getStringExtra("serverUrl");
        }
        if (entryIntent.hasExtra("webSocketUrl")) {
            webSocketUrl = entryIntent.getStringExtra("webSocketUrl");
        }
        if (entryIntent.hasExtra("isHost")) {
            isHost = entryIntent.getBooleanExtra("isHost", false);
        }
        if (entryIntent.hasExtra("isReadonly")) {
            isReadonly = entryIntent.getBooleanExtra("isReadonly", true);
        }
        if (entryIntent.hasExtra("isMeetingMode")) {
            meetingMode = entryIntent.getBooleanExtra("isMeetingMode", false);
        }

        if (entryIntent.hasExtra("isEncoding")) {
            isEncoding = entryIntent.getBooleanExtra("isEncoding", true);
        }

        if (entryIntent.hasExtra("saveAsPath")) {
            saveAsPath = entryIntent.getStringExtra("saveAsPath");
        }

        if (entryIntent.hasExtra("penOnly")) {
            penOnly = entryIntent.getBooleanExtra("penOnly", false);
        }

        // The submit button and the save-on-close path both depend only on whether a save path was
        // passed.
        submitBtnShow = saveAsPath != null;
        if (entryIntent.hasExtra("businessId")) {
            businessId = entryIntent.getStringExtra("businessId");
        }

        // 101: 垂直滚动, 102: 单页水平
        int pageMode = entryIntent.getIntExtra("viewModeKey", 102);
        switch (pageMode) {
            case 101:
                pageViewMode = PageViewMode.VSCROLL;
                break;
            case 102:
                pageViewMode = PageViewMode.SINGLEH;
                break;
        }

        if (entryIntent.hasExtra("screenOrientation")) {
            // Only the exact strings screenLand and screenPort change orientation; anything else
            // is ignored.
            String orientation = entryIntent.getStringExtra("screenOrientation");
            if ("screenLand".equals(orientation)) {
                setScreenLand();
            } else if ("screenPort".equals(orientation)) {
                setScreenPort();
            }
        }
    }

    private void initToolBar() {
        // Builds every button up front, but only the set chosen at the end of this method is added
        // to the menu at first.
        actionsMenu = findViewById(R.id.action_menu);

        handWriteItem = new FloatingActionButton(context);
        handWriteItem.setSize(FloatingActionButton.SIZE_NORMAL);
        handWriteItem.setIcon(R.drawable.ic_pdf_pen_f);
        handWriteItem.setColorNormalResId(R.color.pdf_btn_white);
        handWriteItem.setColorPressedResId(R.color.pdf_btn_press_white);
        handWriteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //停止滑动
                if (!getController().getView().isScrollFinished()) {
                    getController().getView().forceFinishScroll();
                }

                // A new signature layout is inflated on every entry, so strokes from an earlier
                // session never carry over.
                handWriteViewContent = (RelativeLayout) View
                        .inflate(context,
                                R.layout.pdf_signature_dlg,
                                null);
                handWriteView = handWriteViewContent
                        .findViewById(R.id.gg_sign_view);

                handWriteView.setCopyRight(PdfPreviewContent.this,
                        copyRight);
                // Pen-only mode follows the penOnly extra; erase mode turns it off and restores it
                // on exit.
                handWriteView.setSupportEbenT7Mode(penOnly);
                setPenSettingData();
                showHandWriteBtns();
                openHandwriteAnnotation(handWriteViewContent, handWriteView);
                Toast.makeText(context, "已进入手写批注模式",
                        Toast.LENGTH_SHORT).show();
            }
        });

        //文字批注工具
        btnTextInput = new FloatingActionButton(context);
        btnTextInput.setSize(FloatingActionButton.SIZE_NORMAL);
        btnTextInput.setIcon(R.drawable.ic_pdf_txt_f);
        btnTextInput.setColorNormalResId(R.color.pdf_btn_white);
        btnTextInput.setColorPressedResId(R.color.pdf_btn_press_white);
        btnTextInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a placement is already pending. Entering locks the screen, sets
                // zoom to 1.0 and sets textInsertFlag before the overlay appears.
                if (!textInsertFlag) {
                    toggleTextInputMode(true);
                    textViewContent = (RelativeLayout) View.inflate(context, R.layout.pdf_text_layout, null);
                    textViewContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            Log.d(TAG, "x : " + event.getX() + " y : " + event.getY() +
                                    ",screenWidth " + screenWidth + ",screenHeight " + screenHeight);

                            boolean consumed;
                            if (textInsertFlag) {
                                annotUtil.addTextAnnot(event.getX(), event.getY());
                                consumed = false;
                            } else {
                                consumed = true;
                            }
                            return consumed;
                        }
                    });
                    actionMenuLayout.addView(textViewContent);
                    openTextAnnotation();

                    showTextModelBtn();
                }
            }
        });

        btnTextClose = new FloatingActionButton(context);
        btnTextClose.setSize(FloatingActionButton.SIZE_NORMAL);
        btnTextClose.setIcon(R.drawable.ic_pdf_close_f);
        btnTextClose.setColorNormalResId(R.color.pdf_btn_white);
        btnTextClose.setColorPressedResId(R.color.pdf_btn_press_white);
        btnTextClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before discarding only when a text view exists; with nothing placed it
                // exits at once.
                if (textView != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setMessage("有未保存的签批，是否退出");
                    builder.setTitle(getString(R.string.dialog_title));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //关闭输入框，关闭批注模式
                            exitTextInput();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    exitTextInput();
                }
            }
        });

        btnTextSetting = new FloatingActionButton(context);
        btnTextSetting.setSize(FloatingActionButton.SIZE_NORMAL);
        btnTextSetting.setIcon(R.drawable.ic_pdf_sign_settings_f);
        btnTextSetting.setColorNormalResId(R.color.pdf_btn_white);
        btnTextSetting.setColorPressedResId(R.color.pdf_btn_press_white);
        btnTextSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are saved whether or not text exists; the callback only restyles an
                // existing text view, with black and size 10 as defaults.
                annotUtil.openTextSetting(new TextSettingFragment.OnSaveListener() {
                    @Override
                    public void onSaveAction() {
                        // 尚未插入文字时只保存设置
                        if (textView == null) {
                            return;
                        }
                        int color = penSettingData.getInt("text_setting_color", Color.BLACK);
                        int size = penSettingData.getInt("text_setting_size", 10);

                        textView.setTextColor(color);
                        textView.setTextSize(size);
                        textView.invalidate();
                    }
                });
            }
        });

        btnTextSave = new FloatingActionButton(context);
        btnTextSave.setSize(FloatingActionButton.SIZE_NORMAL);
        btnTextSave.setIcon(R.drawable.ic_pdf_save_f);
        btnTextSave.setColorNormalResId(R.color.pdf_btn_white);
        btnTextSave.setColorPressedResId(R.color.pdf_btn_press_white);
        btnTextSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While textInsertFlag is still set, no position has been picked yet, so saving is
                // refused with a prompt to tap the page.
                if (textInsertFlag) {
                    Toast.makeText(PdfPreviewContent.this, "请点击需要插入批注的位置", Toast.LENGTH_SHORT).show();

                } else {
                    // Leaves text mode first, then bakes the text into the page, so getPageZoom
                    // below reads the zoom as it stands after unlocking.
                    toggleTextInputMode(false);
                    actionMenuLayout.removeView(textViewContent);
                    removeTextModeBtn();
                    addActionBtns();

                    if (textView != null) {
                        // chopSize is added back to undo the offset applied in addTextView.
                        // Example: a tap at (200, 300) with chopSize 20 places the view at (180,
                        // 280), and this recovers (200, 300) for the conversion.
                        float[] xy = getInsertXY(textView.getX() + textView.chopSize,
                                textView.getY() + textView.chopSize, true, 0);

                        File file = textView.convertToImageFile(false);
                        // The image is inserted only when a file was produced and neither
                        // converted coordinate is -1.
                        if (file != null && xy[0] != -1.0F && xy[1] != -1.0F) {
                            // Removes the border margin on both sides, then converts pixels to
                            // page units. Example: width 300, chopSize 20, density 2 and zoom 1
                            // give (300 - 40) / 2 / 1 = 130.
                            float w = (textView.getWidth() - textView.chopSize * 2) / DM.density / getPageZoom();
                            float h = (textView.getHeight() - textView.chopSize * 2) / DM.density / getPageZoom();
                            pdfEditManager.insertImageByPos(file.getAbsolutePath(),
                                    getCurrentPageNo(), xy[0], xy[1], w, h, userName);
                        }
                    }
                }
            }
        });

        annotVisibleItem = new FloatingActionButton(context);
        annotVisibleItem.setSize(FloatingActionButton.SIZE_NORMAL);
        annotVisibleItem.setIcon(R.drawable.ic_pdf_hide_f);
        annotVisibleItem.setColorNormalResId(R.color.pdf_btn_white);
        annotVisibleItem.setColorPressedResId(R.color.pdf_btn_press_white);
        annotVisibleItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示、隐藏批注
                isAnnotVisible = !isAnnotVisible;
                setAllAnnotationsVisible(isAnnotVisible);
                refreshDocument();
                String showType;
                if (isAnnotVisible) {
                    annotVisibleItem.setIcon(R.drawable.ic_pdf_hide_f);
                    showType = "内容已显示";
                } else {
                    annotVisibleItem.setIcon(R.drawable.ic_pdf_show_f);
                    showType = "内容已隐藏";
                }
                Toast.makeText(context, showType,
                        Toast.LENGTH_SHORT).show();
            }
        });

        closeViewItem = new FloatingActionButton(context);
        closeViewItem.setSize(FloatingActionButton.SIZE_NORMAL);
        closeViewItem.setIcon(R.drawable.ic_pdf_close_f);
        closeViewItem.setColorNormalResId(R.color.pdf_btn_white);
        closeViewItem.setColorPressedResId(R.color.pdf_btn_press_white);
        closeViewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a save path, closing goes through saveAndClosePdf and finishes only once
                // the save-as broadcast arrives; otherwise it finishes at once.
                if (submitBtnShow) {
                    saveAndClosePdf();
                } else {
                    finish();
                }
            }
        });

        // The submit button exists only when a save path was given; addActionBtns and
        // removeActionBtns check the same flag before touching it.
        if (submitBtnShow) {
            saveAndSubmitItem = new FloatingActionButton(context);
            saveAndSubmitItem.setSize(FloatingActionButton.SIZE_NORMAL);
            saveAndSubmitItem.setIcon(R.drawable.ic_submit);
            saveAndSubmitItem.setColorNormalResId(R.color.pdf_btn_white);
            saveAndSubmitItem.setColorPressedResId(R.color.pdf_btn_press_white);
            saveAndSubmitItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the close as a submit, so the receiver reports submitFlag true in its
                    // submit broadcast.
                    submitFlag = true;
                    saveAndClosePdf();
                }
            });
        }

        //手写工具区域
        btnClose = new FloatingActionButton(context);
        btnClose.setSize(FloatingActionButton.SIZE_NORMAL);
        btnClose.setIcon(R.drawable.ic_pdf_back_f);
        btnClose.setColorNormalResId(R.color.pdf_btn_white);
        btnClose.setColorPressedResId(R.color.pdf_btn_press_white);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canSave tells whether there are strokes to lose; only then is a confirmation
                // shown before the handwriting view is closed.
                if (handWriteView.canSave()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setMessage(getString(R.string.dlg_msg_sign_close_check));
                    builder.setTitle(getString(R.string.dialog_title));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeSignView();
                            Toast.makeText(context, "已关闭手写批注模式",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    closeSignView();
                }
            }
        });

        btnSave = new FloatingActionButton(context);
        btnSave.setSize(FloatingActionButton.SIZE_NORMAL);
        btnSave.setIcon(R.drawable.ic_pdf_save_f);
        btnSave.setColorNormalResId(R.color.pdf_btn_white);
        btnSave.setColorPressedResId(R.color.pdf_btn_press_white);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A press with strokes while insertVertorFlag is non-zero does nothing. The flag
                // is set on the worker thread so that a second save is refused while one is
                // running.
                if (handWriteView.canSave()) {
                    //没有插入矢量图片任务执行时才保存
                    if (insertVertorFlag == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder.setMessage(getString(R.string.dlg_msg_sign_save));
                        builder.setTitle(getString(R.string.dialog_title));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // 保存批注时，显示加载提示
                                showProgressDialog();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        insertVertorFlag = 1;
                                        doSaveHandwriteInfo(true, false, handWriteView);
                                    }
                                }).start();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.show();

                    }

                } else {
                    Toast.makeText(context, "没有保存内容",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnUndo = new FloatingActionButton(context);
        btnUndo.setSize(FloatingActionButton.SIZE_NORMAL);
        btnUndo.setIcon(R.drawable.ic_pdf_undo_f);
        btnUndo.setColorNormalResId(R.color.pdf_btn_white);
        btnUndo.setColorPressedResId(R.color.pdf_btn_press_white);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handWriteView.doUndoHandwriteInfo();
            }
        });

        btnRedo = new FloatingActionButton(context);
        btnRedo.setSize(FloatingActionButton.SIZE_NORMAL);
        btnRedo.setIcon(R.drawable.ic_pdf_redo_f);
        btnRedo.setColorNormalResId(R.color.pdf_btn_white);
        btnRedo.setColorPressedResId(R.color.pdf_btn_press_white);
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handWriteView.doRedoHandwriteInfo();
            }
        });

        btnClear = new FloatingActionButton(context);
        btnClear.setSize(FloatingActionButton.SIZE_NORMAL);
        btnClear.setIcon(R.drawable.ic_pdf_delete_f);
        btnClear.setColorNormalResId(R.color.pdf_btn_white);
        btnClear.setColorPressedResId(R.color.pdf_btn_press_white);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing removes all strokes, so it is always confirmed, even when nothing is
                // drawn.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setMessage(getString(R.string.dlg_msg_sign_clean));
                builder.setTitle(getString(R.string.dialog_title));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handWriteView.doClearHandwriteInfo();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        });

        btnPen = new FloatingActionButton(context);
        btnPen.setSize(FloatingActionButton.SIZE_NORMAL);
        btnPen.setIcon(R.drawable.ic_pdf_sign_settings_f);
        btnPen.setColorNormalResId(R.color.pdf_btn_white);
        btnPen.setColorPressedResId(R.color.pdf_btn_press_white);
        btnPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PenSettingFragment penSettingFragment = new PenSettingFragment();
                penSettingFragment.showFragmentDlg(
                        getFragmentManager(), "penSettingFragment", new PenSettingFragment.OnSaveListener() {
                            @Override
                            public void onSaveAction() {
                                // Re-applies the stored pen width, color and type to the current
                                // handwriting view once the fragment reports a save.
                                setPenSettingData();
                            }
                        });
            }
        });

        btnErase = new FloatingActionButton(context);
        btnErase.setSize(FloatingActionButton.SIZE_NORMAL);
        btnErase.setIcon(R.drawable.ic_pdf_erase);
        btnErase.setColorNormalResId(R.color.pdf_btn_white);
        btnErase.setColorPressedResId(R.color.pdf_btn_press_white);
        btnErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering erase mode removes all handwriting buttons, then adds back only
                // btnErase with a close icon, so leaving erase mode is the only action offered.
                // Leaving removes it and re-adds the full set, putting it back in its usual place.
                eraseFlag = !eraseFlag;
                handWriteView.setErasureMode(eraseFlag);

                // 是否进入橡皮擦模式
                if (eraseFlag) {
                    Toast.makeText(context, "已进入橡皮擦模式", Toast.LENGTH_LONG).show();
                    handWriteView.setSupportEbenT7Mode(false);
                    removeHandWriteBtns();
                    btnErase.setIcon(R.drawable.ic_pdf_close_f);
                    actionsMenu.addButton(btnErase);
                } else {
                    Toast.makeText(context, "已退出橡皮擦模式", Toast.LENGTH_LONG).show();
                    handWriteView.setSupportEbenT7Mode(penOnly);
                    btnErase.setIcon(R.drawable.ic_pdf_erase);
                    actionsMenu.removeButton(btnErase);
                    addHandWriteBtns();
                }
            }
        });

        //会议同步
        synchDataItem = findViewById(R.id.ac_btn_synch);
        // The icon set here depends on isFollow, but the next line sets the disabled-sync icon in
        // every case.
        if (isFollow) {
            synchDataItem.setIcon(R.drawable.ic_sync_disabled_f);
        } else {
            synchDataItem.setIcon(R.drawable.ic_sync_data_f);
        }
        synchDataItem.setIcon(R.drawable.ic_sync_disabled_f);
        synchDataItem.setColorNormalResId(R.color.pdf_btn_white);
        synchDataItem.setColorPressedResId(R.color.pdf_btn_press_white);
        synchDataItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning following on opens a socket when the initWebSocket conditions hold,
                // hides the toolbar, and forces a full annotation reload by clearing
                // isAnnotAllLoaded. Turning it off closes the socket and shows the toolbar again.
                isFollow = !isFollow;
                if (isFollow) {
                    synchDataItem.setIcon(R.drawable.ic_sync_disabled_f);
                    initWebSocket();
                    Toast.makeText(context, "正在同步阅读", Toast.LENGTH_SHORT).show();
                    actionsMenu.setVisibility(View.INVISIBLE);
                    isAnnotAllLoaded = false;
                    findAllAnnotData();
                } else {
                    synchDataItem.setIcon(R.drawable.ic_sync_data_f);
                    if (websocketUtil != null) {
                        websocketUtil.closeSocket();
                    }
                    Toast.makeText(context, "已取消同步阅读", Toast.LENGTH_SHORT).show();
                    actionsMenu.setVisibility(View.VISIBLE);
                }
            }
        });

        // Read-only users get only the visibility and close buttons. In an editable meeting, a
        // non-host participant with a record id who is following sees the sync button, and the
        // toolbar stays hidden until following is turned off.
        if (!isReadonly) {   // 可批注
            if (meetingMode) { // 编辑会议模式界面
                addActionBtns();
                if (!isHost && recordId != null && isFollow) {
                    synchDataItem.setVisibility(View.VISIBLE);
                    actionsMenu.setVisibility(View.INVISIBLE);
                }
            } else {
                addActionBtns();
            }
        } else { //只读; 不能进入手写模式
            actionsMenu.addButton(annotVisibleItem);
            actionsMenu.addButton(closeViewItem);
        }
    }

    private void toggleTextInputMode(boolean isTextInput) {
        // Entering also forces zoom to 1.0 and disables zooming, so the overlay's screen
        // coordinates line up with the page while text is placed.
        if (isTextInput) {
            lockScreen();
            zoomEnable = false;
            setPageZoom(1.0f);
            isLocked = true;
            textInsertFlag = true;
        } else {
            unLockScreen();
            zoomEnable = true;
            isLocked = false;
            textInsertFlag = false;
        }
    }

    private void setPenSettingData() {
        // Defaults when nothing is stored: width 15.0, black, type 0.
        float maxSize = penSettingData.getFloat("penMaxSize", 15.0f);
        int penColor = penSettingData.getInt("penColor", Color.BLACK);
        int penType = penSettingData.getInt("penType", 0);

        handWriteView.setPenInfo(maxSize, penColor, penType);
    }

    private void closeSignView() {
        // Closes the handwriting view only if it was ever opened; the normal toolbar is restored
        // either way.
        if (handWriteViewContent != null && handWriteView != null) {
            doCloseHandwriteInfo(handWriteViewContent, handWriteView);
        }

        showActionBtns();
    }

    /**
     * 添加手写工具栏
     */
    private void showHandWriteBtns() {
        // 删除界面按钮，改成手写工具箱
        removeActionBtns();
        addHandWriteBtns();
        // The sync button is hidden only under the same conditions that make it visible in
        // initToolBar, and showActionBtns brings it back.
        if (meetingMode && !isReadonly && !isHost && recordId != null) {
            synchDataItem.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 添加文字批注工具栏
     */
    private void showTextModelBtn() {
        // 删除界面按钮，改成文字批注工具箱
        removeActionBtns();
        addTextModeBtn();
        if (meetingMode && !isReadonly && !isHost && recordId != null) {
            synchDataItem.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 添加文字批注编辑按钮
     */
    private void addTextModeBtn() {
        // Order of addButton calls sets the order of the buttons in the menu.
        actionsMenu.addButton(btnTextSave);
        actionsMenu.addButton(btnTextSetting);
        actionsMenu.addButton(btnTextClose);
    }

    /**
     * 删除文字批注编辑按钮
     */
    private void removeTextModeBtn() {
        actionsMenu.removeButton(btnTextSave);
        actionsMenu.removeButton(btnTextSetting);
        actionsMenu.removeButton(btnTextClose);
    }

    /**
     * 显示出原有工具栏
     */
    private void showActionBtns() {
        // 在界面添加工具栏
        removeHandWriteBtns();
        addActionBtns();
        if (meetingMode && !isReadonly && !isHost && recordId != null) {
            synchDataItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 添加手写编辑时的工具
     */
    private void addHandWriteBtns() {
        // removeHandWriteBtns removes the same seven buttons, so the two methods must be kept in
        // step when a tool is added.
        actionsMenu.addButton(btnSave);
        actionsMenu.addButton(btnPen);
        actionsMenu.addButton(btnUndo);
        actionsMenu.addButton(btnRedo);
        actionsMenu.addButton(btnClear);
        actionsMenu.addButton(btnErase);
        actionsMenu.addButton(btnClose);
    }

    /**
     * 关闭手写编辑状态
     */
    private void removeHandWriteBtns() {
        actionsMenu.removeButton(btnSave);
        actionsMenu.removeButton(btnPen);
        actionsMenu.removeButton(btnUndo);
        actionsMenu.removeButton(btnRedo);
        actionsMenu.removeButton(btnClear);
        actionsMenu.removeButton(btnErase);
        actionsMenu.removeButton(btnClose);
    }

    private void addActionBtns() {
        // The submit button, when present, is added first so it sits ahead of the other actions in
        // the menu.
        if (submitBtnShow) {
            actionsMenu.addButton(saveAndSubmitItem);
        }

        actionsMenu.addButton(btnTextInput);
        actionsMenu.addButton(handWriteItem);
        actionsMenu.addButton(annotVisibleItem);
        actionsMenu.addButton(closeViewItem);
    }

    private void removeActionBtns() {
        if (submitBtnShow) {
            actionsMenu.removeButton(saveAndSubmitItem);
        }
        actionsMenu.removeButton(btnTextInput);
        actionsMenu.removeButton(handWriteItem);
        actionsMenu.removeButton(annotVisibleItem);
        actionsMenu.removeButton(closeViewItem);
    }

    private void exitPreview() {
        // 主持人关闭文档时发送结束连接消息
        if (websocketUtil != null && isHost) {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setRecordId(recordId);
            messageInfo.setMessageType("FinishConnection");
            websocketUtil.sendMessage(JSON.toJSONString(messageInfo));
        }
        // 关闭webSocket连接
        if (websocketUtil != null) {
            websocketUtil.closeSocket();
        }

        // Reached only from onDestroyImpl when isDestroyed is true.
        closeDocument();
        finish();
    }

    @Override
    protected void onDestroyImpl(boolean isDestroyed) {
        // Unregistering the receiver and dismissing the dialog here stops late broadcasts from
        // touching a finished screen, and keeps the dialog window from staying attached to it.
        super.onDestroyImpl(isDestroyed);

        closeReceiver();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if(isDestroyed) {
            exitPreview();
        }
    }

    /**
     * 监听父类的方法
     */
    public void initParentListener() {
        /** 获取加载页面完成回调 */
        getController().setLoadPageFinishedListener(new ViewerActivityController.LoadPageFinishedListener() {
            @Override
            public void onLoadPageFinished() {
                // Fires on every page-load completion, but findAllAnnotData fetches only while
                // isAnnotAllLoaded is false.
                findAllAnnotData();
            }
        });

        super.setOnViewTouchAddAnnotListener(new OnViewTouchAddAnnotListener() {
            @Override
            public void onTouch(float x, float y) {
                Log.d(TAG, "文字批注 x = " + x + ", y = " + y);
                if (isAnnotation) {
                    isAnnotation = false;
                }

                // Keeps the tapped point in PDF coordinates; clearing isAnnotation ends the
                // inherited single-tap annotation state.
                textPdfX = x;
                textPdfY = y;
            }
        });

        super.setOnViewTouchShowAnnotListener(new OnViewTouchShowAnnotListener() {
            @Override
            public void onTouchTextAnnot(Annotation annotInfo) {
                Log.d(TAG, annotInfo.getUnType() + " " + annotInfo.getStyleName());
                // 打开文字编辑界面
                annotUtil.editTextAnnot(annotInfo, null);
            }

            @Override
            public void onTouchSoundAnnot(Annotation annotInfo) {

            }
        });

        super.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageChange(String pageNo) {
                Log.d(TAG, pageNo);
                // Only the host announces page turns; followers get the page number over the
                // socket, and after a reload they ask for it with GetPageNo.
                if (websocketUtil != null && isHost && recordId != null) {
                    MessageInfo messageInfo = new MessageInfo();
                    messageInfo.setMessageData(pageNo);
                    messageInfo.setRecordId(recordId);
                    messageInfo.setMessageType("FilePageChange");
                    websocketUtil.sendMessage(JSON.toJSONString(messageInfo));
                }
            }
        });

        super.setOnSynchronizationOptionListener(new OnSynchronizationOptionListener() {

            @Override
            public void onScroll(int distanceX, int distanceY) {
            }

            public void onScrollFinished(int distanceX, int distanceY, boolean next) {

            }

            @Override
            public void onFling(float velocityX, float velocityY, Rect rect) {
            }

            @Override
            public void onDeleteAnnot(String annotId) {
                Log.d(TAG, "delete annot：" + annotId);
                // A deletion that came in from the socket has already set this flag, so that one
                // callback only clears it and nothing is sent back to the server.
                if (websocketDelete) {
                    websocketDelete = false;
                } else {
                    OkHttpUtil okHttpUtil = OkHttpUtil.initOkHttpClient(isEncoding);
                    showProgressDialog();
                    // The annotation id goes in the query string. On success, the host forwards
                    // the same id as FileAnnotInfoDelete so the other participants remove it too.
                    okHttpUtil.get(serverUrl + "mobile/meeting/annotdelete.mo" + "?annotId=" + annotId, userId, userKey, new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            broadcastIntent("BC_RequestFailure");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is not needed, since only annotId is forwarded, so the
                            // response is closed before the status is checked.
                            response.close();
                            if (!response.isSuccessful()) {
                                broadcastIntent("BC_RequestFailure");
                                return;
                            }
                            broadcastIntent("BC_RequestSuccess");

                            if (websocketUtil != null && isHost) {
                                MessageInfo messageInfo = new MessageInfo();
                                messageInfo.setMessageType("FileAnnotInfoDelete");
                                messageInfo.setRecordId(recordId);
                                messageInfo.setMessageData(annotId);
                                websocketUtil.sendMessage(JSON.toJSONString(messageInfo));
                            }
                        }
                    });
                }
            }

            @Override
            public void onInsertTextAnnot(int pageno, String annotId, float x, float y, String txt, String author, String jsonString) {
                OkHttpUtil okHttpUtil = OkHttpUtil.initOkHttpClient(isEncoding);
                FileAnnotInfo annotInfo = new FileAnnotInfo();
                annotInfo.setAnnotText(txt);
                annotInfo.setAnnotId(annotId);
                annotInfo.setPx(x);
                annotInfo.setPy(y);
                annotInfo.setPageNo(pageno);
                // The author stored is always the current userName, not the author argument passed
                // in.
                annotInfo.setAuthorName(userName);
                annotInfo.setAnnotType("Text");
                getExtraData(annotInfo);

                String postData = "postData=" + JSON.toJSONString(annotInfo);
                showProgressDialog();
                String url = "mobile/meeting/annotsave.mo";
                // The body is form-encoded as a single postData field holding the annotation as
                // JSON.
                okHttpUtil.post(serverUrl + url, userId, userKey, postData, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        broadcastIntent("BC_RequestFailure");

                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, response.toString());
                        if (!response.isSuccessful()) {
                            response.close();
                            broadcastIntent("BC_RequestFailure");
                            return;
                        }
                        broadcastIntent("BC_RequestSuccess");

                        if (websocketUtil != null && isHost) {
                            // The response body is handed over before close, because closing
                            // releases the body stream.
                            websocketUtil.sendMessage(response.body(), recordId);
                        }
                        response.close();
                    }
                });
            }

            @Override
            public void onInsertHandwriteAnnot(int pageno, String annotId, float x, float y, float width, float height,
                                               String imagePath, String imgName, String author, String annotJsonInfo) {

                Log.d(TAG, "onInsertHandwriteAnnot imagePath = " + imagePath + ", imgName = "
                        + imgName + ", author = " + author + ", annotJsonInfo = , annotId = " + annotId
                        + ", x = " + x + ", y = " + y + ", w = " + width + ", h = " + height);

                FileAnnotInfo annotInfo = new FileAnnotInfo();
                annotInfo.setAnnotHeight(height);
                annotInfo.setAnnotId(annotId);
                annotInfo.setAnnotWidth(width);
                annotInfo.setPx(x);
                annotInfo.setPy(y);
                annotInfo.setPageNo(pageno);
                annotInfo.setAuthorName(author);
                annotInfo.setImageName(imgName);
                annotInfo.setImagePath(imagePath);
                // Only handwriting annotations carry businessId; text annotations do not set it.
                annotInfo.setBusinessId(businessId);
                getExtraData(annotInfo);
                annotInfo.setAnnotType("Stamp");

                // 保存批注时，显示加载提示
                showProgressDialog();
                // Cleared before the request, so later text handlers see no pending text view.
                textView = null;

                annotUtil.saveSignAnnot(isEncoding, serverUrl, annotInfo, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        broadcastIntent("BC_RequestFailure");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            broadcastIntent("BC_RequestFailure");
                            return;
                        }
                        broadcastIntent("BC_RequestSuccess");

                        if (websocketUtil != null && isHost) {
                            websocketUtil.sendMessage(response.body(), recordId);
                        }
                        response.close();
                    }
                });
            }

            @Override
            public void onUpdataTextAnnotRect(String annotId, int pageno, float x, float y) {
            }

            @Override
            public void onUpdateTextAnnotContent(String annotId, String annotTxt) {
                Log.d(TAG, "onUpdateTextAnnotContent：" + annotId + "--" + annotTxt);
                // A change applied from the socket is consumed here once and not posted back.
                // Otherwise every local annotation with a matching id gets the meeting fields and
                // the new text, and is saved again.
                if (websocketUpdate) {
                    websocketUpdate = false;
                } else {
                    if (annotUtil.getAnnotationList() != null) {
                        for (FileAnnotInfo annotInfo : annotUtil.getAnnotationList()) {
                            if (annotId.equals(annotInfo.getAnnotId())) {
                                annotInfo.setAttachId(pdfId);
                                annotInfo.setRecordId(recordId);
                                annotInfo.setMeetingId(meetingId);
                                if (isHost) {
                                    annotInfo.setCompereId(annotInfo.getAuthorId());
                                }
                                annotInfo.setAnnotType("Text");
                                annotInfo.setAnnotText(annotTxt);

                                String dataString = "postData=" + JSON.toJSONString(annotInfo);
                                OkHttpUtil okHttpUtil = OkHttpUtil.initOkHttpClient(isEncoding);
                                showProgressDialog();
                                String url = "mobile/meeting/annotsave.mo";
                                okHttpUtil.post(serverUrl + url, userId, userKey, dataString, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        broadcastIntent("BC_RequestFailure");

                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {

                                        Log.d(TAG, response.toString());
                                        if (!response.isSuccessful()) {
                                            response.close();
                                            broadcastIntent("BC_RequestFailure");
                                            return;
                                        }
                                        broadcastIntent("BC_RequestSuccess");

                                        if (websocketUtil != null && isHost) {
                                            MessageInfo messageInfo = new MessageInfo();
                                            // string() reads the whole body before response.close
                                            // below, and the host sends it as FileAnnotInfoUpdate.
                                            messageInfo.setMessageData(response.body().string());
                                            messageInfo.setRecordId(recordId);
                                            messageInfo.setMessageType("FileAnnotInfoUpdate");
                                            websocketUtil.sendMessage(JSON.toJSONString(messageInfo));
                                        }
                                        response.close();
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void onUpdateHandwriteAnnot(String annotId, int pageno, float x, float y) {
                Log.d(TAG, "onUpdateHandwriteAnnot：" + annotId);

            }

            @Override
            public void onInsertVectorAnnot(int pageno, String annotID, float x, float y, float w, float h, String filePath, String authorName, String time, boolean isMove) {

            }
        });
    }


    /**
     * 获取所有批注数据 Callback
     */
    public void findAllAnnotData() {
        // Runs only while not yet loaded; success and failure both set the flag in the receiver,
        // so a reload requires resetting it first, as the sync toggle and BC_refreshAnnotView do.
        if (!isAnnotAllLoaded) {
            OkHttpUtil okHttpUtil = OkHttpUtil.initOkHttpClient(isEncoding);
            showProgressDialog();
            String url;
            String postId;
            // A null or blank deviceId selects the user endpoint and sends userId; any other value
            // selects the device endpoint and sends deviceId. The body is, for example,
            // attachId=<pdfId>&isHost=false.
            if(deviceId == null || "".equals(deviceId.trim())) {
                url = "mobile/meeting/annotlist.mo";
                postId = userId;
            } else {
                url = "mobile/meeting/annotlist.dvo";
                postId = deviceId;
            }
            okHttpUtil.post(serverUrl + url, postId, userKey, "attachId=" + pdfId + "&isHost=" + isHost, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    broadcastIntent("BC_GetAllAnnotFailure");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The body is read once, before the status check, and is parsed into annotUtil
                    // only on success; drawing waits for the success broadcast on the main thread.
                    String responseString = response.body().string();
                    Log.d(TAG, response.toString());
                    Log.d(TAG, responseString);
                    if (response.isSuccessful()) {
                        annotUtil.setAnnotationList(responseString);
                        broadcastIntent("BC_GetAllAnnotSuccess");
                    } else {
                        broadcastIntent("BC_GetAllAnnotFailure");
                    }
                }
            });
        }
    }

    private void getExtraData(FileAnnotInfo annotInfo) {
        // userId must be a decimal number: Long.valueOf throws NumberFormatException for null or
        // other text. For the host, compereId copies the author id just set.
        annotInfo.setAuthorId(Long.valueOf(userId));
        annotInfo.setAttachId(pdfId);
        annotInfo.setRecordId(recordId);
        annotInfo.setMeetingId(meetingId);
        if (isHost) {
            annotInfo.setCompereId(annotInfo.getAuthorId());
        }
    }

    /**
     * 注册监听websocket线程
     */
    public void initBroadcastReceiver() {

        // One receiver instance gets eleven separate registrations, one per action, all needing
        // PdfConstants.BROADCAST_PERMISSION; broadcastIntent sends with that same permission.
        broadcastReceiver = new PdfPreviewBroadcastReceiver();
        IntentFilter refreshFilter = new IntentFilter("BC_refreshAnnotView");
        IntentFilter successFilter = new IntentFilter("BC_RequestSuccess");
        IntentFilter failureFilter = new IntentFilter("BC_RequestFailure");
        IntentFilter getAllAnnotSuccess = new IntentFilter("BC_GetAllAnnotSuccess");
        IntentFilter getAllAnnotFailure = new IntentFilter("BC_GetAllAnnotFailure");
        IntentFilter updateAnnot = new IntentFilter("BC_updateAnnotView");
        IntentFilter deleteAnnot = new IntentFilter("BC_deleteAnnotView");
        IntentFilter saveFilter = new IntentFilter("com.kinggrid.iapppdf.broadcast.saveaspdf");
        IntentFilter wsMsgFilter = new IntentFilter("BC_WS_OnMsg");
        IntentFilter wsCloseFilter = new IntentFilter("BC_WS_OnClose");
        IntentFilter wsFinishFilter = new IntentFilter("BC_finishMeeting");

        registerReceiver(broadcastReceiver, refreshFilter, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, getAllAnnotSuccess, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, getAllAnnotFailure, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, successFilter, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, failureFilter, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, wsMsgFilter, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, wsCloseFilter, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, updateAnnot, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, deleteAnnot, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, wsFinishFilter, PdfConstants.BROADCAST_PERMISSION, null);
        registerReceiver(broadcastReceiver, saveFilter, PdfConstants.BROADCAST_PERMISSION, null);
    }

    private void showProgressDialog() {
        // Calls may come from several requests in a row; show and hide act on one shared dialog,
        // so the first broadcast to arrive hides it even if other requests are still running.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            // Hides rather than dismisses, so the same dialog can be shown again; onDestroyImpl
            // dismisses it for good.
            progressDialog.hide();
        }
    }

    /**
     * 发送广播
     */
    public void broadcastIntent(String intentString) {
        // Sending is the route by which OkHttp callback threads reach the main thread, where the
        // receiver's onReceive runs.
        Intent intent = new Intent();
        intent.setAction(intentString);
        context.sendBroadcast(intent, PdfConstants.BROADCAST_PERMISSION);
    }

    /**
     * Used when extras are needed, as with the submit intent built in the receiver.
     */
    public void broadcastIntent(Intent intent) {
        context.sendBroadcast(intent, PdfConstants.BROADCAST_PERMISSION);
    }

    /**
     * 注销广播接收器
     */
    private void closeReceiver() {
        if (context != null && broadcastReceiver != null) {
            // A single unregister call removes every filter registered for this receiver in
            // initBroadcastReceiver.
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    public boolean isAnnotAllLoaded() {
        return isAnnotAllLoaded;
    }

    public void setAnnotAllLoaded(boolean isAnnotAllLoaded) {
        this.isAnnotAllLoaded = isAnnotAllLoaded;
    }

    // 判断是否是平板
    private boolean isPad() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Diagonal in inches from pixels over dots per inch. Example: 1200 x 1920 px at 240 dpi
        // gives 5 and 8 inches, sqrt(25 + 64) ≈ 9.43, so it counts as a tablet at 7 or more.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        //屏幕尺寸
        double screenInches = Math.sqrt(x + y);
        //大于等于7英寸则为Pad
        if (screenInches >= 7.0) {
            return true;
        }
        return false;
    }

    public void alertDialog(String msg) {
        // Not cancelable and with only an OK button, so the message must be acknowledged.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(msg);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void saveAndClosePdf() {
        // Set before the save starts, so the receiver's save-as case knows to send the submit
        // broadcast and finish. Annotations are made read-only before the copy is written.
        closeFlag = true;
        if (saveAsPath != null) {
            setAllAnnotationsOnlyRead(true);
            saveAsDocument(saveAsPath);
        } else {
            finish();
        }
    }

    /**
     * 广播类
     */
    public class PdfPreviewBroadcastReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread, so every network outcome is turned into UI work here. The
         * progress dialog is hidden after every action, including ones that never showed it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "BC_GetAllAnnotSuccess":
                    // Moving is disabled while annotations are inserted one by one, then enabled
                    // again at the end of this case.
                    setCanMove(false);  // 不能移动
                    isAnnotAllLoaded = true;
                    if (annotUtil.getAnnotationList() != null) {
                        for (FileAnnotInfo annotInfo : annotUtil.getAnnotationList()) {
                            String type = annotInfo.getAnnotType();
                            int pageNo = annotInfo.getPageNo();
                            float x = annotInfo.getPx();
                            float y = annotInfo.getPy();
                            // An annotation without a creation time gets an empty time string
                            // instead of a formatted date.
                            String createTime = "";
                            if (annotInfo.getCreateTime() != null) {
                                createTime = PdfConstants.DATE_F1.format(annotInfo.getCreateTime());
                            }

                            // A Stamp is drawn only when both width and height are present; other
                            // types, or a Stamp missing a size, are logged and skipped.
                            if (type.equals("Stamp")
                                    && annotInfo.getAnnotWidth() != null
                                    && annotInfo.getAnnotHeight() != null) {
                                insertHandWriteAnnotation(pageNo, x, y,
                                        annotInfo.getAnnotWidth(), annotInfo.getAnnotHeight(),
                                        annotInfo.getImagePath(),
                                        annotInfo.getAuthorName(), createTime,
                                        1, annotInfo.getAnnotId());
                            } else if (type.equals("Text")) {
                                insertTextAnnotation(pageNo, x, y,
                                        annotInfo.getAnnotText(), annotInfo.getAuthorName(), createTime,
                                        "", annotInfo.getAnnotId());
                            } else {
                                Log.e(TAG, "无内容");
                            }
                        }
                    }
                    setAllAnnotationsVisible(isAnnotVisible);
                    refreshDocument();

                    // A following participant asks the host for its current page once the
                    // annotations are drawn, so the view jumps to where the host is.
                    if (!isHost && recordId != null && isFollow) {
                        if (websocketUtil != null) {
                            MessageInfo messageInfo = new MessageInfo();
                            messageInfo.setRecordId(recordId);
                            messageInfo.setMessageType("GetPageNo");
                            websocketUtil.sendMessage(JSON.toJSONString(messageInfo));
                        }

                    }
                    setCanMove(true);
                    break;
                case "BC_GetAllAnnotFailure":
                    // Marked loaded even on failure, so later page loads do not keep retrying;
                    // only a refresh or the sync toggle resets it.
                    isAnnotAllLoaded = true;
                    Toast.makeText(context, "获取批注失败", Toast.LENGTH_SHORT).show();
                    break;
                case "BC_RequestSuccess":
                    Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show();
                    break;
                case "BC_RequestFailure":
                    Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
                    break;
                case "BC_refreshAnnotView":
                    Log.d(TAG, "刷新页面");
                    isAnnotAllLoaded = false;
                    findAllAnnotData();
                    break;
                case "BC_deleteAnnotView":
                    String annotId = intent.getStringExtra("annotId");
                    Log.d(TAG, "删除" + annotId);
                    if (annotId != null) {
                        // Set before deleteAnnotWithId so the following onDeleteAnnot callback
                        // skips sending the delete back to the server.
                        websocketDelete = true;
                        deleteAnnotWithId(annotId);
                        refreshDocument();

                        // 删除本地记录
                        if (annotUtil.getAnnotationList() != null) {
                            // The iterator removes every local entry with that id, so duplicates
                            // are dropped too, without a concurrent-modification error.
                            Iterator<FileAnnotInfo> it = annotUtil.getAnnotationList().iterator();
                            while (it.hasNext()) {
                                FileAnnotInfo annot = it.next();
                                if (annotId.equals(annot.getAnnotId())) {
                                    it.remove();
                                }
                            }
                        }
                    }
                    break;
                case "BC_updateAnnotView":
                    Log.d(TAG, "更新");
                    annotId = intent.getStringExtra("annotId");
                    String annotTxt = intent.getStringExtra("annotTxt");
                    if (annotId != null) {
                        // Set before updateTextAnnotContent so onUpdateTextAnnotContent does not
                        // post the remote change again.
                        websocketUpdate = true;
                        updateTextAnnotContent(annotId, annotTxt);
                    }
                    break;
                case "BC_WS_OnClose":
                    Log.d(TAG, "websocket 关闭");
                    String websocket = intent.getStringExtra("WebSocketIntent");
                    // Only the RepeatConnection reason is acted on: the sync icon shows as off and
                    // the toolbar returns; other close reasons are just logged.
                    if ("RepeatConnection".equals(websocket)) {
                        Toast.makeText(context, "同步失败，该账号已在会议中", Toast.LENGTH_SHORT).show();
                        synchDataItem.setIcon(R.drawable.ic_sync_data_f);
                        actionsMenu.setVisibility(View.VISIBLE);
                    }
                    break;
                case "BC_finishMeeting":
                    // Once the host ends the meeting, the sync button is hidden for good and the
                    // toolbar returns, so the document can still be annotated locally.
                    synchDataItem.setVisibility(View.INVISIBLE);
                    if (websocketUtil != null) {
                        websocketUtil.closeSocket();
                    }
                    Toast.makeText(context, "已取消同步阅读", Toast.LENGTH_SHORT).show();
                    actionsMenu.setVisibility(View.VISIBLE);
                    alertDialog("主持人已关闭文件");
                    break;
                case "com.kinggrid.iapppdf.broadcast.saveaspdf":
                    // A save-as not started by saveAndClosePdf is ignored. filePath is added only
                    // if the file really exists, so a receiver of BC_submitAction must handle its
                    // absence.
                    if (closeFlag) {
                        Intent submitIntent = new Intent("BC_submitAction");
                        if (new File(saveAsPath).exists()) {
                            submitIntent.putExtra("filePath", saveAsPath);
                        }
                        submitIntent.putExtra("submitFlag", submitFlag);
                        broadcastIntent(submitIntent);

                        finish();
                    }
                    break;
            }
            hideProgressDialog();
        }

    }


    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public void addTextView(float x, float y, String txt, boolean hideName) {
        // Uses textViewContent's context, so it must only be called while the text overlay exists;
        // nothing here checks for null.
        textView = new FontTextView(textViewContent.getContext());
        // Shifted up and left by chopSize so the text itself starts at the tapped point; the save
        // handler adds chopSize back.
        textView.setX(x - textView.chopSize);
        textView.setY(y - textView.chopSize);

        textView.setTypeface(simsunTypeface);
        textView.setViewMaxWidth(screenWidth);
        // Same keys and defaults as the text settings handler, so new text starts with the last
        // saved style.
        int color = penSettingData.getInt("text_setting_color", Color.BLACK);
        int size = penSettingData.getInt("text_setting_size", 10);
        textView.setTextColor(color);
        textView.setTextSize(size);
        textView.setViewMaxHeight(screenHeight);

        textView.setOnTextClickListener(new FontTextView.OnTextClickListener() {
            @Override
            public void onTextEdit() {
                Annotation info = new Annotation();
                info.setAnnoContent(textView.getText().toString());
                info.setAuthorName(userName);
                annotUtil.editTextAnnot(info, new OnClickItemListener() {
                    @Override
                    public void onOkAction(String txt, boolean hideName) {
                        // hideName true shows the text with no author line; otherwise the current
                        // userName is attached.
                        if (hideName) {
                            textView.setTextAndUserName(txt, null);
                        } else {
                            textView.setTextAndUserName(txt, userName);
                        }
                    }

                    @Override
                    public void onCancelAction(String txt) {
                    }
                });
            }

            @Override
            public void onTextDelete() {
                // Asks before leaving only while a text view exists; exitTextInput discards it
                // without inserting it into the page.
                if (textView != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setMessage("是否退出编辑");
                    builder.setTitle(getString(R.string.dialog_title));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //关闭编辑框，关闭批注模式
                            exitTextInput();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    exitTextInput();
                }
            }
        });

        if (hideName) {
            textView.setTextAndUserName(txt, null);
        } else {
            textView.setTextAndUserName(txt, userName);
        }

        textViewContent.addView(textView);
        // Clearing the flag ends placement: the overlay now consumes touches, and the save button
        // will accept the text.
        textInsertFlag = false;


        Log.d("textSave", "x1: " + textView.getX() + ",y1:" + textView.getY());
        Log.d("textSave", "textPdfX1: " + textPdfX + ",textPdfY1:" + textPdfY);
    }

    public void cancelTextView() {
        // Unlike exitTextInput, this leaves textView and textViewContent assigned, so later null
        // checks still see the old views.
        actionMenuLayout.removeView(textViewContent);
        removeTextModeBtn();
        addActionBtns();

        toggleTextInputMode(false);
    }

    /**
     * 退出文本批注输入模式
     */
    public void exitTextInput() {
        //关闭批注模式
        toggleTextInputMode(false);

        // Leaving text mode unlocks the screen and zoom first, then swaps the toolbar back.
        // Nulling both views makes the close and delete handlers treat the next session as empty.
        actionMenuLayout.removeView(textViewContent);
        removeTextModeBtn();
        addActionBtns();

        textView = null;
        textViewContent = null;
    }

}

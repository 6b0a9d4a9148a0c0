package com.mibezo.oa.ggpdflib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The preview screen as a user sees it: the floating menu's buttons (told apart by their icons),
 * dialogs, and what the viewer SDK was asked (its IAppPDF log).
 */
public class PreviewScreen {

    public final ActivityController<PdfPreviewContent> controller;
    public final PdfPreviewContent activity;

    public PreviewScreen(Intent intent) {
        ShadowLog.clear();
        controller = Robolectric.buildActivity(PdfPreviewContent.class, intent).setup();
        activity = controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the plug-in's and the network's threads until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The icons of the menu's buttons, in order. */
    public List<Integer> menuIcons() throws Exception {
        FloatingActionsMenu menu = (FloatingActionsMenu) activity.findViewById(R.id.action_menu);
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            int icon = iconOf((FloatingActionButton) menu.getChildAt(i));
            if (icon != 0) {
                icons.add(icon);
            }
        }
        return icons;
    }

    public static int iconOf(FloatingActionButton button) throws Exception {
        Field icon = FloatingActionButton.class.getDeclaredField("mIcon");
        icon.setAccessible(true);
        return icon.getInt(button);
    }

    /** Clicks the menu button that shows this icon. */
    public void click(int iconRes) throws Exception {
        FloatingActionsMenu menu = (FloatingActionsMenu) activity.findViewById(R.id.action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View button = menu.getChildAt(i);
            if (iconOf((FloatingActionButton) button) == iconRes) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu button with icon " + iconRes);
    }

    /** Answers the latest alert dialog; returns its message. */
    public static String answerDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(which).performClick();
        idle();
        return message;
    }

    /** A view in the latest dialog that shows this text, or the first of this class. */
    public static View dialogView(Object textOrClass) {
        View found = find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), textOrClass);
        if (found == null) {
            throw new AssertionError("no view shows " + textOrClass);
        }
        return found;
    }

    private static View find(View view, Object textOrClass) {
        if (textOrClass.equals(view.getClass())
                || view instanceof TextView && textOrClass.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The viewer's calls of this name, each with its arguments, as the SDK stand-in logged them. */
    public static List<String> viewerCalls(String name) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAppPDF")) {
            if (item.msg.startsWith(name + " ")) {
                calls.add(item.msg.substring(name.length() + 1));
            }
        }
        return calls;
    }

    public static final int OK = DialogInterface.BUTTON_POSITIVE;
    public static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}

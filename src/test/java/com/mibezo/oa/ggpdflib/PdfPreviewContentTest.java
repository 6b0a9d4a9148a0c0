package com.mibezo.oa.ggpdflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.com.mibezo.HostTest;

@RunWith(RobolectricTestRunner.class)
public class PdfPreviewContentTest extends HostTest {


    @Test
    public void theMenuFollowsReadOnlyOrEditableAndTheLicenceRefusalShows() throws Exception {
        options.put("readonly", true);
        PreviewScreen readOnly = open();
        assertEquals(Arrays.asList(R.drawable.ic_pdf_hide_f, R.drawable.ic_pdf_close_f), readOnly.menuIcons());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("授权无效"));
        assertEquals(1, PreviewScreen.viewerCalls("initPDFView refused").size());

        options.put("readonly", false);
        assertEquals(Arrays.asList(R.drawable.ic_pdf_txt_f, R.drawable.ic_pdf_pen_f,
                R.drawable.ic_pdf_hide_f, R.drawable.ic_pdf_close_f), open().menuIcons());

        options.put("submitBtnShow", true);
        assertEquals(Arrays.asList(R.drawable.ic_submit, R.drawable.ic_pdf_txt_f, R.drawable.ic_pdf_pen_f,
                R.drawable.ic_pdf_hide_f, R.drawable.ic_pdf_close_f), open().menuIcons());
    }

    @Test
    public void aMeetingFollowerSeesTheSyncButtonInsteadOfTheMenu() throws Exception {
        options.put("meetingMode", true);
        PreviewScreen follower = open();

        assertEquals(View.VISIBLE, follower.activity.findViewById(R.id.ac_btn_synch).getVisibility());
        assertEquals(View.INVISIBLE, follower.activity.findViewById(R.id.action_menu).getVisibility());

        options.put("isHost", true);
        PreviewScreen host = open();
        assertEquals(View.GONE, host.activity.findViewById(R.id.ac_btn_synch).getVisibility());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.action_menu).getVisibility());
    }
}
